/*
 * Supplies the concrete database behind AppDatabase: how the chat table is created and dropped,
 * how an opened file is checked against the Message layout, which table change tracking watches,
 * and the single MessageDao. The open delegate's onValidateSchema compares the live chat table
 * with the expected columns and reports any difference as a failed result. messageDao builds one
 * MessageDaoImpl bound to this database on first call and returns that same object afterwards.
 */
package com.melnovio.svpn.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAO, volatile so a thread that skips the lock in messageDao sees a fully built
     * object.
     */
    private volatile MessageDao _messageDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 1 matches the @Database version on AppDatabase; the first string is the same
        // value that createAllTables writes to room_master_table's identity_hash.
        final RoomOpenDelegate _openCallback = new RoomOpenDelegate(1, "f1a117ab91c14843c16415bca2f33706", "841a99dd25b42749a3a2e84aac5a9494") {
            @Override
            public void createAllTables(@NonNull final SQLiteConnection db) {
                // Column nullability and the sid default here must match the Column entries in
                // onValidateSchema, or an opened database fails validation.
                SQLite.execSQL(db, "CREATE TABLE IF NOT EXISTS `chat` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` INTEGER NOT NULL, `sid` TEXT DEFAULT '', `src` INTEGER NOT NULL, `type` INTEGER NOT NULL, `producer` TEXT, `thinking` TEXT, `content` TEXT, `time` INTEGER NOT NULL, `state` INTEGER NOT NULL)");
                SQLite.execSQL(db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // OR REPLACE overwrites the row at this fixed id instead of failing when one is
                // already there.
                SQLite.execSQL(db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f1a117ab91c14843c16415bca2f33706')");
            }

            @Override
            public void dropAllTables(@NonNull final SQLiteConnection db) {
                // Drops only the chat table; room_master_table is left in place.
                SQLite.execSQL(db, "DROP TABLE IF EXISTS `chat`");
            }

            @Override
            public void onCreate(@NonNull final SQLiteConnection db) {

            }

            @Override
            public void onOpen(@NonNull final SQLiteConnection db) {
                // Starts change tracking on each opened connection so that writes to chat can be
                // reported to observers.
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SQLiteConnection db) {

            }

            @Override
            public void onPreMigrate(@NonNull final SQLiteConnection db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            @NonNull
            public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection db) {
                // Rebuilds the expected chat layout: id is the only primary-key column (position
                // 1), and sid, producer, thinking and content are the only nullable columns, as in
                // the CREATE statement.
                final Map<String, TableInfo.Column> _columnsChat = new HashMap<String, TableInfo.Column>(10);
                _columnsChat.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsChat.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, 1));
                _columnsChat.put("sid", new TableInfo.Column("sid", "TEXT", false, 0, "''", 1));
                _columnsChat.put("src", new TableInfo.Column("src", "INTEGER", true, 0, null, 1));
                _columnsChat.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
                _columnsChat.put("producer", new TableInfo.Column("producer", "TEXT", false, 0, null, 1));
                _columnsChat.put("thinking", new TableInfo.Column("thinking", "TEXT", false, 0, null, 1));
                _columnsChat.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                _columnsChat.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
                _columnsChat.put("state", new TableInfo.Column("state", "INTEGER", true, 0, null, 1));
                final Set<TableInfo.ForeignKey> _foreignKeysChat = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesChat = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoChat = new TableInfo("chat", _columnsChat, _foreignKeysChat, _indicesChat);
                // Reads the actual table from the connection; a missing table or any column
                // difference makes the comparison below fail.
                final TableInfo _existingChat = TableInfo.read(db, "chat");
                if (!_infoChat.equals(_existingChat)) {
                    // The message names the table and entity and prints both layouts so the
                    // difference can be seen.
                    return new RoomOpenDelegate.ValidationResult(false, "chat(com.melnovio.svpn.data.Message).\n"
                            + " Expected:\n" + _infoChat + "\n"
                            + " Found:\n" + _existingChat);
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openCallback;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> viewTables = new HashMap<String, Set<String>>(0);
        // Only chat is tracked; there are no shadow tables or views to map.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "chat");
    }

    @Override
    public void clearAllTables() {
        // Deletes the rows of chat; false says there are no foreign keys, in line with the empty
        // foreign-key set in onValidateSchema.
        super.performClear(false, "chat");
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap();
        // MessageDao is registered with an empty converter list, since
        // MessageDaoImpl.getDependencies returns none.
        _typeConvertersMap.put(MessageDao.class, MessageDaoImpl.getDependencies());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return new ArrayList<>();
    }

    @Override
    public MessageDao messageDao() {
        if (_messageDao != null) {
            return _messageDao;
        } else {
            // The lock on this database plus the second null check keep concurrent callers from
            // making two DAOs.
            synchronized(this) {
                if(_messageDao == null) {
                    _messageDao = new MessageDaoImpl(this);
                }
                return _messageDao;
            }
        }
    }
}
