package network

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import org.json.JSONArray
import org.json.JSONObject
import payload.StatsPayload

/**
 * Fills the stats request body: the app, the device's cgid and the events under stats.events.
 */
class RequestBuilder(private val context: Context, private val eventList: List<Any>) : (StatsPayload) -> Unit {
    override fun invoke(payload: StatsPayload) {
        payload.put(
            "stats",
            JSONObject()
                .put("app-id", StatsUtils.getApplicationId(context))
                .put("cgid", StatsUtils.prefs(context).getCgId())
                .put("events", JSONArray(eventList))
        )
    }
}
