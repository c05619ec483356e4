package net.lorleza.qnotify

import org.json.JSONObject

/**
 * Una voce della cronologia: i campi della notifica (title/message/channel)
 * insieme ai suoi metadati (ack, lettura, cifratura/blob) e ai flag di coda.
 * Serializzabile con [aJSON] e ricostruibile con [Companion.daJSON].
 */
data class Voce(
    val msgId: String,
    val time: Long,
    var title: String,
    var message: String,
    var channel: String,
    var priority: Int,
    val ackId: String,            // "" se nessun ack
    val ackStyle: String,         // "2" = conferma a due tasti
    var ackedAt: Long? = null,    // null finché non evasa
    var ackedBy: String? = null,
    var readAt: Long? = null,
    var readBy: String? = null,
    var cifratura: String? = null,
    var blob: String? = null,
    // Flag di coda, false se assenti nel JSON
    var takeInCoda: Boolean = false,
    var readInCoda: Boolean = false
) {
    /** Da gestire = ha un comando di ack e non è ancora evasa. */
    val daGestire: Boolean
        get() = ackId.isNotEmpty() && ackedAt == null

    /** Ack a due tasti. */
    val dueTasti: Boolean
        get() = ackStyle == "2"

    /** Sonda/monitoraggio: ackId "SONDA-*". */
    val sonda: Boolean
        get() = ackId.startsWith("SONDA-")

    fun aJSON(): JSONObject = JSONObject().apply {
        put("msgId", msgId)
        put("time", time)
        put("title", title)
        put("message", message)
        put("channel", channel)
        put("priority", priority)
        // Written even when empty, because "" means no ack for daGestire.
        put("ackId", ackId)
        put("ackStyle", ackStyle)
        // Null fields are left out rather than written, so daJSON's has() check turns them back
        // into null and the distinction survives a round trip.
        ackedAt?.let { put("ackedAt", it) }
        ackedBy?.let { put("ackedBy", it) }
        readAt?.let { put("readAt", it) }
        readBy?.let { put("readBy", it) }
        cifratura?.let { put("cifratura", it) }
        blob?.let { put("blob", it) }
        put("takeInCoda", takeInCoda)
        put("readInCoda", readInCoda)
    }

    companion object {
        /**
         * Only msgId is required: getString throws JSONException when it is missing, while every
         * other field falls back to a default. An optional field that is present but of the wrong
         * type also throws, since getLong and getString are used once has() is true.
         */
        fun daJSON(o: JSONObject) = Voce(
            msgId = o.getString("msgId"),
            time = o.optLong("time", 0L),
            title = o.optString("title", ""),
            message = o.optString("message", ""),
            channel = o.optString("channel", ""),
            priority = o.optInt("priority", 0),
            ackId = o.optString("ackId", ""),
            ackStyle = o.optString("ackStyle", ""),
            ackedAt = if (o.has("ackedAt")) o.getLong("ackedAt") else null,
            ackedBy = if (o.has("ackedBy")) o.getString("ackedBy") else null,
            readAt = if (o.has("readAt")) o.getLong("readAt") else null,
            readBy = if (o.has("readBy")) o.getString("readBy") else null,
            cifratura = if (o.has("cifratura")) o.getString("cifratura") else null,
            blob = if (o.has("blob")) o.getString("blob") else null,
            takeInCoda = o.optBoolean("takeInCoda", false),
            readInCoda = o.optBoolean("readInCoda", false)
        )
    }
}
