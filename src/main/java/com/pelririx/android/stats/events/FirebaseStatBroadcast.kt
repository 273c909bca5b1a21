package com.pelririx.android.stats.events

/**
 * Firebase events about the SDK's own requests. The first-config names also serve as boolean
 * preference keys, so that those two are reported once ever.
 */
object FirebaseStatBroadcast {
    const val EVENT_FIRST_CONFIG_REQUESTED = "stats_first_config_requested"
    const val EVENT_FIRST_CONFIG_RECEIVED = "stats_first_config_received"
    const val EVENT_HTTP_FAILURE = "stats_http_failure"
    const val EVENT_FAILED_PARSING = "stats_failed_parsing"
    const val EVENT_DAU_CAUGHT = "stats_dau_caught"
}
