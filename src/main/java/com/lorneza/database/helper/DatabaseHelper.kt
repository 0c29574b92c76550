/*
 * Holds one Room AppDatabase built from the application context and reuses it for every caller.
 * getInstance is synchronized, so concurrent first calls share one helper. allowMainThreadQueries
 * lets queries run on the UI thread.
 */
package com.lorneza.database.helper

import android.arch.persistence.room.Room
import android.content.Context

import com.lorneza.database.AppDatabase

class DatabaseHelper(context: Context) {
    private val database: AppDatabase

    init {
        database = Room.databaseBuilder(context, AppDatabase::class.java, databaseName).allowMainThreadQueries().build()
    }

    companion object {
        private val TAG = "DatabaseHelper"
        private var instance: DatabaseHelper? = null

        private var databaseName = "lorneza-db"

        @Synchronized
        fun getInstance(context: Context): DatabaseHelper {
            if (instance == null) {
                instance = DatabaseHelper(context.applicationContext)
            }
            return instance as DatabaseHelper
        }
    }

    fun getDatabase(): AppDatabase = database

}
