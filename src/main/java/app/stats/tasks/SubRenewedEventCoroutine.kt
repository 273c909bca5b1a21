/*
 * Returns a suspend block that sends the SubRenewed Firebase event, then the given key's event
 * when it is not null.
 */
package app.stats.tasks

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.firebase.FirebaseKey
import kotlinx.coroutines.CoroutineScope

fun subRenewedEventCoroutine(firebaseKey: FirebaseKey?): suspend CoroutineScope.() -> Unit = {
    PelririxStats.sendFirebaseEvent(FirebaseKey.SubRenewed.key)
    firebaseKey?.let {
        PelririxStats.sendFirebaseEvent(it.key)
    }
}
