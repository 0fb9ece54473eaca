/*
 * Keeps one Room database per process for Message rows, built lazily from the application context;
 * callers reach it through getInstance and read or write through messageDao.
 */
package com.melnovio.svpn.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

@Database(entities = {Message.class}, version = 1, exportSchema = true)
public abstract class AppDatabase extends RoomDatabase {
    private final static String databaseName = "user_local_data.db";
    private static volatile AppDatabase instance;

    public abstract MessageDao messageDao();

    public static AppDatabase getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        // The second null check under the lock stops two racing threads from each building a
        // database.
        synchronized (AppDatabase.class) {
            if (instance == null) {
                instance = Room.databaseBuilder(context.getApplicationContext(),
                        AppDatabase.class,
                        databaseName).build();
            }
        }
        return instance;
    }
}
