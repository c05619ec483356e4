/*
 * Robolectric tests of MainActivity. One seeds the archive through a sync with mostraNuove =
 * false, then acknowledges the avviso and empties the archive from the screen. The other submits
 * an enrolment JSON that has no enroll field.
 */
package net.lorleza.qnotify

import net.lorleza.qnotify.ui.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(QNotifyRunner::class)
class SchermataTest {
    private val server = MockWebServer()

    @After fun chiudi() = server.shutdown()

    @Test fun archivioConITastiPresaInCaricoESvuota() {
        arruolata(server)
        server.enqueue(backlog(avviso("m1", ackId = "A1", ackStyle = "2")))
        Sincronizzazione.sincronizza(app(), mostraNuove = false)
        // Takes the backlog request, so the takeRequest after the tap gets the ack body.
        server.takeRequest()
        val schermo = Robolectric.setupActivity(MainActivity::class.java)
        // Polled with finoA, as the list may fill only after setup returns.
        finoA { "Titolo m1" in schermo.testi() }
        assertTrue(schermo.testi().containsAll(listOf("Testo m1", "turni · priorità 3", "Presa in carico", "Letto")))

        server.enqueue(MockResponse())
        schermo.tocca("Presa in carico")
        assertEquals("ackId=A1&choice=TAKE", server.takeRequest().body.readUtf8())
        // After TAKE, the row is expected to name who took it and to stop offering "Letto".
        assertTrue(schermo.testi().any { it.startsWith("Presa in carico da") })
        assertFalse("Letto" in schermo.testi())

        schermo.tocca("Svuota archivio")
        assertFalse("Titolo m1" in schermo.testi())
    }

    @Test fun testoDiArruolamentoNonValido() {
        val schermo = Robolectric.setupActivity(MainActivity::class.java)
        schermo.scrivi("Testo di arruolamento", "{\"code\":\"senza enroll\"}")
        schermo.tocca("Arruola")
        assertTrue("Testo di arruolamento non valido." in schermo.testi())
    }
}
