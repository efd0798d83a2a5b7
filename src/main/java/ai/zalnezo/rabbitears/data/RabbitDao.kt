/*
 * Declares the Room queries the app runs over categories, channels, titles, episodes, programs and
 * progress. Reads are suspend functions that return lists or nullable single rows. Inserts replace
 * any row whose key already exists, and the clear queries empty a table, or only one kind's rows
 * of it.
 */
package ai.zalnezo.rabbitears.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RabbitDao {

    @Query("SELECT * FROM categories WHERE kind = :kind") suspend fun categories(kind: String): List<CategoryEntity>
    @Query("SELECT * FROM channels ORDER BY name") suspend fun channels(): List<ChannelEntity>
    @Query("SELECT * FROM channels WHERE categoryId = :categoryId ORDER BY name") suspend fun channelsIn(categoryId: String): List<ChannelEntity>
    @Query("SELECT * FROM channels WHERE favorite = 1 ORDER BY name") suspend fun favoriteChannels(): List<ChannelEntity>
    @Query("SELECT * FROM channels WHERE streamId = :streamId") suspend fun channel(streamId: String): ChannelEntity?
    @Query("SELECT * FROM titles WHERE kind = :kind ORDER BY name") suspend fun titles(kind: String): List<TitleEntity>
    @Query("SELECT * FROM episodes WHERE seriesId = :seriesId ORDER BY season, episode") suspend fun episodes(seriesId: String): List<EpisodeEntity>
    /**
     * Matches on both id and title, so a known id stored with a different title yields null.
     */
    @Query("SELECT * FROM episodes WHERE id = :id AND title = :title") suspend fun episodeById(id: String, title: String): EpisodeEntity?
    @Query("SELECT containerExt FROM titles WHERE kind = :kind AND id = :id") suspend fun titleExt(kind: String, id: String): String?

    @Query("SELECT * FROM progress WHERE positionMs > 0 AND durationMs > 0 " +
        "AND positionMs < durationMs * 0.95 ORDER BY updatedAt DESC LIMIT 20")
    /**
     * Returns up to 20 started, unfinished items, newest update first. With durationMs 100000, a
     * position of 94000 is kept, but 95000 counts as finished and drops out.
     */
    suspend fun continueWatching(): List<ProgressEntity>

    /**
     * This is an overlap test: any program ending at or after start and starting at or before end
     * is returned, including one that began before the window.
     */
    @Query("SELECT * FROM programs WHERE stopMs >= :start AND startMs <= :end")
    suspend fun programs(start: Long, end: Long): List<ProgramEntity>

    /**
     * Counts channels with a non-empty epgChannelId that have programme rows.
     */
    @Query("SELECT COUNT(DISTINCT streamId) FROM programs WHERE streamId IN (SELECT streamId FROM channels WHERE epgChannelId IS NOT NULL AND epgChannelId != '')")
    suspend fun linkedChannels(): Int

    @Query("SELECT COUNT(*) FROM channels") suspend fun channelCount(): Int

    @Query("UPDATE titles SET poster = :poster, plot = :plot, year = :year WHERE kind = :kind AND id = :id")
    suspend fun updateTitleArt(kind: String, id: String, poster: String?, plot: String?, year: String?)

    @Query("UPDATE channels SET favorite = :favorite WHERE streamId = :streamId")
    suspend fun setFavorite(streamId: String, favorite: Boolean)

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so reinserting a channel sets
     * favorite to whatever the new row carries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertCategories(rows: List<CategoryEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertChannels(rows: List<ChannelEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertTitles(rows: List<TitleEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertEpisodes(rows: List<EpisodeEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertPrograms(rows: List<ProgramEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveProgress(row: ProgressEntity)

    /**
     * Categories and titles are cleared per kind, while channels and programs are cleared whole.
     */
    @Query("DELETE FROM categories WHERE kind = :kind") suspend fun clearCategories(kind: String)
    @Query("DELETE FROM channels") suspend fun clearChannels()
    @Query("DELETE FROM titles WHERE kind = :kind") suspend fun clearTitles(kind: String)
    @Query("DELETE FROM programs") suspend fun clearPrograms()
}
