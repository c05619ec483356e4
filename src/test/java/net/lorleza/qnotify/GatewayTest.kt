/*
 * Runs the gateway client, synchronisation, reply outbox and update check against a local
 * MockWebServer under Robolectric. The tests check the HTTP requests the app sends, along with
 * stored settings, archive entries and posted notifications. Most tests enrol first through
 * arruolata and then queue or dispatch canned responses, so each one depends on the exact order in
 * which the code under test issues its requests.
 */
package net.lorleza.qnotify

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(QNotifyRunner::class)
class GatewayTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which chiudi
     * shuts down.
     */
    private val server = MockWebServer()
    private val chiave = ByteArray(32) { it.toByte() }
    /**
     * This is the hex SHA-256 of chiave. Passing it as fp makes the enrolment fingerprint match
     * the key that the mock returns.
     */
    private val impronta = MessageDigest.getInstance("SHA-256").digest(chiave).joinToString("") { "%02x".format(it) }
    /**
     * A getter, so each use fetches the manager from the current app().
     */
    private val nm get() = app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After fun chiudi() = server.shutdown()

    private fun testoArruolamento(fp: String) =
        JSONObject().put("enroll", server.url("/enroll").toString()).put("code", "C0DE").put("fp", fp).toString()

    private fun rispostaArruolamento() = MockResponse().setBody(
        JSONObject().put("credId", "cred-1").put("kid", "k1").put("token", "tok-1")
            .put("key", Base64.getEncoder().encodeToString(chiave)).toString()
    )

    @Test fun arruolamentoSalvaQuelCheServeAllaSincronizzazione() {
        server.enqueue(rispostaArruolamento())
        val imp = Impostazioni(app())
        val esito = GatewayClient(imp).arruola(DatiArruolamento.daTesto(testoArruolamento(impronta))!!)
        assertEquals(EsitoArruolamento("cred-1", "k1", "tok-1"), esito)
        // The enrolment code is posted as a form body.
        assertEquals("code=C0DE", server.takeRequest().body.readUtf8())

        val corpo = JSONObject().put("title", "Segreto").put("message", "Aperto").toString()
        // The blob is encrypted under kid k1, the key id that enrolment just returned, so reading
        // its title back proves the key was saved.
        server.enqueue(backlog(avviso("c1").put("bodyEncryption", "v1").put("blob", cifra("k1", chiave, corpo))))
        assertTrue(Sincronizzazione.sincronizza(app()) is Esito.Ok)
        assertEquals("Bearer tok-1", server.takeRequest().getHeader("Authorization"))
        assertEquals("Segreto", Archivio(app()).voci().single().title)
    }

    @Test fun arruolamentoFallitoDiceIlMotivo() {
        server.enqueue(rispostaArruolamento())
        server.enqueue(MockResponse().setResponseCode(403).setBody("codice non valido"))
        // Enqueue order matters here. The first attempt consumes the successful response and is
        // refused because the returned key's hash doesn't match 00ff. The second attempt gets the
        // 403. Neither attempt may save a token.
        for ((fp, messaggio) in listOf("00ff" to "impronta", impronta to "codice non valido")) {
            val errore = runCatching { GatewayClient(Impostazioni(app())).arruola(DatiArruolamento.daTesto(testoArruolamento(fp))!!) }
                .exceptionOrNull()
            assertTrue(errore is ErroreArruolamento && errore.message!!.contains(messaggio))
        }
        assertEquals("", Impostazioni(app()).token)
    }

    @Test fun sincronizzazioneNotificaConfermaLeSondeETieneLArchivio() {
        val imp = arruolata(server)
        // Two alerts arrive at version 4. The probe SONDA-1 is confirmed as READ without being
        // shown, and that confirmation uses the second queued response.
        server.enqueue(backlog(avviso("m1", ackId = "A1"), avviso("s1", ackId = "SONDA-1"), version = 4))
        server.enqueue(MockResponse())
        assertTrue(Sincronizzazione.sincronizza(app()) is Esito.Ok)
        // Skips the backlog GET to reach the acknowledgement.
        server.takeRequest()
        assertEquals("ackId=SONDA-1&choice=READ", server.takeRequest().body.readUtf8())
        assertNotNull(shadowOf(nm).getNotification("A1", 1))
        assertNull(shadowOf(nm).getNotification("SONDA-1", 1))
        assertEquals(4L, imp.versioneNota)

        server.enqueue(MockResponse().setResponseCode(304))
        assertEquals(Esito.NonCambiato, Sincronizzazione.sincronizza(app()))
        // The saved version is sent back as a quoted ETag, and a 304 leaves both archive entries
        // in place.
        assertEquals("\"v4\"", server.takeRequest().getHeader("If-None-Match"))
        assertEquals(2, Archivio(app()).voci().size)

        server.enqueue(MockResponse().setResponseCode(500).setBody("guasto"))
        Sincronizzazione.sincronizza(app())
        // A failed sync records the status and body in this form.
        assertEquals("Il gateway ha risposto 500: guasto", imp.ultimoErrore)
    }

    @Test fun rispostaConsegnataScartataOInCodaPerOutboxWorker() {
        arruolata(server)
        server.enqueue(backlog(avviso("m1", ackId = "A1"), avviso("m2", ackId = "A2"), avviso("m3", ackId = "A3")))
        // Entries are stored without posting notifications.
        Sincronizzazione.sincronizza(app(), mostraNuove = false)
        val outbox = Outbox(app())

        server.enqueue(MockResponse())
        assertEquals(EsitoAck.Consegnato, outbox.invia("A1", Scelta.GESTITA))
        server.enqueue(MockResponse().setResponseCode(404).setBody("sconosciuto"))
        assertEquals(EsitoAck.Rifiutato("sconosciuto"), outbox.invia("A2", Scelta.GESTITA))
        server.enqueue(MockResponse().setResponseCode(503))
        // Only the 503 is kept for retry. The 404 is refused with the server's body, so the queue
        // holds one entry.
        assertEquals(EsitoAck.InCoda, outbox.invia("A3", Scelta.LETTA))
        assertEquals(1, outbox.quante())

        // Il gateway torna; con la rete parte anche la sincronizzazione periodica.
        server.dispatcher = object : Dispatcher() {
            // Replaces the queue: acks succeed, and every other call, including the periodic sync,
            // gets 304.
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/api/ack") MockResponse() else MockResponse().setResponseCode(304)
        }

        // Il dispositivo ha una rete convalidata: il vincolo CONNECTED del lavoro è soddisfatto.
        val cm = app().getSystemService(ConnectivityManager::class.java)!!
        val rete = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_VALIDATED) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, rete)
        // The callbacks are invoked by hand so WorkManager sees the network change and runs the
        // unique outbox work.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, rete) }
        val outboxWorker = { WorkManager.getInstance(app()).getWorkInfosForUniqueWork("outbox").get().single() }
        finoA { outboxWorker().state == WorkInfo.State.SUCCEEDED }
        assertEquals(0, outbox.quante())
        val voci = Archivio(app()).voci().associateBy { it.ackId }
        assertNotNull(voci["A1"]!!.ackedAt)
        // A2 was refused, so it stays to handle and isn't marked as queued. A3's queued READ
        // reached the gateway.
        assertTrue(voci["A2"]!!.daGestire && !voci["A2"]!!.takeInCoda)
        assertNotNull(voci["A3"]!!.readAt)
    }

    @Test fun rispostaAccodataMentreOutboxWorkerSvuotaLaCodaResta() {
        arruolata(server)
        val drenaInAttesa = CountDownLatch(1)
        val riprendi = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The request numbered 1, expected to be the drain's, blocks until A2 has been
                // queued.
                if (request.sequenceNumber == 1) { drenaInAttesa.countDown(); riprendi.await() }
                return MockResponse().setResponseCode(503)
            }
        }
        val outbox = Outbox(app())
        outbox.invia("A1", Scelta.LETTA)
        val drena = thread { Outbox(app()).drena() }
        drenaInAttesa.await()
        // A2 is queued while the drain is in flight. The drain's own 503 must leave both entries
        // in place rather than clearing what arrived meanwhile.
        assertEquals(EsitoAck.InCoda, outbox.invia("A2", Scelta.LETTA))
        riprendi.countDown()
        drena.join()
        assertEquals(2, outbox.quante())
    }

    @Test fun aggiornamentoTrovaLaVersioneEPerUnGiornoRispondeDaQuellaSalvata() {
        // Points the update check at the mock server.
        app().getSharedPreferences("qnotify", Context.MODE_PRIVATE).edit()
            .putString("agg.url", server.url("/android/version.json").toString()).apply()
        server.enqueue(MockResponse().setBody("""{"versionCode":2,"versionName":"1.1","url":"http://x/q.apk"}"""))
        val attesa = VersioneDisponibile(2, "1.1", "http://x/q.apk")
        assertEquals(attesa, Aggiornamento.controlla(app()))
        assertEquals(attesa, Aggiornamento.controlla(app()))
        // The second call is served from the stored result without a new request.
        assertEquals(1, server.requestCount)
    }
}
