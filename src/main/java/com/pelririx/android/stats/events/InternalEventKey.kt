/*
 * Lists the internal event keys together with their printable names. The companion is given a map
 * from each printable name to its key.
 */
package com.pelririx.android.stats.events

import app.stats.lifecycle.ValueMapper

/**
 * Printable names must stay unique, because associateBy keeps only the last key for a repeated
 * name.
 */
enum class InternalEventKey(val printableName: String) {
    AD_VIEWED("ad_viewed"),
    PURCHASE_UPDATE("purchases_updated_listener_event"),
    PURCHASE_CURRENT("purchase_current"),
    PURCHASE_HISTORY("purchase_history"),
    PRODUCTS("product_details_response_listener_response_event"),
    CUSTOM_REVENUE("custom_revenue"),
    DAU("dau"),
    AD_CLICKED("ad_clicked"),
    AD_IMPRESSION("av_ad_impression"),
    AD_IMPRESSION_ERROR("av_ad_impression_error"),
    AD_PURCHASE("av_in_app_purchase"),
    AD_PURCHASE_ERROR("av_in_app_purchase_error"),
    AD_SUBSCRIPTION("av_in_app_subscription"),
    AD_SUBSCRIPTION_ERROR("av_in_app_subscription_error"),
    ;

    // Looks keys up by their printable name
    companion object : ValueMapper<String, InternalEventKey>(values().associateBy { it.printableName })
}
