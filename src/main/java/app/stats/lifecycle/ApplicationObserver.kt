/*
 * Tries to add any missing DAU events each time the application starts, holding only a weak
 * reference to the application context. If that throws, it logs the exception's message, or a
 * fixed fallback text, and sends a Firebase event marking the caught failure; stop does nothing.
 */
package app.stats.lifecycle

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

internal const val ON_START_NO_CONTEXT_DAU =
    "onStart: no context. Can't send DAU"
internal const val ON_START_NO_CONTEXT_EXCEPTION =
    "ApplicationObserver onStart: exception"

/**
 * Observes the application lifecycle and, on start, adds missing DAU events.
 */
internal class ApplicationObserver(context: Context) : DefaultLifecycleObserver {

    /**
     * A weak reference to the application context; once it has been cleared, onStart skips the DAU
     * check silently.
     */
    private val contextRef = WeakReference<Context>(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        contextRef.get()?.let {
            try {
                StatsUtils.addDausIfMissing(it)
            } catch (e: Exception) {
                loge(e, ExceptionMessage(e))
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_DAU_CAUGHT)
            }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        // Do nothing
    }
}
