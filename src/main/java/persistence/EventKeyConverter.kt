package persistence

import com.pelririx.android.stats.events.InternalEventKey

/**
 * Reads back the key that EventInsertAdapter stores by its name.
 */
class EventKeyConverter {
    fun toEventKey(name: String): InternalEventKey = InternalEventKey.valueOf(name)
}
