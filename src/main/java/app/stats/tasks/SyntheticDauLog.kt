/*
 * Builds a log message stating how many synthetic DAUs are being added.
 */
package app.stats.tasks

class SyntheticDauLog(private val syntheticCount: Int) {
    operator fun invoke() = "adding $syntheticCount synthetic DAUs"
}
