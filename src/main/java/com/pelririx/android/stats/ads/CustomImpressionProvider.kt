package com.pelririx.android.stats.ads

/**
 * An impression whose revenue the host has worked out itself; adNetwork is reported as its source.
 */
class CustomImpressionProvider(
    override val value: Double,
    override val currency: String,
    adNetwork: String = ""
) : AdImpressionProvider() {
    override val adPlatform: String = "custom"
    override val adSource: String = adNetwork
    override val adFormat: AdFormat = AdFormat.UNKNOWN
    override val adUnitId: String = ""
    override val precision: String = "publisher_defined"
}
