package net.lorleza.qnotify

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le risposte non ancora consegnate al gateway.
 *
 * **L'archivio locale viene aggiornato per primo**, prima di tentare la
 * consegna al gateway.
 */
class Outbox(private val context: Context) {

    /**
     * One reply waiting for delivery. tentativi is mutable so drena can count a failed attempt in
     * place before rewriting the file.
     */
    private data class Pendente(
        val ackId: String,
        val scelta: Scelta,
        val creatoIl: Long,
        var tentativi: Int
    )

    private val file = File(context.applicationContext.filesDir, "outbox.json")

    @Synchronized
    private fun leggi(): MutableList<Pendente> {
        return try {
            // A missing file means an empty queue. An entry that can't be read, such as one with an
            // unknown choice string from Scelta.da, is skipped; the others stay. scrivi replaces
            // the file in one step, so it is never left half written.
            if (!file.exists()) return mutableListOf()
            val a = JSONArray(file.readText())
            (0 until a.length()).mapNotNull {
                runCatching {
                    val o = a.getJSONObject(it)
                    Pendente(
                        ackId = o.getString("ackId"),
                        scelta = Scelta.da(o.getString("choice")),
                        creatoIl = o.getLong("creatoIl"),
                        tentativi = o.optInt("tentativi", 0)
                    )
                }.getOrNull()
            }.toMutableList()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    @Synchronized
    private fun scrivi(voci: List<Pendente>) {
        val a = JSONArray()
        voci.forEach {
            a.put(
                JSONObject()
                    .put("ackId", it.ackId)
                    .put("choice", it.scelta.filo)
                    .put("creatoIl", it.creatoIl)
                    .put("tentativi", it.tentativi)
            )
        }
        val nuovo = File(file.path + ".tmp")
        nuovo.writeText(a.toString())
        nuovo.renameTo(file)
    }

    fun quante(): Int = leggi().size

    /**
     * Aggiorna localmente, accoda, prova la consegna.
     */
    fun invia(ackId: String, scelta: Scelta): EsitoAck {
        // 1) aggiornamento locale PRIMA di tutto
        // The file is read and rewritten under one lock for all instances, so drena and togli
        // can't interleave with it.
        synchronized(Outbox::class.java) {
            val voci = leggi()
            // The same ackId with the same choice is never queued twice. The same ackId with the
            // other choice gets its own entry.
            if (voci.none { it.ackId == ackId && it.scelta == scelta }) {
                voci += Pendente(ackId, scelta, System.currentTimeMillis(), 0)
                scrivi(voci)
            }
        }
        Archivio(context).segnaInCoda(ackId, scelta, true)

        // 2) consegna
        val client = GatewayClient(Impostazioni(context))
        // Ok and NonCambiato both count as delivered: the entry leaves the queue and the archive
        // marks it confirmed.
        return when (val esito = client.conferma(ackId, scelta)) {
            is Esito.Ok -> {
                togli(ackId, scelta)
                Archivio(context).segnaConfermata(ackId, scelta)
                EsitoAck.Consegnato
            }
            Esito.NonCambiato -> {
                togli(ackId, scelta)
                Archivio(context).segnaConfermata(ackId, scelta)
                EsitoAck.Consegnato
            }
            is Esito.Rifiutato -> {
                // A 4xx other than 429 is final, so the entry is dropped and no longer marked as
                // queued. 429, 5xx and other codes stay queued for the worker.
                if (esito.codice in 400..499 && esito.codice != 429) {
                    // errore del client: non riprovare
                    togli(ackId, scelta)
                    Archivio(context).segnaInCoda(ackId, scelta, false)
                    EsitoAck.Rifiutato(esito.motivo)
                } else {
                    pianifica()
                    EsitoAck.InCoda
                }
            }
            is Esito.Irraggiungibile -> {
                pianifica()
                EsitoAck.InCoda
            }
        }
    }

    /** Prova a consegnare tutto. Restituisce quante sono rimaste. */
    fun drena(): Int {
        val client = GatewayClient(Impostazioni(context))
        val archivio = Archivio(context)
        val voci = leggi()
        val restano = mutableListOf<Pendente>()

        for (v in voci) {
            when (val esito = client.conferma(v.ackId, v.scelta)) {
                is Esito.Ok, Esito.NonCambiato -> {
                    archivio.segnaConfermata(v.ackId, v.scelta)
                }
                is Esito.Rifiutato -> {
                    // This is the same split as in invia. Only entries put in restano survive the
                    // rewrite at the end.
                    if (esito.codice in 400..499 && esito.codice != 429) {
                        archivio.segnaInCoda(v.ackId, v.scelta, false)
                    } else {
                        v.tentativi++
                        restano += v
                    }
                }
                is Esito.Irraggiungibile -> {
                    v.tentativi++
                    restano += v
                }
            }
        }
        // Replies that invia queued while this ran are not in voci: they stay in the queue too.
        synchronized(Outbox::class.java) {
            restano += leggi().filter { n -> voci.none { it.ackId == n.ackId && it.scelta == n.scelta } }
            scrivi(restano)
        }
        return restano.size
    }

    @Synchronized
    private fun togli(ackId: String, scelta: Scelta) {
        // An entry is removed only when both ackId and choice match.
        synchronized(Outbox::class.java) { scrivi(leggi().filterNot { it.ackId == ackId && it.scelta == scelta }) }
    }

    /**
     * The 30-second exponential backoff applies each time OutboxWorker returns retry. The worker
     * runs only with a network connection.
     */
    fun pianifica() {
        val richiesta = OneTimeWorkRequestBuilder<OutboxWorker>()
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP: se è già in coda non la duplichiamo
        WorkManager.getInstance(context)
            .enqueueUniqueWork("outbox", ExistingWorkPolicy.KEEP, richiesta)
    }
}
