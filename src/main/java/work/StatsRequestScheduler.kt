/*
 * Each run sends and then reposts itself through a main-looper Handler, so a chain never stops.
 * Every further call to schedule adds a parallel chain.
 */
package work

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.pelririx.android.stats.StatsUtils
import java.util.concurrent.TimeUnit

/**
 * Sends the stored events again every 15 minutes.
 */
object StatsRequestScheduler {
    private val INTERVAL_MS = TimeUnit.MINUTES.toMillis(15)

    fun schedule(context: Context) {
        Handler(Looper.getMainLooper()).postDelayed({
            StatsUtils.sendStatsRequest(context)
            schedule(context)
        }, INTERVAL_MS)
    }
}
