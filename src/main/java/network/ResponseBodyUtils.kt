package network

object ResponseBodyUtils {
    /**
     * The body as UTF-8 text; a missing body gives an empty string.
     */
    fun bodyToString(body: ByteArray?): String = body?.toString(Charsets.UTF_8).orEmpty()
}
