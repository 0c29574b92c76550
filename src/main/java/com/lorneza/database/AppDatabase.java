/*
 * Room database base type whose only exposed member returns the media DAO.
 */
package com.lorneza.database;

import android.arch.persistence.room.RoomDatabase;

import com.lorneza.database.dao.MediaDao;

public abstract class AppDatabase extends RoomDatabase {
    public abstract MediaDao mediaDao();
}
