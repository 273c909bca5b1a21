/*
 * Builds and queues the stats upload. RequestBuilder fills a fresh payload from the event list.
 * The payload becomes the body of a gzip-encoded request carrying a version header, and
 * StatsHttpCallback handles the reply.
 */
package app.stats.tasks

import android.content.Context

import com.pelririx.android.stats.logging.loge

import network.HttpRequest
import network.RequestBuilder
import network.StatsRequestState
import payload.StatsPayload

class SendStatsRequest(private val context: Context, private val eventList: List<Any>) {
    suspend fun run() {
        try {
            val statsPayload = StatsPayload()
            RequestBuilder(context, eventList).invoke(statsPayload)
            // Strips the snapshot suffix so the header carries the bare version.
            val sdkVersion = "stats-apk-1.2.1.197-SNAPSHOT".replace("-SNAPSHOT", "")
            val httpRequest =
                HttpRequest()
                    .apply {
                        uri("https://stats.example/stats")

                        headers["Content-Encoding"] = "gzip"
                        headers["Pelririx-Stats-Version"] = sdkVersion
                    }.body(statsPayload)
            val httpCallback = StatsHttpCallback(context, statsPayload)
            httpRequest.enqueue(httpCallback)
        } catch (e: Exception) {
            // Set isSendingEvents to false if an exception is raised before the end of the request
            StatsRequestState.isSendingEvents = false
            // Exceptions are logged here and not rethrown, so callers of run never see them.
            loge(e) { StatsRequestExceptionMessage(e)() }
        }
    }
}
