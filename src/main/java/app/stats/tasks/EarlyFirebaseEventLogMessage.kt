/*
 * Builds a log message for a Firebase event reported early, showing its key and the string form of
 * its bundle.
 */
package app.stats.tasks

import android.os.Bundle
import com.pelririx.android.stats.firebase.FirebaseKey

class EarlyFirebaseEventLogMessage(private val eventName: FirebaseKey, private val bundle: Bundle) : () -> String {
    override fun invoke(): String {
        return "firebase event (early): ${eventName.key} with bundle: $bundle"
    }
}
