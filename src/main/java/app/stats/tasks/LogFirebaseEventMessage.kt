/*
 * Supplies a lazy log message with an event name and whatever the reference holds when invoked.
 */
package app.stats.tasks

import kotlin.jvm.internal.Ref

class LogFirebaseEventMessage(
    private val eventName: String,
    private val bundle: Ref.ObjectRef<*>
): () -> String {

    override fun invoke(): String = "firebase event: $eventName with bundle: ${bundle.element}"

}
