package net.lorleza.qnotify

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Archivio locale degli avvisi, con le spunte di presa in carico/lettura.
 *
 * File JSON con scrittura atomica (tmp + rinomina).
 */
class Archivio(context: Context) {

    private val file = File(context.applicationContext.filesDir, "archivio.json")
    private val imp = Impostazioni(context)

    /**
     * The lock belongs to this instance only. Two Archivio objects on the same file do not exclude
     * each other.
     */
    @Synchronized
    fun voci(): List<Voce> {
        // A missing or unreadable file reads as empty, and the next write replaces it.
        if (!file.exists()) return emptyList()
        return try {
            val a = JSONArray(file.readText())
            (0 until a.length()).map { Voce.daJSON(a.getJSONObject(it)) }
        } catch (_: Exception) { emptyList() }
    }

    @Synchronized
    private fun scrivi(voci: List<Voce>) {
        val a = JSONArray()
        voci.forEach { a.put(it.aJSON()) }
        val tmp = File(file.path + ".tmp")
        tmp.writeText(a.toString())
        tmp.renameTo(file)                // atomico: la pagina non legge mai metà file
    }

    /**
     * Fonde il backlog nell'archivio locale e ne estrae le voci
     * NUOVE (mai viste prima). Conserva al massimo gli ultimi 500 entro 30 giorni.
     */
    @Synchronized
    fun fondi(backlog: JSONArray): List<Voce> {
        val chiavi = imp.chiaviTenant()
        // Entries are keyed by msgId. With a duplicate msgId in the backlog, the first counts as
        // new and later ones merge into it.
        val esistenti = voci().associateBy { it.msgId }.toMutableMap()
        val nuove = mutableListOf<Voce>()
        for (i in 0 until backlog.length()) {
            val o = backlog.getJSONObject(i)
            val voce = Voce.daJSON(o)
            // Busta cifrata: va aperta con le chiavi di questa postazione.
            if (o.optString("bodyEncryption", "none") != "none" && o.has("blob")) {
                voce.blob = o.getString("blob")
                // Clearing the state lets applicaCifratura decide it from the blob alone.
                voce.cifratura = null
                applicaCifratura(voce, chiavi)
            }
            val locale = esistenti[voce.msgId]
            if (locale == null) {
                nuove.add(voce); esistenti[voce.msgId] = voce
            } else {
                // Le spunte vengono dal server; una conferma spegne la coda locale.
                locale.ackedAt = voce.ackedAt; locale.ackedBy = voce.ackedBy
                locale.readAt = voce.readAt; locale.readBy = voce.readBy
                if (voce.ackedAt != null) locale.takeInCoda = false
                if (voce.readAt != null) locale.readInCoda = false
                // A retry happens only while the key is missing and the blob is still kept.
                if (locale.cifratura == Cifratura.ESITO_CHIAVE_MANCANTE && locale.blob != null) {
                    applicaCifratura(locale, chiavi)      // arrivata la chiave: apri la busta
                } else if (voce.cifratura == null && voce.blob == null) {
                    locale.title = voce.title; locale.message = voce.message
                    locale.channel = voce.channel; locale.priority = voce.priority
                }
            }
        }
        // Times are in seconds, and 30 days is 2,592,000 s. Old entries are dropped first, then
        // only the newest 500 are kept. Entries returned in nuove may be among those dropped.
        val confine = System.currentTimeMillis() / 1000 - 30 * 24 * 3600
        val tenute = esistenti.values.filter { it.time >= confine }
            .sortedByDescending { it.time }.take(500)
        scrivi(tenute)
        return nuove
    }

    /**
     * Apre il v1 in place; se manca la chiave mette i segnaposto e marca
     * chiaveMancante (il blob resta: si riprova a ogni fusione).
     * NonVerificabile/Malformato: niente blocco, segnaposto onesto, voce in lista.
     */
    private fun applicaCifratura(v: Voce, chiavi: Map<String, ByteArray>) {
        val blob = v.blob ?: return
        when (val esito = Cifratura.apri(blob, chiavi)) {
            is EsitoDecifratura.Chiaro -> {
                v.title = esito.corpo.title; v.message = esito.corpo.message
                v.channel = esito.corpo.channel; v.priority = esito.corpo.priority
                v.cifratura = Cifratura.ESITO_CHIARO
                v.blob = null // già aperto: niente doppia apertura a ogni fusione
            }
            is EsitoDecifratura.ChiaveMancante -> {
                // The blob stays, so a later merge can open it once the key arrives.
                v.title = "qNotify"
                v.message = "Avviso cifrato (chiave ${esito.kid} non su questo apparecchio). Arruolare."
                v.cifratura = Cifratura.ESITO_CHIAVE_MANCANTE
            }
            EsitoDecifratura.NonVerificabile -> {
                v.title = "qNotify — avviso non verificato"
                v.message = "La firma non corrisponde alla chiave dell'organizzazione. Il testo non viene mostrato."
                v.cifratura = Cifratura.ESITO_NON_VERIFICABILE; v.blob = null
            }
            EsitoDecifratura.Malformato -> {
                v.title = "qNotify — avviso illeggibile"
                v.message = "Formato che questa versione non sa leggere."
                v.cifratura = Cifratura.ESITO_NON_VERIFICABILE; v.blob = null
            }
        }
    }

    /** Marca/spegne il riquadro "in aggiornamento…" di una voce. */
    @Synchronized
    fun segnaInCoda(ackId: String, scelta: Scelta, inCoda: Boolean) {
        val v = voci()
        val voce = v.firstOrNull { it.ackId == ackId } ?: return
        // Any choice other than GESTITA sets the read flag.
        if (scelta == Scelta.GESTITA) voce.takeInCoda = inCoda else voce.readInCoda = inCoda
        scrivi(v)
    }

    /** Segna la voce come confermata localmente, tenendo l'orario già presente. */
    @Synchronized
    fun segnaConfermata(ackId: String, scelta: Scelta) {
        val v = voci()
        val ora = System.currentTimeMillis() / 1000
        val voce = v.firstOrNull { it.ackId == ackId } ?: return
        if (scelta == Scelta.GESTITA) {
            // A time already set by the server is kept, and the local clock is used only when none
            // exists.
            voce.ackedAt = voce.ackedAt ?: ora
            voce.takeInCoda = false              // consegnata: si spegne il riquadro in coda
        } else { voce.readAt = voce.readAt ?: ora; voce.readInCoda = false }
        scrivi(v)
    }

    @Synchronized fun svuota() { file.delete(); imp.etagBacklog = null }
}
