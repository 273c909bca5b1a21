/*
 * Maps each element of a wrapped sequence through a function, lazily, as elements are pulled.
 */
package app.sequences

class TransformingSequence<T, R>(private val sequence: Sequence<T>, private val transformer: (T) -> R): Sequence<R> {

    override fun iterator(): Iterator<R> {
        return object: Iterator<R> {

            /**
             * Each iterator() call opens its own source iterator, so separate passes never share a
             * position.
             */
            private val iterator = sequence.iterator()

            override fun hasNext(): Boolean {
                return iterator.hasNext()
            }

            override fun next(): R {
                return transformer(iterator.next())
            }

        }
    }
}
