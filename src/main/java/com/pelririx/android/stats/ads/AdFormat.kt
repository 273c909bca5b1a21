package com.pelririx.android.stats.ads

/**
 * Kind of ad an impression was shown in; reported by name.
 */
enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    UNKNOWN
}
