package callback

/**
 * Told the client id, then that the SDK is ready.
 */
interface InitCallback {
    fun onClientId(clientId: String)

    fun onReady()
}
