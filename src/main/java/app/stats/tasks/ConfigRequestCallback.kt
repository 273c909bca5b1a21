/*
 * Acts as a function object that passes each config string it receives, with the guid given at
 * construction, to sendConfigRequest.
 */
package app.stats.tasks

import android.content.Context

import com.pelririx.android.stats.StatsUtils

class ConfigRequestCallback(private val context: Context, private val cfgGuid: String) : (String) -> Unit {
    override fun invoke(cfg: String) {
        StatsUtils.sendConfigRequest(context, cfgGuid, cfg)
    }
}
