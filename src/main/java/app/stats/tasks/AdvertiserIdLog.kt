/*
 * Builds a message with the saved advertiser id; null prints as "null".
 */
package app.stats.tasks

internal class AdvertiserIdLog(private val advertiserId: String?) : () -> String {
    override fun invoke() = "requestAdvertiserId: saved advid is $advertiserId"
}
