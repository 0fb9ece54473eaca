/*
 * Concrete Room database for AppDB. It creates the single table r, checks on open that the
 * existing table matches the expected columns, and lazily builds one ReportDaoImpl bound to this
 * database. createOpenHelper wires a RoomOpenHelper delegate whose hooks create and drop tables,
 * call registered callbacks, and validate the schema. clearAllTables and the invalidation tracker
 * both work on table r only.
 */
package com.melnovio.common.hibernate;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDB_Impl extends AppDB {
  // Volatile so the unlocked read in getReportDao sees a fully built DAO published by another
  // thread.
  private volatile ReportDao _reportDao;

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No automatic migrations are declared, so the list is empty.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _daoDependenciesMap = new HashMap<>();
    // The DAO needs no type converters; its entry maps to an empty list.
    _daoDependenciesMap.put(ReportDao.class, ReportDaoImpl.getRequiredConverters());
    return _daoDependenciesMap;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed; the delete, checkpoint
    // and VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `r`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, after the transaction ends, so the write-ahead log is checkpointed even
      // when the delete failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open; otherwise it rebuilds the file to reclaim freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only table r is tracked for change notifications, with no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "r");
  }

  @Override
  public ReportDao getReportDao() {
    // Fast path without locking; the check repeated inside the synchronized block ensures only one
    // DAO is created if two threads race here.
    if (_reportDao != null) {
      return _reportDao;
    } else {
      synchronized(this) {
        if(_reportDao == null) {
          _reportDao = new ReportDaoImpl(this);
        }
        return _reportDao;
      }
    }
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version and must equal version = 1 on AppDB.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `r` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `store` TEXT, `data` TEXT, `tries` INTEGER NOT NULL, `status` INTEGER NOT NULL, `time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the schema identity hash in Room's bookkeeping table; the same string is passed
        // to RoomOpenHelper below and compared on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '142b47f35d872fdebe0b4d4cedd3a90f')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        // Called for destructive migration: drops r, then notifies each registered callback so it
        // can react to the data loss.
        _db.execSQL("DROP TABLE IF EXISTS `r`");
        if (AppDB_Impl.this.mCallbacks != null) {
          final int _size = AppDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDB_Impl.this.mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (AppDB_Impl.this.mCallbacks != null) {
          final int _size = AppDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDB_Impl.this.mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        // Stores the open handle and starts change tracking before user callbacks run, so those
        // callbacks can already query through this database.
        AppDB_Impl.this.mDatabase = _db;
        AppDB_Impl.this.internalInitInvalidationTracker(_db);
        if (AppDB_Impl.this.mCallbacks != null) {
          final int _size = AppDB_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            AppDB_Impl.this.mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before a migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        // Expected shape of r: id is the only primary key column (position 1); id, tries, status
        // and time are NOT NULL, while store and data may be null.
        final HashMap<String, TableInfo.Column> _columnsReport = new HashMap<String, TableInfo.Column>(6);
        _columnsReport.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsReport.put("store", new TableInfo.Column("store", "TEXT", false, 0, null, 1));
        _columnsReport.put("data", new TableInfo.Column("data", "TEXT", false, 0, null, 1));
        _columnsReport.put("tries", new TableInfo.Column("tries", "INTEGER", true, 0, null, 1));
        _columnsReport.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
        _columnsReport.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReport = new TableInfo("r", _columnsReport, _foreignKeysReport, _indicesReport);
        final TableInfo _existingReport = TableInfo.read(_db, "r");
        // Any difference, such as a missing column or changed nullability, fails the open with a
        // message showing the expected and the found table.
        if (!_infoReport.equals(_existingReport)) {
          return new RoomOpenHelper.ValidationResult(false, "r(com.melnovio.common.hibernate.Report).\n"
                  + " Expected:\n" + _infoReport + "\n"
                  + " Found:\n" + _existingReport);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "142b47f35d872fdebe0b4d4cedd3a90f", "04166b5b85c36858105daa895412a249");
    // The factory from the configuration opens the database under the configured name and calls
    // the delegate above for create, open, migrate and validation.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

}
