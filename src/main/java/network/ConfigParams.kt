/*
 * Writes the fields of the config request body as a function over a StatsPayload. They are the app
 * id and version, the Android version and device, the mobile country and network codes, the two
 * referrers passed in, and the ids held in StatsPrefs.
 */
package network

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import payload.StatsPayload

/**
 * Fills the config request body with the app, the device, the referrers and the stored ids.
 */
class ConfigParams(
    private val context: Context,
    private val googleReferer: String?,
    private val appsflyerReferer: String?
) : (StatsPayload) -> Unit {
    override fun invoke(body: StatsPayload) {
        val prefs = StatsUtils.prefs(context)
        body.put("app-id", StatsUtils.getApplicationId(context))
        body.put("version-code", StatsUtils.getVersionCode(context))
        body.put("version-name", StatsUtils.getVersionName(context))
        body.put("android-version", StatsUtils.getAndroidVersion())
        body.put("device", StatsUtils.getAndroidModelManufacturer())
        body.put("mcc", StatsUtils.getMcc(context))
        body.put("mnc", StatsUtils.getMnc(context))
        // A null referrer is passed as is, and JSONObject.put with a null value removes the key,
        // so that field is left out of the body.
        body.put("google-referrer", googleReferer)
        body.put("appsflyer-referrer", appsflyerReferer)
        body.put("cgid", prefs.getCgId())
        // ap_id and ac_id default to null, so unset ids are left out too, while cgid defaults to
        // an empty string and is always present.
        body.put("ap-id", prefs.preferences.getString("ap_id", null))
        body.put("ac-id", prefs.preferences.getString("ac_id", null))
    }
}
