/*
 * Posts alert notifications on one of two channels chosen by priority, adds reply buttons that
 * broadcast to AckReceiver, and drops low-priority alerts during quiet hours. creaCanali must have
 * created the channels before mostra posts. Each notification is keyed by a tag plus the fixed ID,
 * and togli uses that pair to remove it by ackId.
 */
package net.lorleza.qnotify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.util.Calendar

/** Canali, notifiche degli avvisi con i tasti di risposta, ore di quiete. */
object Notifiche {

    private const val CANALE_AVVISI = "avvisi"
    private const val CANALE_URGENTI = "urgenti"
    /**
     * Every notification shares this id, so only the tag tells them apart, and posting again with
     * the same tag replaces the earlier notification.
     */
    private const val ID = 1

    private fun gestore(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun creaCanali(context: Context) {
        gestore(context).createNotificationChannel(
            NotificationChannel(CANALE_AVVISI, "Avvisi", NotificationManager.IMPORTANCE_DEFAULT)
        )
        gestore(context).createNotificationChannel(
            NotificationChannel(CANALE_URGENTI, "Avvisi urgenti", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /** Mostra l'avviso, salvo che sia sotto la priorità minima durante le ore di quiete. */
    fun mostra(context: Context, voce: Voce) {
        val quiete = Impostazioni(context).oreDiQuiete
        // An alert is dropped here, not posted silently, only when quiet hours are set, the
        // current hour is inside them, and its priority is below the minimum. For example, with
        // quiet hours 22–7 and a minimum of 3, a priority 2 alert at 23:00 returns here.
        if (quiete != null && inQuiete(quiete) && voce.priority < quiete.prioritaMinima) return
        val notifica = Notification.Builder(context, if (voce.priority >= 4) CANALE_URGENTI else CANALE_AVVISI)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(voce.title)
            .setContentText(voce.message)
            .setStyle(Notification.BigTextStyle().bigText(voce.message))
        if (voce.daGestire) {
            notifica.addAction(tasto(context, voce.ackId, Scelta.GESTITA, "Presa in carico"))
            if (voce.dueTasti) notifica.addAction(tasto(context, voce.ackId, Scelta.LETTA, "Letto"))
        }
        // Alerts without an ackId are tagged by msgId instead, so they still get their own slot.
        gestore(context).notify(voce.ackId.ifEmpty { voce.msgId }, ID, notifica.build())
    }

    fun togli(context: Context, ackId: String) = gestore(context).cancel(ackId, ID)

    /** Da [OreDiQuiete.daOra] ad [OreDiQuiete.aOra], a cavallo della mezzanotte se daOra > aOra. */
    private fun inQuiete(q: OreDiQuiete): Boolean {
        val ora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // With 22 and 7, hour 23 or hour 3 is quiet and hour 12 is not. Equal bounds are never
        // quiet.
        return if (q.daOra <= q.aOra) ora >= q.daOra && ora < q.aOra else ora >= q.daOra || ora < q.aOra
    }

    /** Un broadcast ad [AckReceiver], distinto per avviso e scelta. */
    private fun tasto(context: Context, ackId: String, scelta: Scelta, testo: String): Notification.Action {
        val intent = Intent(context, AckReceiver::class.java)
            .setData(Uri.fromParts("qnotify", ackId, scelta.filo))
            .putExtra("ackId", ackId)
            .putExtra("choice", scelta.filo)
        // The request code is 0 for every button. The data Uri built from ackId and choice keeps
        // each PendingIntent separate, so FLAG_UPDATE_CURRENT doesn't overwrite another button's
        // extras.
        val azione = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Action.Builder(null, testo, azione).build()
    }
}
