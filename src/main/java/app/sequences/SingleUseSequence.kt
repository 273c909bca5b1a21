package app.sequences

import java.util.concurrent.atomic.AtomicReference

/**
 * Wraps a sequence so that it can be iterated only once.
 */
class SingleUseSequence<T>(sequence: Sequence<T>) : Sequence<T> {

    private val consumed = AtomicReference(sequence)

    override fun iterator(): Iterator<T> {
        // The atomic swap hands the sequence to one caller only, on any thread; later calls throw.
        return consumed.getAndSet(null)?.iterator()
            ?: throw IllegalStateException("This sequence can be consumed only once.")
    }

}
