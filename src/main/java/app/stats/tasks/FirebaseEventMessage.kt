/*
 * Builds log text naming the given Firebase event.
 */
package app.stats.tasks

class FirebaseEventMessage(val eventName: String) : () -> String {
    override fun invoke(): String = "firebase event: $eventName"
}
