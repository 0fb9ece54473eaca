/*
 * Declares the Room database that holds the Report table. It hands out one shared instance per
 * process, built lazily on first use from the application context.
 */
package com.melnovio.common.hibernate;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.tordevio.core.FobApp;

/*
 * Database manager for this framework.
 * */
@Database( entities = { Report.class } , version = 1, exportSchema = false)
public abstract class AppDB extends RoomDatabase
{
    private static volatile AppDB instance;

    public static AppDB getInstance()
    {
        if ( instance == null )
        {
            // The volatile field lets the fast path skip the lock, and the second null check stops
            // two racing threads from both building a database.
            synchronized ( AppDB.class )
            {
                if ( instance == null )
                {
                    // With no migration for a version change, the tables are dropped and
                    // recreated, so stored reports are lost instead of the open failing.
                    instance = Room.databaseBuilder(
                            FobApp.getAppContext().getApplicationContext(),
                            AppDB.class,
                            "tst_default"
                    ).fallbackToDestructiveMigration().build();
                }
            }
        }
        return instance;
    }

    public abstract ReportDao getReportDao();

}
