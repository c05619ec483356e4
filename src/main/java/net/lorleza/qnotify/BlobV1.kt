package net.lorleza.qnotify

import java.util.Base64

/**
 * Blob v1, in Base64 standard:
 *
 *     1 byte   versione, 0x01
 *     1 byte   n = lunghezza del kid
 *     n byte   kid (UTF-8)
 *    12 byte   nonce AES-GCM
 *     resto    cifrato seguito dal tag da 16 byte
 */
class BlobV1(val kid: String, val nonce: ByteArray, val cifratoConTag: ByteArray) {
    companion object {
        /** Legge un blob v1; lancia un'eccezione su tutto ciò che non lo è. */
        fun daBase64(testo: String): BlobV1 {
            val b = Base64.getDecoder().decode(testo.trim())
            require(b.size > 2 && b[0] == 1.toByte()) { "non è un blob v1" }
            val n = b[1].toInt() and 0xff
            require(b.size >= 2 + n + 12 + 16) { "blob v1 troppo corto" }
            return BlobV1(
                Cifratura.normalizzaKid(String(b, 2, n, Charsets.UTF_8)),
                b.copyOfRange(2 + n, 14 + n),
                b.copyOfRange(14 + n, b.size)
            )
        }
    }
}
