package app.stats.tasks

import android.os.Bundle
import xe.s_2

/**
 * Lazy log text for a firebase event, including the bundle contents.
 */
class EarlyFirebaseEventLogMessage(private val eventName: s_2, private val bundle: Bundle) : () -> String {
    override fun invoke(): String {
        return "firebase event (early): ${eventName.c()} with bundle: $bundle"
    }
}
