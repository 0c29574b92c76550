/*
 * Routes named notifications to java.util.Observer instances, keeping one ChangeObservable per
 * notification name in a map. addObserver creates the entry for a name on first use, and
 * postNotification hands its payload to that entry's notifyObservers. removeObserver deletes an
 * observer from the entry, and both posting and removing ignore names that have no entry.
 */
package com.lorneza.util2

import java.util.Observer

class NotificationCenter private constructor() {
    private val observers: HashMap<String, ChangeObservable> = HashMap<String, ChangeObservable>()

    fun postNotification(notification: String) {
        // Posts with an empty string as the payload.
        postNotification(notification, "")
    }

    fun postNotification(notification: String, `object`: Any) {
        if (null != observers[notification])
            observers[notification]!!.notifyObservers(`object`)
    }

    /**
     * Adds the observer on notification name
     */
    fun addObserver(notification: String, observer: Observer) {
        // Entries are never removed from the map, even after their last observer is deleted.
        if (observers[notification] == null) {
            val observable = ChangeObservable()
            observers[notification] = observable
        }
        observers[notification]!!.addObserver(observer)
    }

    fun removeObserver(notification: String, observer: Observer) {
        if (observers[notification] != null)
            observers[notification]!!.deleteObserver(observer)
    }

    companion object {
        private var instance: NotificationCenter? = null

        /**
         * To get NotificationCenter instance
         */
        @Synchronized
        fun getInstance(): NotificationCenter {
            if (instance == null) {
                instance = NotificationCenter()
            }
            return instance as NotificationCenter
        }
    }
}
