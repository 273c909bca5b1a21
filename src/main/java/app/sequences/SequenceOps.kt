package app.sequences

/** Returns an Iterable that iterates over this sequence. */
fun <T> Sequence<T>.asIterable(): Iterable<T> {
    return object : Iterable<T> {
        override fun iterator(): Iterator<T> {
            // Delegates on every call, so a single-use source still throws on a second loop.
            return this@asIterable.iterator()
        }
    }
}

/**
 * Returns a sequence of the results of applying [transform] to each element.
 */
fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R> {
    // Lazy: transform runs only as elements are pulled.
    return TransformingSequence(this, transform)
}

/**Returns a List containing all elements */
fun <T> Sequence<T>.toList(): List<T> {
    val iterator = iterator()
    // Empty and single-element results use immutable lists; only two or more elements allocate an
    // ArrayList.
    if (!iterator.hasNext()) return emptyList()
    val first = iterator.next()
    if (!iterator.hasNext()) return listOf(first)
    val list = ArrayList<T>()
    list.add(first)
    while (iterator.hasNext()) list.add(iterator.next())
    return list
}
