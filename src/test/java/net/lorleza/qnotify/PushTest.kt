/*
 * Robolectric tests of QNotifyPushService. They invoke its UnifiedPush callbacks on a service
 * built by Robolectric.setupService, or call its companion functions. Each test then checks what
 * follows in Impostazioni, in WorkManager's unique work or on the MockWebServer.
 */
package net.lorleza.qnotify

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import net.lorleza.qnotify.push.QNotifyPushService
import net.lorleza.qnotify.push.QNotifyPushService.Companion.DISTRIBUTORE_NTFY
import net.lorleza.qnotify.push.QNotifyPushService.Companion.ISTANZA
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/** Il connettore UnifiedPush chiama il servizio; il distributore ntfy è un'altra app, che qui si finge. */
@RunWith(QNotifyRunner::class)
class PushTest {
    private val server = MockWebServer()
    /**
     * This is a getter, so each use sets up a new service, and the two onMessage calls below reach
     * different instances; nothing held in a service instance carries from one call to the next.
     */
    private val servizio get() = Robolectric.setupService(QNotifyPushService::class.java)

    @After fun chiudi() = server.shutdown()

    @Test fun nuovoEndpointSalvatoERegistratoPressoIlGateway() {
        arruolata(server)
        server.enqueue(MockResponse())
        servizio.onNewEndpoint(PushEndpoint("https://push.test/up1", null), ISTANZA)
        assertEquals("https://push.test/up1", Impostazioni(app()).endpoint)
        // The form body percent-encodes ':' as %3A and '/' as %2F. takeRequest with a timeout
        // returns null if nothing arrives within 5 s, and !! then fails the test instead of
        // waiting forever.
        assertEquals("endpoint=https%3A%2F%2Fpush.test%2Fup1", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
    }

    @Test fun messaggioPianificaLaSincronizzazioneSoloSeLaVersioneENuova() {
        Impostazioni(app()).versioneNota = 7
        val adesso = { WorkManager.getInstance(app()).getWorkInfosForUniqueWork("sync-adesso").get() }
        // Version 7 equals versioneNota, so no "sync-adesso" work is expected; 8 is newer and must
        // yield exactly one.
        servizio.onMessage(PushMessage("""{"version":7}""".toByteArray(), true), ISTANZA)
        assertTrue(adesso().isEmpty())
        servizio.onMessage(PushMessage("""{"version":8}""".toByteArray(), true), ISTANZA)
        assertEquals(1, adesso().size)
    }

    @Test fun registraSenzaDistributoreLoDiceEPreferisceNtfy() {
        assertTrue(QNotifyPushService.registra(app())!!.startsWith("Nessun distributore"))
        val pm = shadowOf(app().packageManager)
        // The other distributor comes first in the loop, so picking ntfy shows a preference rather
        // than install order.
        for (pacchetto in listOf("org.altro.distributore", DISTRIBUTORE_NTFY)) {
            val ricevitore = ActivityInfo().apply {
                packageName = pacchetto; name = "$pacchetto.Ricevitore"; exported = true
                applicationInfo = ApplicationInfo().apply { packageName = pacchetto }
            }
            pm.addOrUpdateReceiver(ricevitore)
            // An exported receiver filtering the REGISTER action is what makes each package count
            // as a distributor here.
            pm.addIntentFilterForReceiver(ComponentName(pacchetto, ricevitore.name), IntentFilter("org.unifiedpush.android.distributor.REGISTER"))
        }
        // Robolectric non ha l'AndroidKeyStore dove il connettore tiene le chiavi WebPush: la
        // registrazione si ferma lì, dopo la scelta del distributore.
        runCatching { QNotifyPushService.registra(app()) }
        assertEquals("distributore: $DISTRIBUTORE_NTFY", QNotifyPushService.statoDistributore(app()))
    }
}
