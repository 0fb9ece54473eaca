/*
 * Runs each chat query of MessageDao through DBUtil.performBlocking, preparing a statement,
 * binding arguments by position, stepping it and closing it in a finally block. Writes pass
 * read-only false and in-transaction true; getLatest and queryPage pass read-only true without a
 * transaction. Rows come back as Message objects through its ten-argument constructor, with NULL
 * text columns mapped to null and integer columns narrowed to int where the field is an int.
 * getPage wraps the base class paging so that its pruning and its read share one transaction.
 */
package com.melnovio.svpn.data;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDaoImpl extends MessageDao {
    // Database that every performBlocking call in this class runs against.
    private final RoomDatabase __db;

    // Insert helper built once in the constructor; it supplies the SQL and binds a Message's
    // fields.
    private final EntityInsertAdapter<Message> __insertionAdapterOfMessage;

    public MessageDaoImpl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfMessage = new EntityInsertAdapter<Message>() {
            @Override
            @NonNull
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id, while
                // any other id with OR REPLACE overwrites the row holding that id: a new Message
                // with id 0 gets the next id, and re-inserting one read with id 7 replaces row 7.
                return "INSERT OR REPLACE INTO `chat` (`id`,`uid`,`sid`,`src`,`type`,`producer`,`thinking`,`content`,`time`,`state`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SQLiteStatement statement,
                    final Message entity) {
                // Positions 1 to 10 follow the column list in createQuery; changing one order
                // without the other puts values in the wrong columns.
                statement.bindLong(1, entity.getId());
                statement.bindLong(2, entity.getUserId());
                // Nullable strings are bound as NULL explicitly, since bindText takes only a
                // non-null value.
                if (entity.getSessionId() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindText(3, entity.getSessionId());
                }
                statement.bindLong(4, entity.getSource());
                statement.bindLong(5, entity.getType());
                if (entity.getProducer() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindText(6, entity.getProducer());
                }
                if (entity.getThinking() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindText(7, entity.getThinking());
                }
                if (entity.getContent() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindText(8, entity.getContent());
                }
                statement.bindLong(9, entity.getTime());
                statement.bindLong(10, entity.getState());
            }
        };
    }

    @NonNull
    public static List<Class<?>> getDependencies() {
        // No type converters are needed, since every Message field is a primitive or a String.
        return Collections.emptyList();
    }

    @Override
    public long insert(final Message message) {
        // insertAndReturnId returns the row id of the written row, which callers can keep for
        // later updates by id.
        return (long)DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final long _result = __insertionAdapterOfMessage.insertAndReturnId(_connection, message);
            return _result;
        });
    }

    @Override
    public void deleteAll() {
        final String _sql = "delete from chat";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            // Deletes every row in one statement; a plain delete does not reset the AUTOINCREMENT
            // counter, so later ids keep rising.
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                _stmt.step();
                return null;
            } finally {
                // Closing in finally frees the prepared statement even when step throws.
                _stmt.close();
            }
        });
    }

    @Override
    public int deleteOthers(final int userId, final String sessionId) {
        // Keeps only rows whose sid equals sessionId and whose uid equals userId; the SQL takes
        // sid first and uid second, the reverse of the method's arguments.
        final String _sql = "delete from chat where sid !=? or uid!=?";
        return (int)DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null sessionId binds NULL, and a comparison with NULL is never true, so then
                // only rows with a different uid are deleted.
                if (sessionId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sessionId);
                }
                _argIndex = 2;
                _stmt.bindLong(_argIndex, userId);
                _stmt.step();
                // Reads how many rows the delete just changed; it is 0 when every row already
                // matched.
                final Integer _result = SQLiteConnectionUtil.getTotalChangedRows(_connection);
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void updateThinking(final long id, final String thinking, final String content,
            final int state) {
        // Rewrites thinking, content and state of one row by id; an id that matches no row changes
        // nothing and raises no error.
        final String _sql = "update chat set thinking=?, content=?, state=? where id=?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (thinking == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, thinking);
                }
                _argIndex = 2;
                // A null content sets the column to NULL rather than keeping the old text.
                if (content == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, content);
                }
                _argIndex = 3;
                _stmt.bindLong(_argIndex, state);
                _argIndex = 4;
                // id goes last because the WHERE clause follows the SET list in the SQL.
                _stmt.bindLong(_argIndex, id);
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void updateContent(final long id, final String content, final int state) {
        // Like updateThinking but leaves the thinking column untouched.
        final String _sql = "update chat set content=?, state=? where id=?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (content == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, content);
                }
                _argIndex = 2;
                _stmt.bindLong(_argIndex, state);
                _argIndex = 3;
                _stmt.bindLong(_argIndex, id);
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void updateState(final long id, final int state) {
        // Changes only state; the other columns of the row keep their values.
        final String _sql = "update chat set state=? where id=?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, state);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void updateSessionId(final long id, final String sessionId) {
        final String _sql = "update chat set sid=? where id=?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null sessionId stores NULL, which getPage's validate step treats like an empty
                // session and so skips pruning.
                if (sessionId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, sessionId);
                }
                _argIndex = 2;
                _stmt.bindLong(_argIndex, id);
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void updateStateAndTime(final long id, final long create, final int state) {
        // Bind order is state, time, id, while the method takes id, create, state; create is
        // written into the time column.
        final String _sql = "update chat set state=?, time=? where id=?";
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, state);
                _argIndex = 2;
                _stmt.bindLong(_argIndex, create);
                _argIndex = 3;
                _stmt.bindLong(_argIndex, id);
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected Message getLatest() {
        // Columns are listed explicitly in table order, which is why the indices below are fixed
        // at 0 to 9 instead of looked up by name.
        final String _sql = "select `chat`.`id` AS `id`, `chat`.`uid` AS `uid`, `chat`.`sid` AS `sid`, `chat`.`src` AS `src`, `chat`.`type` AS `type`, `chat`.`producer` AS `producer`, `chat`.`thinking` AS `thinking`, `chat`.`content` AS `content`, `chat`.`time` AS `time`, `chat`.`state` AS `state` from chat order by id desc limit 1";
        // true, false: a read-only connection without a transaction.
        return (Message)DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final int _columnIndexOfId = 0;
                final int _columnIndexOfUserId = 1;
                final int _columnIndexOfSessionId = 2;
                final int _columnIndexOfSource = 3;
                final int _columnIndexOfType = 4;
                final int _columnIndexOfProducer = 5;
                final int _columnIndexOfThinking = 6;
                final int _columnIndexOfContent = 7;
                final int _columnIndexOfTime = 8;
                final int _columnIndexOfState = 9;
                final Message _result;
                // Picks the row with the highest id, which need not be the one with the newest
                // time; on an empty table step returns false and the result is null.
                if (_stmt.step()) {
                    final long _tmpId;
                    _tmpId = _stmt.getLong(_columnIndexOfId);
                    final int _tmpUserId;
                    // The long is narrowed to int with a plain cast, so a stored value outside the
                    // int range would wrap.
                    _tmpUserId = (int) (_stmt.getLong(_columnIndexOfUserId));
                    final String _tmpSessionId;
                    if (_stmt.isNull(_columnIndexOfSessionId)) {
                        _tmpSessionId = null;
                    } else {
                        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                    }
                    final int _tmpSource;
                    _tmpSource = (int) (_stmt.getLong(_columnIndexOfSource));
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    final String _tmpProducer;
                    if (_stmt.isNull(_columnIndexOfProducer)) {
                        _tmpProducer = null;
                    } else {
                        _tmpProducer = _stmt.getText(_columnIndexOfProducer);
                    }
                    final String _tmpThinking;
                    if (_stmt.isNull(_columnIndexOfThinking)) {
                        _tmpThinking = null;
                    } else {
                        _tmpThinking = _stmt.getText(_columnIndexOfThinking);
                    }
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    final long _tmpTime;
                    _tmpTime = _stmt.getLong(_columnIndexOfTime);
                    final int _tmpState;
                    _tmpState = (int) (_stmt.getLong(_columnIndexOfState));
                    // Arguments follow the Message constructor's parameter order; swapping two of
                    // the same type would still compile but fill the wrong fields.
                    _result = new Message(_tmpId,_tmpUserId,_tmpSessionId,_tmpSource,_tmpType,_tmpProducer,_tmpThinking,_tmpContent,_tmpTime,_tmpState);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    protected List<Message> queryPage(final int userId, final int limit, final int offset) {
        // The inner query takes the newest limit rows of the user after skipping offset of them,
        // and the outer query puts that slice back in ascending time.
        final String _sql = "select * from (select * from chat where uid=? order by time desc limit (?) offset (?)) order by time asc";
        return (List<Message>)DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, userId);
                _argIndex = 2;
                // limit and offset come from getPage as pageSize and pageIndex * pageSize; SQLite
                // treats a negative limit as no limit.
                _stmt.bindLong(_argIndex, limit);
                _argIndex = 3;
                _stmt.bindLong(_argIndex, offset);
                // select * does not fix the column order, so each index is looked up by name and a
                // missing column throws.
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
                final int _columnIndexOfSessionId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sid");
                final int _columnIndexOfSource = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "src");
                final int _columnIndexOfType = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type");
                final int _columnIndexOfProducer = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "producer");
                final int _columnIndexOfThinking = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "thinking");
                final int _columnIndexOfContent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "content");
                final int _columnIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
                final int _columnIndexOfState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "state");
                final List<Message> _result = new ArrayList<Message>();
                // One Message per row; an empty page yields an empty list, not null.
                while (_stmt.step()) {
                    final Message _item;
                    final long _tmpId;
                    _tmpId = _stmt.getLong(_columnIndexOfId);
                    final int _tmpUserId;
                    _tmpUserId = (int) (_stmt.getLong(_columnIndexOfUserId));
                    final String _tmpSessionId;
                    if (_stmt.isNull(_columnIndexOfSessionId)) {
                        _tmpSessionId = null;
                    } else {
                        _tmpSessionId = _stmt.getText(_columnIndexOfSessionId);
                    }
                    final int _tmpSource;
                    _tmpSource = (int) (_stmt.getLong(_columnIndexOfSource));
                    final int _tmpType;
                    _tmpType = (int) (_stmt.getLong(_columnIndexOfType));
                    final String _tmpProducer;
                    if (_stmt.isNull(_columnIndexOfProducer)) {
                        _tmpProducer = null;
                    } else {
                        _tmpProducer = _stmt.getText(_columnIndexOfProducer);
                    }
                    final String _tmpThinking;
                    if (_stmt.isNull(_columnIndexOfThinking)) {
                        _tmpThinking = null;
                    } else {
                        _tmpThinking = _stmt.getText(_columnIndexOfThinking);
                    }
                    final String _tmpContent;
                    if (_stmt.isNull(_columnIndexOfContent)) {
                        _tmpContent = null;
                    } else {
                        _tmpContent = _stmt.getText(_columnIndexOfContent);
                    }
                    final long _tmpTime;
                    _tmpTime = _stmt.getLong(_columnIndexOfTime);
                    final int _tmpState;
                    _tmpState = (int) (_stmt.getLong(_columnIndexOfState));
                    _item = new Message(_tmpId,_tmpUserId,_tmpSessionId,_tmpSource,_tmpType,_tmpProducer,_tmpThinking,_tmpContent,_tmpTime,_tmpState);
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    // Runs the paging logic of the base class inside one write transaction
    @Override
    public List<Message> getPage(final int userId, final int pageIndex, final int pageSize,
            final boolean outOfDate, final boolean validate) {
        // The base method's deleteAll or deleteOthers and its queryPage call all run inside this
        // transaction, so an exception during the read also rolls back the delete.
        return DBUtil.performBlocking(__db, false, true, (_connection) -> {
            return super.getPage(userId, pageIndex, pageSize, outOfDate, validate);
        });
    }
}
