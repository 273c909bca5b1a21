package network

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPOutputStream

/**
 * Posts a JSON body and reports the answer to a callback on a background thread. With
 * "Content-Encoding: gzip" among the headers the body is sent gzipped. The system property
 * pelririx.stats.server (such as http://127.0.0.1:8080) takes the place of the scheme, host and
 * port of the uri, keeping its path.
 */
class HttpRequest {
    private var uri = ""
    private var body = JSONObject()
    val headers = mutableMapOf("Content-Type" to "application/json")

    fun uri(uri: String) = apply { this.uri = uri }

    fun body(body: JSONObject) = apply { this.body = body }

    fun enqueue(callback: HttpCallback) {
        CoroutineScope(Dispatchers.IO).launch {
            val response = try {
                val server = System.getProperty(SERVER_PROPERTY)
                val url = if (server.isNullOrBlank()) URL(uri) else URL(server.trimEnd('/') + URL(uri).path)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                headers.forEach(connection::setRequestProperty)
                val bytes = body.toString().toByteArray()
                connection.outputStream.use { out ->
                    if (headers["Content-Encoding"] == "gzip") GZIPOutputStream(out).use { it.write(bytes) }
                    else out.write(bytes)
                }
                val code = connection.responseCode
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                HttpResponse(code, connection.responseMessage, stream?.use { it.readBytes() })
            } catch (e: IOException) {
                callback.onFailure(e)
                return@launch
            }
            callback.onResponse(response)
        }
    }

    companion object {
        const val SERVER_PROPERTY = "pelririx.stats.server"
    }
}
