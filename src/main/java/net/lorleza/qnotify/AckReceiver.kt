package net.lorleza.qnotify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Riceve lo stato dell'OPERATORE: "Presa in carico" / "Letto" e lo accoda per l'invio.
 *
 * goAsync: l'invio gira fuori dal thread del broadcast; PendingResult.finish() è
 * chiamata sempre (anche in caso d'errore), altrimenti Android segnala ANR.
 */
class AckReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing ackId or choice returns before goAsync(), so no PendingResult is left open.
        val ackId = intent.getStringExtra("ackId") ?: return
        val scelta = Scelta.da(intent.getStringExtra("choice") ?: return)
        // goAsync() must come before the thread starts, so the broadcast stays alive until
        // finish() runs.
        val risultato = goAsync()
        Thread {
            try {
                Outbox(context).invia(ackId, scelta)
                // Presa in carico: togli la notifica.
                if (scelta == Scelta.GESTITA) Notifiche.togli(context, ackId)
            } finally {
                risultato.finish()
            }
        }.start()
    }
}
