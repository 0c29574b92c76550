/*
 * Concrete Room database for the single tbl_media table, building the SQLite open helper, the
 * invalidation tracker and a lazily created DAO. createOpenHelper wraps a RoomOpenHelper delegate
 * that creates, drops, validates and opens the schema at version 1, and it builds the helper
 * through the configuration's factory. On open, the delegate stores the database in mDatabase and
 * starts invalidation tracking before any user callbacks run. clearAllTables and mediaDao both
 * work through the helper produced here, so createOpenHelper must have run before either is used.
 */
package com.lorneza.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.lorneza.database.dao.MediaDao;
import com.lorneza.database.dao.MediaDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  private volatile MediaDao _mediaDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is passed to the delegate, and the first hash string equals the one
    // createAllTables writes into room_master_table; RoomOpenHelper checks these strings against
    // the stored value when it opens the database.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `tbl_media`");
      }

      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The columns declared here must match the TableInfo built in validateMigration exactly,
        // or opening after a migration throws.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_media` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT, `action_type` TEXT, `file_type` INTEGER NOT NULL, `media_id` TEXT, `upload_type` INTEGER NOT NULL, `is_uploading` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"044b40b92366eef3cc537100a101f7cc\")");
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored before the tracker is initialized, so tracking uses this
        // connection, and user callbacks run last against a fully initialized database.
        mDatabase = _db;
        AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column gives name, type, whether it is NOT NULL, and primary key position; only _id
        // has position 1, which makes it the sole key.
        final HashMap<String, TableInfo.Column> _columnsTblMedia = new HashMap<String, TableInfo.Column>(7);
        _columnsTblMedia.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsTblMedia.put("file_path", new TableInfo.Column("file_path", "TEXT", false, 0));
        _columnsTblMedia.put("action_type", new TableInfo.Column("action_type", "TEXT", false, 0));
        _columnsTblMedia.put("file_type", new TableInfo.Column("file_type", "INTEGER", true, 0));
        _columnsTblMedia.put("media_id", new TableInfo.Column("media_id", "TEXT", false, 0));
        _columnsTblMedia.put("upload_type", new TableInfo.Column("upload_type", "INTEGER", true, 0));
        _columnsTblMedia.put("is_uploading", new TableInfo.Column("is_uploading", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTblMedia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTblMedia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTblMedia = new TableInfo("tbl_media", _columnsTblMedia, _foreignKeysTblMedia, _indicesTblMedia);
        final TableInfo _existingTblMedia = TableInfo.read(_db, "tbl_media");
        // Any difference in columns, foreign keys or indices from the table on disk fails the
        // open, and the message includes both descriptions.
        if (! _infoTblMedia.equals(_existingTblMedia)) {
          throw new IllegalStateException("Migration didn't properly handle tbl_media(com.lorneza.database.entity.MediaEntity).\n"
                  + " Expected:\n" + _infoTblMedia + "\n"
                  + " Found:\n" + _existingTblMedia);
        }
      }
    }, "044b40b92366eef3cc537100a101f7cc", "ffe55d31ff4e5d4366d37780e57f2525");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only tbl_media is passed to the tracker, so observers are notified only about writes to that
    // table.
    return new InvalidationTracker(this, "tbl_media");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the delete, checkpoint and VACUUM below can
    // block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_media`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These steps run after the transaction ends, whether or not the delete succeeded; VACUUM is
      // skipped while an outer transaction is still open, because SQLite refuses VACUUM inside a
      // transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MediaDao mediaDao() {
    // Double-checked locking: the volatile field lets the fast path skip the lock, and the second
    // null check under the lock stops two threads from each creating a MediaDaoImpl.
    if (_mediaDao != null) {
      return _mediaDao;
    } else {
      synchronized(this) {
        if(_mediaDao == null) {
          _mediaDao = new MediaDaoImpl(this);
        }
        return _mediaDao;
      }
    }
  }
}
