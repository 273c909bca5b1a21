package network

import org.json.JSONObject

object JsonUtils {
    /**
     * The object's top-level entries, in its order; nested objects and arrays stay JSON.
     */
    fun toMap(json: JSONObject): MutableMap<String, Any> {
        val map = LinkedHashMap<String, Any>()
        json.keys().forEach { map[it] = json.get(it) }
        return map
    }
}
