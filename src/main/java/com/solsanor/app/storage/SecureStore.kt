/*
 * Keeps pairing state, tunnel configuration text, a pending key and bypass lists in one encrypted
 * SharedPreferences file shared by all instances. The companion builds that file lazily under a
 * lock and caches it, so every SecureStore reads and writes the same store. Setters use
 * asynchronous apply, except for the pending key, which is committed.
 */
package com.solsanor.app.storage

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureStore(context: Context) {
    private val prefs = encryptedPrefs(context.applicationContext)

    /**
     * True only when the flag is set and tunnel text is stored, so a flag left true after the
     * config is cleared still reads as unpaired.
     */
    val isPaired: Boolean
        get() = prefs.getBoolean(KEY_PAIRED, false) && tunnelConfigText != null

    fun setPaired(value: Boolean) {
        prefs.edit { putBoolean(KEY_PAIRED, value) }
    }

    var tunnelConfigText: String?
        get() = prefs.getString(KEY_TUNNEL_CONFIG, null)
        set(value) {
            prefs.edit { putString(KEY_TUNNEL_CONFIG, value) }
        }

    var pendingPrivateKey: String?
        get() = prefs.getString(KEY_PENDING_PRIVATE_KEY, null)
        set(value) {
            // commit = true means the value is written to disk when the setter returns, rather
            // than queued for a later write.
            prefs.edit(commit = true) { putString(KEY_PENDING_PRIVATE_KEY, value) }
        }

    /**
     * Null means no list was ever saved or it was removed. Setting null deletes the key instead of
     * storing an empty set.
     */
    var excludedPackages: Set<String>?
        get() = prefs.getStringSet(KEY_EXCLUDED_PACKAGES, null)?.toSet()
        set(value) {
            prefs.edit {
                if (value == null) {
                    remove(KEY_EXCLUDED_PACKAGES)
                } else {
                    putStringSet(KEY_EXCLUDED_PACKAGES, value.toSet())
                }
            }
        }

    var bypassDomains: Set<String>
        get() = prefs.getStringSet(KEY_BYPASS_DOMAINS, emptySet()).orEmpty().toSet()
        set(value) {
            prefs.edit { putStringSet(KEY_BYPASS_DOMAINS, value.toSet()) }
        }

    private companion object {
        const val KEY_PAIRED = "paired"
        const val KEY_TUNNEL_CONFIG = "tunnel_config_text"
        const val KEY_PENDING_PRIVATE_KEY = "pending_private_key"
        const val KEY_EXCLUDED_PACKAGES = "excluded_packages"
        const val KEY_BYPASS_DOMAINS = "bypass_domains"

        @Volatile
        private var cachedPrefs: SharedPreferences? = null

        /**
         * The volatile read skips the lock once the file exists. Inside the lock the cache is
         * checked again, so concurrent first calls create the master key and file only once.
         */
        fun encryptedPrefs(context: Context): SharedPreferences {
            cachedPrefs?.let { return it }
            return synchronized(this) {
                cachedPrefs ?: run {
                    val masterKey = MasterKey.Builder(context)
                        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                        .build()
                    EncryptedSharedPreferences.create(
                        context,
                        "solsanor_secure_prefs",
                        masterKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                    )
                        .also { cachedPrefs = it }
                }
            }
        }
    }
}
