/*
 * Persists session data in shared preferences behind a shared instance created on first request.
 * It stores the auth token, the FCM token and its update flag, the voice setting, and the profile
 * as a JSON string. Reads fall back to an empty string or false when a key is absent, and every
 * write goes through edit().apply(). The profile is serialized with Gson on save and parsed again
 * on each read, so hasProfile reparses it.
 */
package com.lorneza.util2

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.google.gson.Gson
import com.lorneza.retrofit.response.ProfileResponse
import com.lorneza.ui.AppClass

class PreferenceHelper private constructor() {

    private val authTokenKey = "AUTH_TOKEN"
    private val isFcmTokenUpdatedKey = "IS_FCM_TOKEN_UPDATED"
    private val fcmTokenKey = "FCM_TOKEN"
    private val isVoiceEnableKey = "IS_VOICE_ENABLE"
    private val profileDataKey = "PROFILE_DATA"


    /**
     * Every key is stored in the private "lorneza_pref" file, opened through the application
     * context.
     */
    private val preferences: SharedPreferences = AppClass.getInstance().getSharedPreferences("lorneza_pref", Context.MODE_PRIVATE)

    /**
     * The setter delegates to saveAuthToken, so both paths write the same key.
     */
    var authToken: String?
        get() = preferences.getString(authTokenKey, "")
        set(token) = saveAuthToken(token)

    /**
     * This setter and the FCM flag setter unwrap their argument with !!, so assigning null throws
     * a NullPointerException.
     */
    var isVoiceEnabled: Boolean?
        get() = preferences.getBoolean(isVoiceEnableKey, false)
        set(isVoiceEnabled) = preferences.edit().putBoolean(isVoiceEnableKey, isVoiceEnabled!!).apply()

    var isFcmTokenUpdated: Boolean?
        get() = preferences.getBoolean(isFcmTokenUpdatedKey, false)
        set(isFcmTokenUpdated) = preferences.edit().putBoolean(isFcmTokenUpdatedKey, isFcmTokenUpdated!!).apply()

    val fcmToken: String?
        get() = preferences.getString(fcmTokenKey, "")

    /**
     * A stored value that is empty, or absent and so defaulted to empty, gives null rather than an
     * empty profile.
     */
    val profile: ProfileResponse?
        get() {
        val json = preferences.getString(profileDataKey, "")
        if (!TextUtils.isEmpty(json)) {
            return Gson().fromJson(json, ProfileResponse::class.java)
        }
        return null
    }

    fun saveAuthToken(token: String?) {
        preferences.edit().putString(authTokenKey, token).apply()
    }

    fun saveProfile(profileResponse: ProfileResponse) {
        val json = Gson().toJson(profileResponse)
        if (!TextUtils.isEmpty(json))
            preferences.edit().putString(profileDataKey, json).apply()
    }

    fun setFcmToken(token: String?) {
        preferences.edit().putString(fcmTokenKey, token).apply()
    }

    /**
     * Only the auth token and the profile are removed, so the FCM token, its flag and the voice
     * setting are kept after the session is cleared.
     */
    fun clearSession() {
        preferences.edit().remove(authTokenKey).apply()
        preferences.edit().remove(profileDataKey).apply()
    }

    fun hasProfile(): Boolean {
        return profile != null
    }

    companion object {
        private var instance: PreferenceHelper? = null

        fun getInstance(): PreferenceHelper {
            if (instance == null) {
                instance = PreferenceHelper()
            }
            return instance as PreferenceHelper
        }
    }
}
