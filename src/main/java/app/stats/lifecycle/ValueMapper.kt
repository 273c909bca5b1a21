package app.stats.lifecycle

/**
 * Looks up values by key in a fixed map
 */
abstract class ValueMapper<K, V>(private val valueMap: Map<K, V>) {
    /**
     * @param key key to look up
     * @return the mapped value for the key, or null if there is none
     */
    fun fromString(key: K?): V? {
        // Keys compare by equals; an absent key, or an unmapped null, gives null.
        return valueMap[key]
    }
}
