package ai.zalnezo.rabbitears.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/** All tables live in one Room database. */
@Database(
    entities = [
        CategoryEntity::class,
        ChannelEntity::class,
        TitleEntity::class,
        EpisodeEntity::class,
        ProgramEntity::class,
        ProgressEntity::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class RabbitDatabase : RoomDatabase() {

    abstract fun dao(): RabbitDao

    companion object {
        /**
         * applicationContext keeps the database from holding an Activity. No migrations are added,
         * so a database of an older version is dropped and built anew, and the next sync fills it.
         */
        fun open(context: Context): RabbitDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                RabbitDatabase::class.java,
                "rabbit-ears.db",
            )
                .fallbackToDestructiveMigration()
                .build()
    }
}
