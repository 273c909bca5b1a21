/*
 * Builds lazy iterators and sequences from a suspending block that yields values.
 */
package app.sequences

import kotlin.coroutines.intrinsics.createCoroutineUnintercepted

internal class SequenceBuilder {

    companion object {

        fun <T> iterator(block: suspend SequenceScope<T>.() -> Unit): Iterator<T> {
            val iterator = SequenceBuilderIterator<T>()
            // The iterator serves as both the block's scope and its completion, and the coroutine
            // is created unstarted and handed over as the first step.
            iterator.setNextStep(block.createCoroutineUnintercepted(iterator, iterator))
            return iterator
        }

        fun <T> sequence(block: suspend SequenceScope<T>.() -> Unit): Sequence<T> = object : Sequence<T> {
            override fun iterator(): Iterator<T> = iterator(block)
        }

    }

}
