package com.android.touchit.global

import android.content.Context
import android.content.SharedPreferences

import com.android.touchit.retrofit.UserModel
import com.google.gson.Gson

class PreferencesManager(private var context: Context) {
    private val SHARED_PREFERENCE_KEY = "SharedPreferenceKey"
    private val USER_ACCESS_TOKEN = "USER_ACCESS_TOKEN"
    private val USER_MODEL = "USER_MODEL"

    /**
     * Checks if the user is logged in
     * @return [true], if the user is logged in, [false] otherwise
     */
    fun isUserLoggedIn(): Boolean {
        // Needs both a stored user and a non-blank token. Either one alone returns false.
        if (getUser() != null && getUserAccessToken().isNotBlank()) {
            return true
        }
        return false
    }

    /**
     * Retrieves the user access token from shared preferences
     * @return The user access token from shared preferences, an empty string otherwise
     */
    fun getUserAccessToken(): String {
        // With "" as the default, a missing token comes back empty instead of null.
        return getSharedPreferences().getString(USER_ACCESS_TOKEN, "")!!
    }

    /**
     * Stores the [accessToken] into shared preferences
     */
    fun storeUserAccessToken(accessToken: String) {
        val editor = getSharedPreferencesEditor()
        editor.putString(USER_ACCESS_TOKEN, accessToken)
        // apply writes in the background, while logoutUser uses commit.
        editor.apply()
    }

    /**
     * Stores the user object into shared preferences
     */
    fun storeUser(userModel: UserModel) {
        val editor = getSharedPreferencesEditor()
        // Stored as Gson JSON and read back by getUser into the same class.
        editor.putString(USER_MODEL, Gson().toJson(userModel))
        editor.apply()
    }

    /**
     * Retrieves the user object from shared preferences
     * @return The user object from shared preferences, null otherwise
     */
    fun getUser(): UserModel? {
        val userString = getSharedPreferences().getString(USER_MODEL, null)

        return if (userString != null)
            Gson().fromJson(userString, UserModel::class.java)
        else
            null
    }


    private fun getSharedPreferences(): SharedPreferences {
        // All reads and writes go to a single private file named by SHARED_PREFERENCE_KEY.
        return context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE)
    }

    private fun getSharedPreferencesEditor(): SharedPreferences.Editor {
        return context.getSharedPreferences(SHARED_PREFERENCE_KEY, Context.MODE_PRIVATE).edit()
    }

    fun logoutUser() {
        val sharedPrefsEditor = getSharedPreferencesEditor()
        // Removes every key in the file, both token and user. commit writes synchronously, so the
        // file is empty when this returns.
        sharedPrefsEditor.clear()
        sharedPrefsEditor.commit()
    }

    companion object
}
