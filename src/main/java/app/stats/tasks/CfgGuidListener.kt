/*
 * Acts as a preference listener that resumes a suspended caller with the "cfgGuid" value once that
 * value is written with the "b1-" prefix.
 */
package app.stats.tasks

import android.content.SharedPreferences

import com.pelririx.android.stats.StatsUtils

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class CfgGuidListener(
    private val sharedPreferences: SharedPreferences,
    private val cont: Continuation<String>
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key != null && key == "cfgGuid") {
            // A missing value becomes "", which fails the prefix test, so the caller stays
            // suspended until a matching value is written.
            val cfgGuid = preferences.getString(key, "") ?: ""
            if (cfgGuid.startsWith("b1-")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(StatsUtils.cdoSharedPreferenceChangeListener)
                cont.resume(cfgGuid)
            }
        }
    }
}
