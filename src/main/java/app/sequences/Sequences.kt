/*
 * Adapts an iterator into a sequence that allows only one iteration.
 */
package app.sequences

fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence { this }.constrainOnce()


fun <T> Sequence<T>.constrainOnce(): Sequence<T> {
    return if (this !is SingleUseSequence<T>) SingleUseSequence(this) else this
}
