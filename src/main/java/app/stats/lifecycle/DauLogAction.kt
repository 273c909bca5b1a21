/*
 * Debug-logs the fixed no-context DAU message each time it is invoked.
 */
package app.stats.lifecycle

import com.pelririx.android.stats.logging.logd

class DauLogAction : () -> Unit {
    override fun invoke() {
        logd { NoContextMessage() }
    }

    companion object {
        const val zero = 0
    }
}
