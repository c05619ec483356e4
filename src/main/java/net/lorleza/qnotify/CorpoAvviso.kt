package net.lorleza.qnotify

import org.json.JSONObject

/**
 * Corpo decifrato di un payload cifrato: `{title, message, channel, priority}`.
 */
data class CorpoAvviso(
    val title: String = "",
    val message: String = "",
    val channel: String = "",
    val priority: Int = 0
) {
    companion object {
        /** Decodifica il JSON in chiaro estratto dal cifrato. */
        fun daJSON(testo: String): CorpoAvviso {
            // Text that is not a JSON object throws here. Absent fields fall back to empty strings
            // and priority 0.
            val json = JSONObject(testo)
            return CorpoAvviso(
                title = json.optString("title", ""),
                message = json.optString("message", ""),
                channel = json.optString("channel", ""),
                priority = json.optInt("priority", 0)
            )
        }
    }
}
