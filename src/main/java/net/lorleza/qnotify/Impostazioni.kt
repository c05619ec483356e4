/*
 * Wraps the private "qnotify" SharedPreferences file as typed properties: text values that read
 * back as "" when absent, a few nullable values, the last sync time, the backlog version, quiet
 * hours packed into one string and a key ring kept as a JSON object of Base64 keys. Every setter
 * writes through with apply(), so a read in the same process right after a write already sees the
 * new value. For quiet hours, "22,7,3" reads back as OreDiQuiete(22, 7, 3), while an empty entry
 * splits into one part and reads as null.
 */
package net.lorleza.qnotify

import android.content.Context
import java.util.Base64
import org.json.JSONObject

/** Le impostazioni dell'app, nel file di preferenze "qnotify" (lo stesso di [Aggiornamento]). */
class Impostazioni(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("qnotify", Context.MODE_PRIVATE)

    /**
     * An absent key and a stored null both read as "", so callers test for emptiness rather than
     * null.
     */
    private fun testo(chiave: String) = prefs.getString(chiave, "") ?: ""
    /**
     * Passing null to putString removes the key, which is how the nullable properties below are
     * cleared.
     */
    private fun metti(chiave: String, valore: String?) = prefs.edit().putString(chiave, valore).apply()

    var baseURL: String get() = testo("baseURL"); set(v) = metti("baseURL", v)
    var token: String get() = testo("token"); set(v) = metti("token", v)
    var credId: String get() = testo("credId"); set(v) = metti("credId", v)
    var kid: String get() = testo("kid"); set(v) = metti("kid", v)
    var endpoint: String get() = testo("endpoint"); set(v) = metti("endpoint", v)
    var ultimaRegistrazione: String get() = testo("ultimaRegistrazione"); set(v) = metti("ultimaRegistrazione", v)
    var ultimoErrore: String? get() = prefs.getString("ultimoErrore", null); set(v) = metti("ultimoErrore", v)
    var etagBacklog: String? get() = prefs.getString("etagBacklog", null); set(v) = metti("etagBacklog", v)

    /**
     * Reads 0 until the first write, which the screen treats as never synchronized.
     */
    var ultimaSincronizzazione: Long
        get() = prefs.getLong("ultimaSincronizzazione", 0)
        set(v) = prefs.edit().putLong("ultimaSincronizzazione", v).apply()

    /** Versione dell'ultimo backlog scaricato; null finché non ne è arrivato uno. */
    var versioneNota: Long?
        get() = if (prefs.contains("versioneNota")) prefs.getLong("versioneNota", 0) else null
        set(v) = if (v == null) prefs.edit().remove("versioneNota").apply() else prefs.edit().putLong("versioneNota", v).apply()

    /** Ore di quiete, salvate come "daOra,aOra,prioritaMinima"; null = nessuna. */
    var oreDiQuiete: OreDiQuiete?
        get() = testo("quiete").split(",").takeIf { it.size == 3 }
            ?.let { OreDiQuiete(it[0].toInt(), it[1].toInt(), it[2].toInt()) }
        set(v) = metti("quiete", v?.let { "${it.daOra},${it.aOra},${it.prioritaMinima}" })

    /** Portachiavi dell'organizzazione: kid (come lo dà [Cifratura.normalizzaKid]) → chiave. */
    fun chiaviTenant(): Map<String, ByteArray> {
        // Each JSON key is a kid and each value is Base64; the keys are decoded again on every
        // call.
        val o = portachiavi()
        return o.keys().asSequence().associateWith { Base64.getDecoder().decode(o.getString(it)) }
    }

    fun aggiungiChiave(kid: String, chiave: ByteArray) {
        // Reads the whole ring, sets the entry under the normalized kid and writes the whole JSON
        // back, so adding a kid twice keeps only the latest key.
        metti("chiavi", portachiavi().put(Cifratura.normalizzaKid(kid), Base64.getEncoder().encodeToString(chiave)).toString())
    }

    /**
     * With no "chiavi" entry yet, the ring starts as an empty object.
     */
    private fun portachiavi() = JSONObject(prefs.getString("chiavi", null) ?: "{}")
}
