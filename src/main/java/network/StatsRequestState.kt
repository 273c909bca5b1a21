package network

/**
 * In-flight flags of the two requests; each request is sent only while its flag is clear.
 */
object StatsRequestState {
    @Volatile
    var isFetchingConfig = false

    @Volatile
    var isSendingEvents = false

    fun clear() {
        isFetchingConfig = false
        isSendingEvents = false
    }
}
