/*
 * Always yields the fixed no-context DAU log text.
 */
package app.stats.lifecycle

object NoContextMessage : () -> String {
    override fun invoke() = ON_START_NO_CONTEXT_DAU
}
