/*
 * Checks that Cifratura.apri yields each of its four outcomes for blobs built by cifra. It also
 * checks that Archivio keeps an alert it cannot decrypt as a placeholder holding the blob, then
 * opens that alert on a later merge once the key is in the settings.
 */
package net.lorleza.qnotify

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONArray
import org.json.JSONObject

@RunWith(QNotifyRunner::class)
class CifraturaTest {
    /**
     * 16 bytes, so AES-128; GatewayTest uses a 32-byte key.
     */
    private val chiave = ByteArray(16) { 7 }
    private val corpo = """{"title":"Allarme","message":"Sala 2","channel":"turni","priority":4}"""

    @Test fun apriDaIQuattroEsiti() {
        val blob = cifra("k1", chiave, corpo)
        assertEquals(EsitoDecifratura.Chiaro(CorpoAvviso("Allarme", "Sala 2", "turni", 4)), Cifratura.apri(blob, mapOf("k1" to chiave)))
        assertEquals(EsitoDecifratura.ChiaveMancante("k1"), Cifratura.apri(blob, mapOf("k2" to chiave)))
        // A key of the right length but the wrong value fails the GCM tag check, which gives
        // NonVerificabile rather than ChiaveMancante.
        assertEquals(EsitoDecifratura.NonVerificabile, Cifratura.apri(blob, mapOf("k1" to ByteArray(16))))
        // Changes one Base64 character near the end, inside the tag, so the blob still decodes and
        // parses and the failure comes from verification.
        val alterato = blob.substring(0, blob.length - 6) + (if (blob[blob.length - 6] == 'A') "B" else "A") + blob.takeLast(5)
        assertEquals(EsitoDecifratura.NonVerificabile, Cifratura.apri(alterato, mapOf("k1" to chiave)))
        assertEquals(EsitoDecifratura.Malformato, Cifratura.apri("non è un blob", mapOf("k1" to chiave)))
    }

    @Test fun senzaChiaveSegnapostoPoiSiApreQuandoArriva() {
        val avviso = avviso("c1").put("bodyEncryption", "v1").put("blob", cifra("k1", chiave, corpo))
        val archivio = Archivio(app())
        archivio.fondi(JSONArray().put(avviso))
        val attesa = archivio.voci().single()
        assertEquals("chiaveMancante", attesa.cifratura)
        assertEquals(avviso.getString("blob"), attesa.blob)

        // Archivio reads the key ring anew at each fondi call, so the key added here is used by
        // the second merge.
        Impostazioni(app()).aggiungiChiave("k1", chiave)
        archivio.fondi(JSONArray().put(avviso))
        val aperta = archivio.voci().single()
        assertEquals("Allarme" to "v1", aperta.title to aperta.cifratura)
        // Once opened, the alert no longer keeps the blob.
        assertNull(aperta.blob)
    }
}
