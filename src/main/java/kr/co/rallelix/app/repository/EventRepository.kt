/*
 * Queues events in a local DAO and sends them in batches with the stored device token. enqueue
 * writes a row with a fresh UUID and timestamp. uploadPending reads up to 200 rows, sends them,
 * then deletes those rows. Without a token, rows keep piling up locally.
 */
package kr.co.rallelix.app.repository

import java.time.Instant
import java.util.UUID

import kr.co.rallelix.app.data.EventDao
import kr.co.rallelix.app.data.EventEntity
import kr.co.rallelix.app.data.SettingsStore
import kr.co.rallelix.app.network.ApiClient
import kr.co.rallelix.app.network.UploadResult

import org.json.JSONObject

class EventRepository(
    private val dao: EventDao,
    private val store: SettingsStore,
    private val api: ApiClient,
) {
    /**
     * Returns the new event UUID. Negative counts are stored as 0, so a durationSeconds of -5 is
     * saved as 0.
     */
    suspend fun enqueue(
        sessionUuid: String,
        siteKey: String,
        eventType: String,
        durationSeconds: Int,
        limitSeconds: Int,
        continueCount: Int,
        finalAction: String? = null,
        metadata: JSONObject = JSONObject(),
    ): String {
        val uuid = UUID.randomUUID().toString()
        dao.insert(
            EventEntity(
                eventUuid = uuid,
                sessionUuid = sessionUuid,
                siteKey = siteKey,
                eventType = eventType,
                occurredAt = Instant.now().toString(),
                durationSeconds = durationSeconds.coerceAtLeast(0),
                limitSeconds = limitSeconds.coerceAtLeast(0),
                continueCount = continueCount.coerceAtLeast(0),
                finalAction = finalAction,
                metadataJson = metadata.toString(),
            ),
        )
        return uuid
    }

    /**
     * Exceptions from the store, DAO or API become a failure Result. Rows are deleted only after
     * uploadEvents returns, so a throwing send leaves them queued.
     */
    suspend fun uploadPending(): Result<UploadResult> = runCatching {
        val token = store.deviceToken()
        if (token.isBlank()) return@runCatching UploadResult(0, 0, 0, 0)
        // At most 200 rows per call, so a larger backlog needs repeated calls.
        val pending = dao.pending(200)
        if (pending.isEmpty()) return@runCatching UploadResult(0, 0, 0, 0)

        val result = api.uploadEvents(token, pending)
        dao.delete(pending.map { it.eventUuid })
        result
    }

    suspend fun pendingCount(): Int = dao.count()
}
