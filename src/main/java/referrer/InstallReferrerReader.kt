package referrer

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.StatsUtils

/**
 * Reads the install referrer once, stores it as install_referer and hands it on. When the store
 * can't give one, nothing is stored and an empty referrer is handed on.
 */
fun readInstallReferrer(client: InstallReferrerClient, context: Context, onReferrer: (String) -> Unit) {
    client.startConnection(object : InstallReferrerStateListener {
        override fun onInstallReferrerSetupFinished(responseCode: Int) {
            val referrer = if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                runCatching { client.installReferrer.installReferrer }.getOrNull().orEmpty()
            } else {
                ""
            }
            client.endConnection()
            if (referrer.isNotBlank()) StatsUtils.prefs(context).put("install_referer", referrer)
            onReferrer(referrer)
        }

        override fun onInstallReferrerServiceDisconnected() = Unit
    })
}
