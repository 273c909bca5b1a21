/*
 * Handles the HTTP result of a config request. A 2xx response whose command.config.ret is 0 has
 * each config-params entry copied into the stats preferences. Any other outcome is reported as a
 * Firebase failure event. After any response, onResponse clears the config-fetching flag and, if
 * the first-config flag is not yet set in local preferences, sets it and reports the first config
 * received. onFailure reports the exception when one is given, then calls StatsRequestState.clear.
 */
package app.stats.tasks

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import network.ConfigParamLogMessage
import network.ConfigRetErrorLogMessage
import network.HttpCallback
import network.HttpResponse
import network.InvalidConfigLogMessage
import network.JsonUtils
import network.NoConfigParamsLogMessage
import network.ResponseBodyUtils
import network.StatsRequestState
import org.json.JSONObject
import java.io.IOException

class ConfigResponseCallback(private val context: Context) : HttpCallback {

    override fun onResponse(response: HttpResponse?) {

        // A null response skips parsing but still clears StatsRequestState.isFetchingConfig and runs the
        // first-config check below.
        response?.run {
            val bodyString = ResponseBodyUtils.bodyToString(body)
            // An empty body, or one that isn't JSON, becomes an empty object, which then fails the
            // command.config.ret check.
            val jsonObject = runCatching { JSONObject(bodyString) }.getOrElse { JSONObject() }
            logd(null, HttpResponseLogMessage(jsonObject))
            // A non-2xx code reports the code and message and skips parsing; for example, a 503
            // sends EVENT_HTTP_FAILURE with code 503 and still reaches the flag reset below.
            if (code !in 200..299) {
                PelririxStats.sendFirebaseEvent(
                    FirebaseStatBroadcast.EVENT_HTTP_FAILURE,
                    Bundle().apply {
                        putInt("code", code)
                        putString("message", message)
                    })
                return@run
            }
            // Each level is tested with has before getJSONObject is called, since org.json's
            // getJSONObject throws on a missing key.
            if (!jsonObject.has("command") || !jsonObject.getJSONObject("command")
                    .has("config") || !jsonObject.getJSONObject("command").getJSONObject("config")
                    .has("ret")
            ) {
                loge(null, InvalidConfigLogMessage())
                PelririxStats.sendFirebaseEvent(
                    FirebaseStatBroadcast.EVENT_FAILED_PARSING,
                    Bundle().apply {
                        putString("message", "not a valid config response")
                        putString("type", "config")
                    })
                return@run
            }
            val configJson = jsonObject.getJSONObject("command").getJSONObject("config")
            val ret: Int = configJson.getInt("ret")
            if (ret == 0) {
                if (configJson.has("config-params")) {
                    val configParamsJson = configJson.getJSONObject("config-params")
                    val configParam = JsonUtils.toMap(configParamsJson)
                    // cgid is stored as a string through putCgid. A nested ret is stored as
                    // last_ret_value_config, the same key the error branch writes. Every other key
                    // is stored under its own name.
                    for ((key, value) in configParam) {
                        logd(null, ConfigParamLogMessage(key, value))
                        when (key) {
                            "cgid" -> StatsUtils.prefs(context).putCgid(value.toString())
                            "ret" -> StatsUtils.prefs(context).put("last_ret_value_config", value)
                            else -> StatsUtils.prefs(context).put(key, value)
                        }
                    }
                } else {
                    logd(null, NoConfigParamsLogMessage)
                }
            } else {
                loge(null, ConfigRetErrorLogMessage(configJson))
                // A nonzero ret, for example 3, is saved as last_ret_value_config and also sent as
                // code 3 with type config.
                StatsUtils.prefs(context).put("last_ret_value_config", ret)
                val bundle = Bundle()
                bundle.putInt("code", configJson.getInt("ret"))
                bundle.putString("type", "config")
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FAILED_PARSING, bundle)
            }
        }
        // This runs after every path, including the early returns, because return@run only leaves
        // the run block.
        StatsRequestState.isFetchingConfig = false
        // Reported only once, for the very first config received
        if (!StatsUtils.localPrefs.preferences.getBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, false)) {
            // commit writes synchronously, so the flag is stored before the event is sent.
            StatsUtils.localPrefs.preferences.edit().putBoolean(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED, true).commit()
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED)
        }
    }

    override fun onFailure(e: IOException?) {
        if (e != null) {
            Log.e(PelririxStats.TAG, "Failed with ${e.message}")
            PelririxStats.sendFirebaseEvent(
                FirebaseStatBroadcast.EVENT_HTTP_FAILURE,
                Bundle().apply {
                    putString("message", e.message)
                })
            loge(e, ConfigRequestFailureMessage(e))
        }
        // clear is called even when e is null.
        StatsRequestState.clear()
    }
}
