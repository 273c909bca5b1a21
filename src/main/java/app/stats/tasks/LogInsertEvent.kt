package app.stats.tasks

import com.pelririx.android.stats.events.Event

/**
 * Lazily built log message for insertEvent.
 */
internal class LogInsertEvent(private val event: Event) : () -> String {

    /**
     * The text relies on Event's toString and is built only when invoked.
     */
    override fun invoke(): String = "insertEvent: $event"

}
