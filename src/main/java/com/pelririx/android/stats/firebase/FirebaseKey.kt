/*
 * Names the Firebase events the SDK can report, each with the key string it is reported under. The
 * retention events also carry the day since install they belong to. The companion picks out the
 * retention events as those whose day is above zero.
 */
package com.pelririx.android.stats.firebase

/**
 * Firebase events the SDK reports. Retention events carry the day since install they are due on;
 * every other key has triggeredOnDay 0.
 */
enum class FirebaseKey(val key: String, val triggeredOnDay: Int = 0) {
    /**
     * These entries set only key and keep the default triggeredOnDay of 0, so none of them counts
     * as a retention event.
     */
    AdViewed("ad_viewed"),
    AdViewed21("ad_viewed_21"),
    AdViewed50("ad_viewed_50"),
    AdViewed200("ad_viewed_200"),
    AdClicked("ad_clicked"),
    AdClicked5("ad_clicked_5"),
    AdClicked10("ad_clicked_10"),
    AdClicked25("ad_clicked_25"),
    AdClicked50("ad_clicked_50"),
    CustomRevenueOccurred("custom_revenue"),
    CustomRevenueOccurred5("custom_revenue_5"),
    CustomRevenueOccurred10("custom_revenue_10"),
    CustomRevenueOccurred20("custom_revenue_20"),
    CustomRevenueOccurred50("custom_revenue_50"),
    AdImpression("ad_impression"),
    AdImpression2("ad_impression_2"),
    AdImpression3("ad_impression_3"),
    AdImpression4("ad_impression_4"),
    AdImpression5("ad_impression_5"),
    InAppPurchase("in_app_purchase"),
    InAppSubscription("in_app_subscription"),
    IapCancelled("in_app_purchase_cancelled"),
    SubCancelled("subscription_cancelled"),
    SubRenewed("subscription_renewed"),
    SubRenewed5("subscription_renewed_5"),
    SubRenewed10("subscription_renewed_10"),
    SubRenewed20("subscription_renewed_20"),
    /**
     * The second argument sets triggeredOnDay, and these five are the only entries whose value is
     * above 0.
     */
    RetentionDay1("retention_day_1", 1),
    RetentionDay3("retention_day_3", 3),
    RetentionDay7("retention_day_7", 7),
    RetentionDay14("retention_day_14", 14),
    RetentionDay30("retention_day_30", 30);

    /**
     * entries keeps declaration order, so the filter yields days 1, 3, 7, 14 and 30 in turn, and a
     * new list is built on every read.
     */
    companion object {
        /**
         * The retention events, in the order of their day.
         */
        val allAvStatsRetentionEvents: List<FirebaseKey>
            get() = entries.filter { it.triggeredOnDay > 0 }
    }
}
