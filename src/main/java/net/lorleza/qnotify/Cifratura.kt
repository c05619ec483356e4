package net.lorleza.qnotify

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Apertura del campo `encrypted`: un blob v1 in Base64, cifrato con AES-GCM con la chiave
 * indicata dal suo `kid`.
 *
 * - Blob non leggibile → `EsitoDecifratura.Malformato`.
 * - `kid` senza chiave nel portachiavi → `EsitoDecifratura.ChiaveMancante`.
 * - Chiave presente ma decifratura o lettura del corpo fallite → `EsitoDecifratura.NonVerificabile`:
 *   mai spacciarlo per messaggio valido.
 */
object Cifratura {

    const val ESITO_CHIARO = "v1"
    const val ESITO_CHIAVE_MANCANTE = "chiaveMancante"
    const val ESITO_NON_VERIFICABILE = "nonVerificabile"

    /** Riconduce un `k:` alla forma in cui è indicizzato il portachiavi, togliendo solo gli spazi a destra. */
    fun normalizzaKid(kid: String): String = kid.trimEnd(' ')

    /** Apre un payload `encrypted` individuale, cercando la chiave per `kid` in [chiavi]. */
    fun apri(blobBase64: String, chiavi: Map<String, ByteArray>): EsitoDecifratura {
        // Any exception from parsing the Base64 blob becomes Malformato before any key lookup, so
        // a malformed blob is never reported as a missing key.
        val blob = try {
            BlobV1.daBase64(blobBase64)
        } catch (e: Exception) {
            return EsitoDecifratura.Malformato
        }

        // The lookup uses blob.kid exactly as parsed. An absent kid returns ChiaveMancante
        // carrying that kid, and decryption is never attempted.
        val chiave = chiavi[blob.kid] ?: return EsitoDecifratura.ChiaveMancante(blob.kid)
        return try {
            // Exceptions from CorpoAvviso.daJSON are caught too, so a valid tag with an unreadable
            // body still yields NonVerificabile.
            EsitoDecifratura.Chiaro(decifra(blob, chiave))
        } catch (e: Exception) {
            // La chiave c'è ma il tag non verifica o il corpo non si legge: nulla di quanto decifrato viene mostrato.
            EsitoDecifratura.NonVerificabile
        }
    }

    /** Decifra con AES-GCM (tag da 128 bit) e legge il corpo JSON. */
    fun decifra(blob: BlobV1, chiave: ByteArray): CorpoAvviso {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val chiaveAes = SecretKeySpec(chiave, "AES")
        // The 128-bit tag means cifratoConTag must end with a 16-byte tag. A key that is not 16,
        // 24 or 32 bytes fails here, and the caller turns that into NonVerificabile.
        cipher.init(Cipher.DECRYPT_MODE, chiaveAes, GCMParameterSpec(128, blob.nonce))
        // doFinal verifica il tag e lancia AEADBadTagException se la chiave o il tag non tornano.
        val chiaro = cipher.doFinal(blob.cifratoConTag)
        return CorpoAvviso.daJSON(String(chiaro, Charsets.UTF_8))
    }
}
