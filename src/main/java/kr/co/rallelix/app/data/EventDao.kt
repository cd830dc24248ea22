package kr.co.rallelix.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface EventDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: EventEntity)

    /**
     * Ordered by rowid, not occurredAt: two ISO instants in the same millisecond do not sort
     * reliably, while rowid keeps insertion order.
     */
    @Query("SELECT * FROM events ORDER BY rowid ASC LIMIT :limit")
    suspend fun pending(limit: Int): List<EventEntity>

    @Query("DELETE FROM events WHERE eventUuid IN (:uuids)")
    suspend fun delete(uuids: List<String>)

    @Query("SELECT COUNT(*) FROM events")
    suspend fun count(): Int
}
