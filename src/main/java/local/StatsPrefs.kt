package local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.lang.ref.WeakReference

/**
 * The SDK's stored settings: the encrypted "quick_stats" preferences, which also hold the config
 * params the server sends.
 */
class StatsPrefs(context: Context) {

    val contextRef = WeakReference(context.applicationContext)

    val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "quick_stats",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Billing country of the store account, empty until the billing config has been read.
     */
    val country: String
        get() = preferences.getString("user_billing_country_code", "") ?: ""

    /**
     * Stores a value under its own type; a Double is kept as a Float, anything else as its text.
     */
    fun put(key: String, value: Any) {
        preferences.edit().apply {
            when (value) {
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                is Double -> putFloat(key, value.toFloat())
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    fun putCgid(cgid: String) = put("cgid", cgid)

    fun getCgId(): String = preferences.getString("cgid", "") ?: ""

    fun setApId(apId: String?) = preferences.edit().putString("ap_id", apId).apply()

    fun setAcId(acId: String?) = preferences.edit().putString("ac_id", acId).apply()

    fun setAdViewCount(count: Long) = put("ad_view_count", count)

    fun setAdClickCount(count: Long) = put("ad_click_count", count)

    fun setCustomRevenueOccurrences(count: Long) = put("custom_revenue_occurences", count)

    fun setLatestDauTimestamp(timestamp: Long) = put("latest_dau_timestamp", timestamp)

    fun saveAdvertisingId(advertisingId: String?) = preferences.edit().putString("advertising_id", advertisingId).apply()

    /**
     * With commit the time is written before this returns.
     */
    fun setLastFetchedPurchases(timestamp: Long, commit: Boolean) {
        val editor = preferences.edit().putLong("last_fetched_purchases", timestamp)
        if (commit) editor.commit() else editor.apply()
    }

    fun setCountryCode(countryCode: String) = put("user_billing_country_code", countryCode)
}
