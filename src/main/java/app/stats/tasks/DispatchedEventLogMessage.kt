/*
 * Builds a log message from the printable name of a dispatched event.
 */
package app.stats.tasks

import com.pelririx.android.stats.events.Event

class DispatchedEventLogMessage(private val event: Event) : () -> String {
    override fun invoke(): String {
        return "dispatchedInternalEvent: ${event.name.printableName}"
    }
}
