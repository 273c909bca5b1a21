/*
 * Handles the reply to a stats request and shares one flag, StatsRequestState.isSendingEvents,
 * with the sending side. onResponse parses the body as JSON and branches on the HTTP code and then
 * on the "ret" field. On a 2xx reply with ret 0, every returned entry is saved to the stats
 * preferences and a background coroutine gets the sent payload to parse and delete its events. A
 * nonzero or missing ret, or a non-2xx code, sends a Firebase failure event instead. onFailure
 * only logs the exception.
 */
package app.stats.tasks

import android.content.Context
import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import network.FailedParsingCodeLogMessage
import network.HttpCallback
import network.HttpResponse
import network.JsonEntryLogMessage
import network.JsonUtils
import network.NoResponseCodeLogMessage
import network.ResponseBodyUtils
import payload.StatsPayload
import network.StatsRequestState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException

/**
 * Both callbacks clear StatsRequestState.isSendingEvents so that the next stats request can go out.
 */
class StatsHttpCallback(val context: Context, val requestBody: StatsPayload) : HttpCallback {

    /**
     * A null response skips all handling and only clears the flag.
     */
    override fun onResponse(response: HttpResponse?) {
        if (response != null) {
            val body = ResponseBodyUtils.bodyToString(response.body)
            // An empty body, or one that isn't JSON, becomes an empty JSON object, which then takes
            // the no-ret-code branch.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
            logd { HttpResponseLogMessage(json).invoke() }
            val code = response.code
            // Any code from 200 to 299 is handled as success.
            if (code in 200..299) {
                if (json.has("ret")) {
                    // getInt also accepts a numeric string, so a body of {"ret":"0"} counts as
                    // success.
                    if (json.getInt("ret") == 0) {
                        // Store every returned value; "ret" itself is kept as the last ret value
                        for ((key, value) in JsonUtils.toMap(json)) {
                            logd { JsonEntryLogMessage(key, value).invoke() }
                            if (key == "ret") {
                                // The ret entry is saved under last_ret_value_stats in place of
                                // its own key.
                                StatsUtils.prefs(context).put("last_ret_value_stats", value)
                                continue
                            }
                            StatsUtils.prefs(context).put(key, value)
                        }
                        // The coroutine runs in a new IO scope that is not awaited, so the flag
                        // below is cleared before the events are deleted.
                        CoroutineScope(Dispatchers.IO).launch { parseAndDeleteEventsCoroutine(requestBody, context) }
                    } else {
                        val retCode = json.getInt("ret")
                        loge { FailedParsingCodeLogMessage(retCode).invoke() }
                        // Nonzero codes go under the same key as the success value 0, so it holds
                        // the latest outcome.
                        StatsUtils.prefs(context).put("last_ret_value_stats", retCode)
                        PelririxStats.sendFirebaseEvent(
                            FirebaseStatBroadcast.EVENT_FAILED_PARSING,
                            Bundle().apply {
                                putInt("code", retCode)
                                putString("type", "stats")
                            }
                        )
                        logd { StatsFailureSentLogMessage.invoke() }
                    }
                } else {
                    loge { NoResponseCodeLogMessage().invoke() }
                    // This event carries a message instead of a code, since the reply had no ret
                    // to report.
                    PelririxStats.sendFirebaseEvent(
                        FirebaseStatBroadcast.EVENT_FAILED_PARSING,
                        Bundle().apply {
                            putString("message", "stat response parsing failed with no response code")
                            putString("type", "stats")
                        }
                    )
                    logd { StatsFailureSentLogMessage.invoke() }
                }
            } else {
                // A non-2xx reply, such as 500, writes nothing to the preferences; the event
                // carries its code and HTTP message.
                PelririxStats.sendFirebaseEvent(
                    FirebaseStatBroadcast.EVENT_HTTP_FAILURE,
                    Bundle().apply {
                        putInt("code", response.code)
                        putString("message", response.message)
                    }
                )
            }
        }
        StatsRequestState.isSendingEvents = false
    }

    override fun onFailure(e: IOException?) {
        if (e != null) {
            // A null exception is not logged, but the flag is still cleared.
            loge(e, StatsRequestFailureLog(e))
        }
        StatsRequestState.isSendingEvents = false
    }
}
