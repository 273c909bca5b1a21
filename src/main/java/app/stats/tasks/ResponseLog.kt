package app.stats.tasks

class ResponseLog(private val json: ArrayList<Any>) {
    /**
     * Logs the list's string form, so every element appears.
     */
    operator fun invoke() = "onResponse: $json"
}
