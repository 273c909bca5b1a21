package payload

import org.json.JSONObject

/**
 * JSON payload of the stats, config and purchase requests; builders fill it with put().
 */
class StatsPayload : JSONObject()
