/*
 * Runs one sync round against the gateway and schedules it through WorkManager, either at once or
 * every 15 minutes. sincronizza first delivers queued replies, then fetches the backlog and merges
 * it into Archivio. It then confirms or notifies each new message and records the outcome in
 * Impostazioni.
 */
package net.lorleza.qnotify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Sincronizzazione {
    fun sincronizza(context: Context, mostraNuove: Boolean = true): Esito {
        val impostazioni = Impostazioni(context)
        // Without a base URL or token the gateway is not contacted, Irraggiungibile is returned,
        // and ultimoErrore is left unchanged.
        if (impostazioni.baseURL.isEmpty() || impostazioni.token.isEmpty()) {
            return Esito.Irraggiungibile("gateway non configurato")
        }

        val outbox = Outbox(context)
        // Prima di tutto le risposte rimaste indietro.
        outbox.drena()

        val client = GatewayClient(impostazioni)
        // Whenever an endpoint is set, it is registered again on every round.
        if (impostazioni.endpoint.isNotEmpty()) {
            client.registra(impostazioni.endpoint)
        }
        val (esito, messaggi) = client.backlog()
        when {
            esito is Esito.Ok -> {
                val archivio = Archivio(context)
                // Only the messages returned by fondi are handled; a probe is answered through the
                // outbox, so a failed delivery gets queued like any other reply.
                val nuovi = archivio.fondi(messaggi!!)
                nuovi.forEach { m ->
                    if (m.sonda) {
                        // Una verifica del circuito, non un messaggio vero:
                        // la confermiamo senza mostrare notifiche.
                        outbox.invia(m.ackId, Scelta.LETTA)
                    } else if (mostraNuove) {
                        Notifiche.mostra(context, m)
                    }
                }
                impostazioni.ultimaSincronizzazione = System.currentTimeMillis()
                impostazioni.ultimoErrore = null
            }
            // Ok and NonCambiato both count as success, refreshing the timestamp and clearing the
            // last error; any other outcome only stores its description.
            esito == Esito.NonCambiato -> {
                impostazioni.ultimaSincronizzazione = System.currentTimeMillis()
                impostazioni.ultimoErrore = null
            }
            else -> impostazioni.ultimoErrore = esito.descrizione
        }
        return esito
    }

    /** Una sincronizzazione subito, in background. */
    fun pianificaAdesso(context: Context) {
        // Expedited when quota allows, otherwise run as ordinary work; KEEP under sync-adesso
        // ignores the request while an earlier one is still pending.
        val richiesta = OneTimeWorkRequestBuilder<SincronizzazioneWorker>()
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync-adesso", ExistingWorkPolicy.KEEP, richiesta)
    }

    /** Periodica a 15 minuti. */
    fun pianificaPeriodica(context: Context) {
        val richiesta = PeriodicWorkRequestBuilder<SincronizzazioneWorker>(15, TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // KEEP leaves an existing schedule as it is, so calling this at every process start does
        // not reset the 15-minute period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "sync-periodica",
            ExistingPeriodicWorkPolicy.KEEP,
            richiesta
        )
    }
}
