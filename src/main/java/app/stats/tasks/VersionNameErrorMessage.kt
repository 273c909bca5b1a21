/*
 * Yields the NameNotFoundException's message, or a fixed fallback naming the exception when the
 * message is null.
 */
package app.stats.tasks

import android.content.pm.PackageManager

internal class VersionNameErrorMessage(private val error: PackageManager.NameNotFoundException) : () -> String {
    override fun invoke() = error.message ?: "getVersionName: PackageManager.NameNotFoundException"
}
