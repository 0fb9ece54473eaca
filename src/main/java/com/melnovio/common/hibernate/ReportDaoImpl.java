/*
 * Implements ReportDao against the Room database. Read queries bind their arguments, step a
 * cursor, and map rows to Report objects or scalar values. Insert, delete and update each run in
 * their own transaction. The batch and trim methods wrap the inherited ReportDao logic in one
 * outer transaction, so the finds, status updates and deletes they call join it and commit or roll
 * back together. Methods that take an id list build their IN clause per call, with one placeholder
 * per id.
 */
package com.melnovio.common.hibernate;

import android.database.Cursor;

import androidx.core.util.Pair;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ReportDaoImpl extends ReportDao {
  // Every statement and transaction goes through this database; a transaction begun here while
  // another is open on the same thread joins the outer one.
  private final RoomDatabase _roomDatabase;

  private final EntityInsertionAdapter<Report> _insertionAdapterOfReport;

  private final EntityDeletionOrUpdateAdapter<Report> _deletionAdapterOfReport;

  // Reused statement for deleteOlderThan; every acquire must be paired with a release so the next
  // caller can take it.
  private final SharedSQLiteStatement _deleteBeforeStatement;

  public ReportDaoImpl(final RoomDatabase database) {
    this._roomDatabase = database;
    this._insertionAdapterOfReport = new EntityInsertionAdapter<Report>(database) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a new Report gets the next AUTOINCREMENT id
        // while a nonzero id is inserted as given; OR ABORT fails the statement on a duplicate id.
        return "INSERT OR ABORT INTO `r` (`id`,`store`,`data`,`tries`,`status`,`time`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Report entity) {
        // Bind positions follow the column list: 1 id, 2 store, 3 data, 4 tries, 5 status, 6 time;
        // null strings are bound as NULL explicitly.
        statement.bindLong(1, entity.id);
        if (entity.store == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.store);
        }
        if (entity.data == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.data);
        }
        statement.bindLong(4, entity.tries);
        statement.bindLong(5, entity.status);
        statement.bindLong(6, entity.time);
      }
    };
    this._deletionAdapterOfReport = new EntityDeletionOrUpdateAdapter<Report>(database) {
      @Override
      public String createQuery() {
        // Matches on id only, so a Report whose other fields differ from the stored row still
        // deletes that row.
        return "DELETE FROM `r` WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final Report entity) {
        statement.bindLong(1, entity.id);
      }
    };
    this._deleteBeforeStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM r WHERE store =? AND time < ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void deleteReport(final Report report) {
    _roomDatabase.assertNotSuspendingTransaction();
    // Called from a trim or batch method, this transaction nests in the outer one and commits only
    // when that one does.
    _roomDatabase.beginTransaction();
    try {
      _deletionAdapterOfReport.handle(report);
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public void deleteByIds(final List<Long> idList) {
    _roomDatabase.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM r WHERE id in (");
    // One placeholder per id: for ids [4, 9] the SQL becomes DELETE FROM r WHERE id in (?,?), with
    // 4 bound at 1 and 9 at 2.
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = _roomDatabase.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : idList) {
      // A null element binds NULL, which matches no row because id is never null.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _roomDatabase.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public void deleteOlderThan(final String store, final long time) {
    _roomDatabase.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = _deleteBeforeStatement.acquire();
    if (store == null) {
      _stmt.bindNull(1);
    } else {
      _stmt.bindString(1, store);
    }
    int _argIndex = 2;
    _stmt.bindLong(_argIndex, time);
    _roomDatabase.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
      // Released in finally so the shared statement is returned even when the delete throws.
      _deleteBeforeStatement.release(_stmt);
    }
  }

  @Override
  public Report findNewestAtOffset(final String store, final int offset) {
    // OFFSET counts from the newest row: offset 0 is the newest and offset 3 the fourth newest; a
    // store with fewer rows yields no row, and the method returns null.
    final String _sql = "SELECT * FROM r WHERE store =? ORDER BY time DESC LIMIT 1 OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // store = NULL is never true in SQL, so a null store finds nothing; the same holds in
    // findPendingIds.
    if (store == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, store);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, offset);
    _roomDatabase.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(_roomDatabase, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read; a missing column
      // throws instead of filling the wrong field.
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStore = CursorUtil.getColumnIndexOrThrow(_cursor, "store");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "tries");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final Report _result;
      // Only the first row is read; LIMIT 1 allows at most one.
      if (_cursor.moveToFirst()) {
        _result = new Report();
        _result.id = _cursor.getLong(_cursorIndexOfReportId);
        if (_cursor.isNull(_cursorIndexOfStore)) {
          _result.store = null;
        } else {
          _result.store = _cursor.getString(_cursorIndexOfStore);
        }
        if (_cursor.isNull(_cursorIndexOfData)) {
          _result.data = null;
        } else {
          _result.data = _cursor.getString(_cursorIndexOfData);
        }
        _result.tries = _cursor.getInt(_cursorIndexOfTries);
        _result.status = _cursor.getInt(_cursorIndexOfStatus);
        _result.time = _cursor.getLong(_cursorIndexOfTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> findPendingIds(final String store, final int status, final int n) {
    // Oldest first: with LIMIT n, the result is the n oldest rows of that store in the given
    // status, and n = 0 gives an empty list.
    final String _sql = "SELECT id FROM r WHERE store =? and status =? ORDER BY time ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (store == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, store);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, status);
    _argIndex = 3;
    _statement.bindLong(_argIndex, n);
    _roomDatabase.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(_roomDatabase, _statement, false, null);
    try {
      // Capacity is sized from the row count; each id is boxed into a Long.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String findFirstStore(final int status) {
    // Gives the store of the oldest row in the status, and null both when no row matches and when
    // that row's store is NULL, so fetchNextBatch treats both cases as nothing to send.
    final String _sql = "SELECT store FROM r WHERE status =? ORDER BY time ASC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    _roomDatabase.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(_roomDatabase, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> findAllStores() {
    // GROUP BY yields one row per distinct store, including a single null entry if any row has a
    // null store.
    final String _sql = "SELECT store FROM r GROUP BY store";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    _roomDatabase.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(_roomDatabase, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final String _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getString(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertAll(final Report... reports) {
    _roomDatabase.assertNotSuspendingTransaction();
    _roomDatabase.beginTransaction();
    try {
      // All reports go in one transaction, so a duplicate id aborts the call and none of the
      // reports are kept.
      _insertionAdapterOfReport.insert(reports);
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public long[] insertAndGetIds(final List<Report> l) {
    final long[] _result;
    _roomDatabase.assertNotSuspendingTransaction();
    _roomDatabase.beginTransaction();
    try {
      // Returns the new row ids in list order, which insertReports copies back onto the entities
      // by index.
      _result = _insertionAdapterOfReport.insertAndReturnIdsArray(l);
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
    return _result;
  }

  @Override
  public Pair<String, List<Report>> fetchNextBatch(final int size) {
    // The outer transaction makes the pending-id select, the switch to STATUS_DONE, and the
    // read-back commit together or not at all.
    _roomDatabase.beginTransaction();
    try {
      // With size 0 or no pending store, the inherited method returns null, and the empty
      // transaction still commits.
      final Pair<String, List<Report>> _result = super.fetchNextBatch(size);
      _roomDatabase.setTransactionSuccessful();
      return _result;
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public List<Report> fetchBatchForStore(final String store, final int size) {
    _roomDatabase.beginTransaction();
    try {
      // Same wrapping for a single store: a null result from the inherited method also commits
      // normally.
      final List<Report> _result = super.fetchBatchForStore(store, size);
      _roomDatabase.setTransactionSuccessful();
      return _result;
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public List<Report> findByIds(final List<Long> idList) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM r WHERE id in(");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the number of ids, because the IN list is the only parameter.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : idList) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _roomDatabase.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(_roomDatabase, _statement, false, null);
    try {
      final int _cursorIndexOfReportId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfStore = CursorUtil.getColumnIndexOrThrow(_cursor, "store");
      final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
      final int _cursorIndexOfTries = CursorUtil.getColumnIndexOrThrow(_cursor, "tries");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      // Rows arrive in the database's order, not in the order of idList.
      final List<Report> _result = new ArrayList<Report>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Report _item_1;
        _item_1 = new Report();
        _item_1.id = _cursor.getLong(_cursorIndexOfReportId);
        if (_cursor.isNull(_cursorIndexOfStore)) {
          _item_1.store = null;
        } else {
          _item_1.store = _cursor.getString(_cursorIndexOfStore);
        }
        if (_cursor.isNull(_cursorIndexOfData)) {
          _item_1.data = null;
        } else {
          _item_1.data = _cursor.getString(_cursorIndexOfData);
        }
        _item_1.tries = _cursor.getInt(_cursorIndexOfTries);
        _item_1.status = _cursor.getInt(_cursorIndexOfStatus);
        _item_1.time = _cursor.getLong(_cursorIndexOfTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void trimEachStore(final int max) {
    // One transaction over the inherited loop, so a failure in any store rolls back the deletes
    // already made for the other stores.
    _roomDatabase.beginTransaction();
    try {
      super.trimEachStore(max);
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  // Example: with max 50, the row at offset 50 (the 51st newest) is found, and rows strictly older
  // than its time are deleted; rows sharing that time stay, and max up to 10 does nothing.
  @Override
  public void trimStore(final String store, final int max) {
    _roomDatabase.beginTransaction();
    try {
      super.trimStore(store, max);
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }

  @Override
  public void updateStatus(final List<Long> idList, final int status) {
    _roomDatabase.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Status is parameter 1 and the ids follow from 2: for status 1 and ids [7, 8], the binds are
    // 1, 7, 8.
    _stringBuilder.append("UPDATE r SET status=");
    _stringBuilder.append("?");
    _stringBuilder.append(" WHERE id in(");
    final int _inputSize = idList.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = _roomDatabase.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, status);
    _argIndex = 2;
    for (Long _item : idList) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Called from fetchNextBatch or markAsPending's caller inside a transaction, this update joins
    // that transaction rather than committing alone.
    _roomDatabase.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      _roomDatabase.setTransactionSuccessful();
    } finally {
      _roomDatabase.endTransaction();
    }
  }
}
