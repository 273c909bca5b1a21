/*
 * Supplies a lazy log message naming the first element of an event pair.
 */
package app.stats.tasks

internal class LogFirebaseEarlyEvent(private val event: Pair<*, *>): () -> String {


    override fun invoke(): String = "firebase event (early): ${event.first}"

}
