package kr.co.rallelix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The event UUID is the key so a retried upload is recognised by the server as a duplicate
 * rather than counted twice.
 */
@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey val eventUuid: String,
    val sessionUuid: String,
    val siteKey: String,
    val eventType: String,
    val occurredAt: String,
    val durationSeconds: Int,
    val limitSeconds: Int,
    val continueCount: Int,
    val finalAction: String?,
    val metadataJson: String,
)
