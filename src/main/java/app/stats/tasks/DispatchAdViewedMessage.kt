/*
 * Builds log text from an AdUnitException, falling back to fixed text when its message is null.
 */
package app.stats.tasks

import com.pelririx.android.stats.exceptions.AdUnitException

class DispatchAdViewedMessage(val exception: AdUnitException) : () -> String {
    override fun invoke(): String = exception.message ?: "dispatchAdViewedEvent: AdUnitException"
}
