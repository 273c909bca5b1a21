package network

import java.io.IOException

/**
 * Told the answer to an HttpRequest, or the error that kept it from being answered.
 */
interface HttpCallback {
    fun onResponse(response: HttpResponse?)

    fun onFailure(e: IOException?)
}
