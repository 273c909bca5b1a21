/*
 * Stores one event through StatsUtils in the caller's coroutine context and sends nothing.
 */
package app.stats.tasks

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event

suspend fun insertEventCoroutine(context: Context, event: Event) {
    StatsUtils.insertEvent(context, event)
}
