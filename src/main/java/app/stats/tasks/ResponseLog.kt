/*
 * Acts as a function object that builds a log message showing the given list.
 */
package app.stats.tasks

class ResponseLog(private val json: List<Any>) : () -> String {
    override fun invoke() = "onResponse: $json"
}
