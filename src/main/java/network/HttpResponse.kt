package network

/**
 * Status and body of an answered HttpRequest.
 */
class HttpResponse(val code: Int, val message: String?, val body: ByteArray?)
