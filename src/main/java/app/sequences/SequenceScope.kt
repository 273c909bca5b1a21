package app.sequences

/**
 * Contravariant, so a scope accepting Any serves where a scope for String is expected.
 */
abstract class SequenceScope<in T> {
    /**
     * @param [value] next emitted value.
     */
    abstract suspend fun yield(value: T)
}
