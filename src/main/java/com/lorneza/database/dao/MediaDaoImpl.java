/*
 * Room-backed implementation of the media DAO that turns MediaEntity objects into tbl_media rows
 * and back. The constructor builds three statement adapters once, each pairing a SQL string with a
 * bind method that fills its placeholders from an entity. The write methods run these adapters
 * inside a transaction on the shared RoomDatabase. The two read methods acquire a pooled
 * RoomSQLiteQuery, run it through the same database, and close the cursor and release the
 * statement afterwards. In every bind, the order of values must follow the placeholder order of
 * its SQL.
 */
package com.lorneza.database.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.lorneza.database.helper.MediaEntity;

import java.util.ArrayList;
import java.util.List;

public class MediaDaoImpl implements MediaDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMediaEntity;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfMediaEntity;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMediaEntity;

  public MediaDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // Insert adapter: nullif(?, 0) turns an id of 0 into NULL, so a new entity with the default id
    // gets an AUTOINCREMENT key. A nonzero id that already exists replaces that row, because the
    // statement is INSERT OR REPLACE.
    this.__insertionAdapterOfMediaEntity = new EntityInsertionAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `tbl_media`(`_id`,`file_path`,`action_type`,`file_type`,`media_id`,`upload_type`,`is_uploading`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        stmt.bindLong(1, value.getId());
        // Nullable text columns need an explicit bindNull, while the int columns are always bound
        // because the schema declares them NOT NULL.
        if (value.getFilePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilePath());
        }
        if (value.getActionType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActionType());
        }
        stmt.bindLong(4, value.getFileType());
        if (value.getMediaId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMediaId());
        }
        stmt.bindLong(6, value.getUploadType());
        final int _tmp;
        // The boolean is stored as 1 or 0, matching the getInt(...) != 0 read in getNotUploaded.
        _tmp = value.isUploading() ? 1 : 0;
        stmt.bindLong(7, _tmp);
      }
    };
    // Delete matches only on _id, so the other fields of the passed entity are ignored.
    this.__deletionAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `tbl_media` WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfMediaEntity = new EntityDeletionOrUpdateAdapter<MediaEntity>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, at 1 for SET and at 8 for WHERE. An entity whose id has no row
        // updates nothing and returns 0, and OR ABORT rolls the statement back on a constraint
        // failure.
        return "UPDATE OR ABORT `tbl_media` SET `_id` = ?,`file_path` = ?,`action_type` = ?,`file_type` = ?,`media_id` = ?,`upload_type` = ?,`is_uploading` = ? WHERE `_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MediaEntity value) {
        stmt.bindLong(1, value.getId());
        if (value.getFilePath() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFilePath());
        }
        if (value.getActionType() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getActionType());
        }
        stmt.bindLong(4, value.getFileType());
        if (value.getMediaId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMediaId());
        }
        stmt.bindLong(6, value.getUploadType());
        final int _tmp;
        _tmp = value.isUploading() ? 1 : 0;
        stmt.bindLong(7, _tmp);
        stmt.bindLong(8, value.getId());
      }
    };
  }

  @Override
  public long insert(MediaEntity mediaEntity) {
    // The transaction is committed only if insertAndReturnId returns without throwing; otherwise
    // endTransaction in finally rolls it back. The result is the new row id: inserting an entity
    // with id 0 into a freshly created table gives 1.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfMediaEntity.insertAndReturnId(mediaEntity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Long> insertAll(List<MediaEntity> mediaEntities) {
    __db.beginTransaction();
    try {
      // All entities are inserted in one transaction, so a failure on any of them rolls back the
      // whole list; the ids come back in input order.
      List<Long> _result = __insertionAdapterOfMediaEntity.insertAndReturnIdsList(mediaEntities);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(MediaEntity mediaEntity) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handle returns the number of rows removed: 1 when a row with that id exists and 0
      // otherwise.
      _total +=__deletionAdapterOfMediaEntity.handle(mediaEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(MediaEntity mediaEntity) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfMediaEntity.handle(mediaEntity);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<MediaEntity> getNotUploaded() {
    // Rows with is_uploading = 0 come back newest id first; an empty result yields an empty list,
    // not null.
    final String _sql = "Select * from tbl_media WHERE is_uploading = 0 ORDER BY _id DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfFilePath = _cursor.getColumnIndexOrThrow("file_path");
      final int _cursorIndexOfActionType = _cursor.getColumnIndexOrThrow("action_type");
      final int _cursorIndexOfFileType = _cursor.getColumnIndexOrThrow("file_type");
      final int _cursorIndexOfMediaId = _cursor.getColumnIndexOrThrow("media_id");
      final int _cursorIndexOfUploadType = _cursor.getColumnIndexOrThrow("upload_type");
      final int _cursorIndexOfIsUploading = _cursor.getColumnIndexOrThrow("is_uploading");
      // getCount sizes the list up front, so adding rows never has to grow it.
      final List<MediaEntity> _result = new ArrayList<MediaEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MediaEntity _item;
        _item = new MediaEntity();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpFilePath;
        _tmpFilePath = _cursor.getString(_cursorIndexOfFilePath);
        _item.setFilePath(_tmpFilePath);
        final String _tmpActionType;
        _tmpActionType = _cursor.getString(_cursorIndexOfActionType);
        _item.setActionType(_tmpActionType);
        final int _tmpFileType;
        _tmpFileType = _cursor.getInt(_cursorIndexOfFileType);
        _item.setFileType(_tmpFileType);
        final String _tmpMediaId;
        _tmpMediaId = _cursor.getString(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final int _tmpUploadType;
        _tmpUploadType = _cursor.getInt(_cursorIndexOfUploadType);
        _item.setUploadType(_tmpUploadType);
        final boolean _tmpIsUploading;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsUploading);
        // Any nonzero stored value reads back as true.
        _tmpIsUploading = _tmp != 0;
        _item.setUploading(_tmpIsUploading);
        _result.add(_item);
      }
      return _result;
    } finally {
      // release hands the statement back to Room's shared pool for reuse, so it must not be
      // touched after this point.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countMatching(int uploadType, String mediaId, String actionType) {
    // Example: three rows with upload_type 2, media_id "m" and action_type "a" make
    // countMatching(2, "m", "a") return 3.
    final String _sql = "Select count(*) from tbl_media where upload_type==? and media_id=? and action_type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, uploadType);
    _argIndex = 2;
    // A null mediaId or actionType is bound as NULL, and because = against NULL is never true in
    // SQL, such a call counts 0.
    if (mediaId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mediaId);
    }
    _argIndex = 3;
    if (actionType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, actionType);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // count(*) always yields one row, so the 0 fallback covers only a cursor that returns none.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
