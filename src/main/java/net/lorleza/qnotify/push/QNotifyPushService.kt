package net.lorleza.qnotify.push

import android.content.Context

import net.lorleza.qnotify.GatewayClient
import net.lorleza.qnotify.Impostazioni
import net.lorleza.qnotify.Sincronizzazione

import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.UnifiedPush
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/**
 * Ricezione push via UnifiedPush.
 *
 * Il distributore preferito è **ntfy**. Il push è solo un "suggerimento di
 * aggiornare": alla ricezione non si esegue la sincronizzazione completa, ci si
 * limita a pianificarla.
 */
class QNotifyPushService : PushService() {

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val impostazioni = Impostazioni(this)
        // The endpoint is saved before the identity check, so it is kept even when the gateway
        // cannot be told yet.
        impostazioni.endpoint = endpoint.url
        // Se abbiamo già un'identità, registriamo subito il nuovo endpoint presso il gateway.
        if (impostazioni.token.isNotEmpty() && impostazioni.baseURL.isNotEmpty()) {
            // Runs on its own thread so this callback returns without waiting for the gateway.
            Thread { GatewayClient(impostazioni).registra(endpoint.url) }.start()
        }
    }

    override fun onMessage(message: PushMessage, instance: String) {
        val corpo = String(message.content, Charsets.UTF_8)
        // Il push porta al più il numero di versione della nota; se manca o non è leggibile vale -1.
        val versioneNota = runCatching { JSONObject(corpo).optLong("version", -1) }.getOrDefault(-1L)

        // Un push fuori ordine non deve richiamare un aggiornamento più vecchio
        // di quello che abbiamo già scaricato.
        val locale = Impostazioni(this).versioneNota
        // Order check as an example: with local version 7, a push carrying 5 or 7 is dropped and 8
        // schedules a sync. A push without a version, or a first run with no local version, always
        // schedules.
        if (versioneNota >= 0 && locale != null && versioneNota <= locale) return

        Sincronizzazione.pianificaAdesso(this)
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        Impostazioni(this).ultimoErrore = "Registrazione UnifiedPush fallita: $reason"
    }

    override fun onUnregistered(instance: String) {
        // L'endpoint non è più valido: lo svuotiamo.
        val impostazioni = Impostazioni(this)
        impostazioni.endpoint = ""
        impostazioni.ultimaRegistrazione = ""
    }

    companion object {
        /**
         * Single instance; callbacks receive it but do not use it.
         */
        const val ISTANZA = "default"

        /** ntfy è il distributore che useremo; lo consigliamo all'utente. */
        const val DISTRIBUTORE_NTFY = "io.heckel.ntfy"

        /**
         * Sceglie e registra il distributore. Restituisce null in caso di successo,
         * oppure un messaggio utile all'utente se non c'è un distributore presente.
         */
        fun registra(context: Context): String? {
            val disponibili = UnifiedPush.getDistributors(context)
            if (disponibili.isEmpty()) {
                return "Nessun distributore UnifiedPush: installare l'app ntfy e collegarla al server dell'organizzazione."
            }
            // ntfy is preferred; otherwise the first one listed is used.
            val scelto = if (DISTRIBUTORE_NTFY in disponibili) DISTRIBUTORE_NTFY else disponibili.first()
            // The distributor must be saved before register, which targets the saved one.
            UnifiedPush.saveDistributor(context, scelto)
            UnifiedPush.register(context, ISTANZA)
            return null
        }

        /** Distributore attualmente scelto, se c'è, per mostrarlo nelle impostazioni. */
        fun statoDistributore(context: Context): String {
            val attuale = UnifiedPush.getSavedDistributor(context)
            if (attuale != null) return "distributore: $attuale"
            val disponibili = UnifiedPush.getDistributors(context)
            return if (disponibili.isEmpty()) {
                "nessun distributore: installare l'app ntfy"
            } else {
                "disponibili: ${disponibili.joinToString()}"
            }
        }
    }
}
