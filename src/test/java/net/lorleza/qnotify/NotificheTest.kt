/*
 * Robolectric tests of start-up and of the notifications a sync builds. The network tests queue
 * responses on a MockWebServer, call Sincronizzazione.sincronizza directly, then inspect the
 * shadow NotificationManager, the archive and the recorded requests. Responses are handed out in
 * the order they were enqueued, so that order must follow the order of the app's calls.
 */
package net.lorleza.qnotify

import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import java.util.Calendar
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(QNotifyRunner::class)
class NotificheTest {
    private val server = MockWebServer()
    private val nm get() = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After fun chiudi() = server.shutdown()

    @Test fun avvioCreaCanaliESincronizzazionePeriodica() {
        assertTrue(nm.notificationChannels.isNotEmpty())
        val lavori = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("sync-periodica").get()
        assertEquals(1, lavori.size)
    }

    @Test fun presaInCaricoDallaNotificaRispondeETogliLaNotifica() {
        arruolata(server)
        server.enqueue(backlog(avviso("m1", ackId = "A1", ackStyle = "2")))
        // This empty response is left for the ack that the notification action sends later.
        server.enqueue(MockResponse())
        Sincronizzazione.sincronizza(app())
        // Takes the sync's request, so the takeRequest below gets the ack.
        server.takeRequest()
        val notifica = shadowOf(nm).getNotification("A1", 1)
        assertEquals(listOf("Presa in carico", "Letto"), notifica.actions.map { it.title.toString() })
        notifica.actions[0].actionIntent.send()
        // Polled through finoA, since the notification is expected to go only after the action has
        // been handled.
        finoA { shadowOf(nm).getNotification("A1", 1) == null }
        val risposta = server.takeRequest()
        assertEquals("/api/ack", risposta.path)
        assertEquals("ackId=A1&choice=TAKE", risposta.body.readUtf8())
    }

    @Test fun oreDiQuieteTrattengonoSoloIBassaPriorita() {
        val ora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window runs from the current hour to the next one; % 24 turns 23 + 1 into 0, giving
        // a window from 23 to 0.
        Impostazioni(app()).oreDiQuiete = OreDiQuiete(ora, (ora + 1) % 24, 4)
        arruolata(server)
        server.enqueue(backlog(avviso("basso", priority = 2), avviso("alto", priority = 5)))
        Sincronizzazione.sincronizza(app())
        assertNull(shadowOf(nm).getNotification("basso", 1))
        assertNotNull(shadowOf(nm).getNotification("alto", 1))
        // Both avvisi are still archived, so quiet hours hold back only the notification.
        assertEquals(2, Archivio(app()).voci().size)
    }
}
