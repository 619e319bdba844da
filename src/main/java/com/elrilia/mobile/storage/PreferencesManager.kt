/*
 * Persists app settings, auth values, a saved device list and a cached home response in one
 * private SharedPreferences file, storing the device list and the home response as Moshi JSON
 * strings. Device edits read the whole list, change it in memory and write it back, so every
 * change rewrites the full JSON array. All writes use apply, which updates memory at once and
 * saves to disk asynchronously. clearSession drops only credentials, while clearAll empties the
 * whole file.
 */
package com.elrilia.mobile.storage

import android.content.Context
import android.content.SharedPreferences
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.model.SavedDevice
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

class PreferencesManager(val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val listType = Types.newParameterizedType(List::class.java, SavedDevice::class.java)
    /**
     * Built once from the List<SavedDevice> type so getDevices and saveDevices share the same
     * serializer.
     */
    private val adapter: JsonAdapter<List<SavedDevice>> = moshi.adapter(listType)
    private val mobileHomeAdapter: JsonAdapter<MobileHomeResponse> = moshi.adapter(MobileHomeResponse::class.java)

    companion object {
        private const val PREFS_NAME = "elrilia_prefs"
        private const val KEY_DEVICES = "saved_devices"
        private const val KEY_SESSION = "session"
        private const val KEY_MOBILE_TOKEN = "mobile_token"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_MOBILE_HOME = "mobile_home"
        private const val KEY_VIEW_MODE = "view_mode"
        private const val KEY_LOGIN_USER = "login_user"
        private const val KEY_LOGIN_PASS = "login_pass"
        private const val KEY_CURRENT_DEVICE = "current_device_ip"
    }

    fun getDevices(): List<SavedDevice> {
        val json = prefs.getString(KEY_DEVICES, null) ?: return emptyList()
        return adapter.fromJson(json) ?: emptyList()
    }

    /**
     * Replaces any entry with the same ip and appends the new one at the end; saving A2 with A's
     * ip into [A, B] gives [B, A2].
     */
    fun saveDevice(device: SavedDevice) {
        val devices = getDevices().toMutableList()
        devices.removeAll { it.ip == device.ip }
        devices.add(device)
        saveDevices(devices)
    }

    fun deleteDevice(ip: String) {
        val devices = getDevices().toMutableList()
        devices.removeAll { it.ip == ip }
        saveDevices(devices)
    }

    private fun saveDevices(devices: List<SavedDevice>) {
        prefs.edit().putString(KEY_DEVICES, adapter.toJson(devices)).apply()
    }

    fun getSessionCookie(): String? {
        return prefs.getString(KEY_SESSION, null)
    }

    fun setSessionCookie(cookie: String?) {
        if (cookie != null) {
            prefs.edit().putString(KEY_SESSION, cookie).apply()
        } else {
            prefs.edit().remove(KEY_SESSION).apply()
        }
    }

    fun getMobileToken(): String? {
        return prefs.getString(KEY_MOBILE_TOKEN, null)
    }

    fun setMobileToken(token: String?) {
        // Null, empty or whitespace-only tokens remove the key instead of being stored.
        if (token.isNullOrBlank()) {
            prefs.edit().remove(KEY_MOBILE_TOKEN).apply()
        } else {
            prefs.edit().putString(KEY_MOBILE_TOKEN, token).apply()
        }
    }

    fun getServerUrl(): String {
        // The default is returned while no URL has been stored; the elvis branch only satisfies
        // the nullable return type of getString.
        return prefs.getString(KEY_SERVER_URL, "http://192.168.1.100:8080") ?: "http://192.168.1.100:8080"
    }

    fun setServerUrl(url: String) {
        prefs.edit().putString(KEY_SERVER_URL, url.trim().trimEnd('/')).apply()
    }

    fun getCachedHome(): MobileHomeResponse? {
        val json = prefs.getString(KEY_MOBILE_HOME, null) ?: return null
        // Any parse failure, for example after the response class changes shape, returns null
        // instead of throwing.
        return runCatching { mobileHomeAdapter.fromJson(json) }.getOrNull()
    }

    fun setCachedHome(home: MobileHomeResponse) {
        prefs.edit().putString(KEY_MOBILE_HOME, mobileHomeAdapter.toJson(home)).apply()
    }

    fun getViewMode(): String {
        return prefs.getString(KEY_VIEW_MODE, "native") ?: "native"
    }

    fun setViewMode(mode: String) {
        // Any value other than "web" is stored as "native".
        prefs.edit().putString(KEY_VIEW_MODE, if (mode == "web") "web" else "native").apply()
    }

    /** Keeps the username only; the session cookie and token keep the user signed in. */
    fun setSavedLogin(username: String) {
        // Removing the password key here means getSavedPassword returns null right after this
        // method runs.
        prefs.edit().putString(KEY_LOGIN_USER, username).remove(KEY_LOGIN_PASS).apply()
    }

    fun getSavedUsername(): String? {
        return prefs.getString(KEY_LOGIN_USER, null)
    }

    fun getSavedPassword(): String? {
        return prefs.getString(KEY_LOGIN_PASS, null)
    }

    fun clearSession() {
        // Server URL, view mode, device list, cached home and current device survive this call.
        prefs.edit()
            .remove(KEY_SESSION)
            .remove(KEY_MOBILE_TOKEN)
            .remove(KEY_LOGIN_USER)
            .remove(KEY_LOGIN_PASS)
            .apply()
    }

    fun getCurrentDeviceIp(): String? {
        return prefs.getString(KEY_CURRENT_DEVICE, null)
    }

    fun setCurrentDeviceIp(ip: String?) {
        if (ip != null) {
            prefs.edit().putString(KEY_CURRENT_DEVICE, ip).apply()
        } else {
            prefs.edit().remove(KEY_CURRENT_DEVICE).apply()
        }
    }

    fun getSavedPin(ip: String): String? {
        // Takes the first device with a matching ip and treats an empty pin like no pin, returning
        // null.
        return getDevices().find { it.ip == ip }?.pin?.takeIf { it.isNotEmpty() }
    }

    /** Clear all stored data (auth, prefs, cache), including the saved device list. */
    fun clearAll() {
        prefs.edit().clear().apply()
    }
}
