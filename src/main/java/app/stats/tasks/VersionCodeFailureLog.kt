/*
 * Gives the package lookup exception's message, or a fixed fallback text when it is null.
 */
package app.stats.tasks

import android.content.pm.PackageManager

class VersionCodeFailureLog(private val e: PackageManager.NameNotFoundException) {
    operator fun invoke() = e.message ?: "getVersionCode: PackageManager.NameNotFoundException"
}
