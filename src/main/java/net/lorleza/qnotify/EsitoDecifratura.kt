package net.lorleza.qnotify

/** Esito dell'apertura di un blob v1 (vedi [Cifratura.apri]). */
sealed class EsitoDecifratura {
    data class Chiaro(val corpo: CorpoAvviso) : EsitoDecifratura()
    data class ChiaveMancante(val kid: String) : EsitoDecifratura()
    object NonVerificabile : EsitoDecifratura()
    object Malformato : EsitoDecifratura()
}
