/*
 * Supplies a lazy log message from an ad unit exception, with a fixed fallback.
 */
package app.stats.tasks

import com.pelririx.android.stats.exceptions.AdUnitException

internal class LogAdViewedError(private val exception: AdUnitException): () -> String {

    override fun invoke(): String {
        return exception.message ?: "dispatchAdViewedEvent: AdUnitException"
    }

}
