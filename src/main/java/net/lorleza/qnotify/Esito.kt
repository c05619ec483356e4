package net.lorleza.qnotify

/** Esito di una chiamata al gateway, con una descrizione leggibile per i casi di errore. */
sealed class Esito {
    object NonCambiato : Esito()
    data class Ok(val corpo: String) : Esito()
    data class Rifiutato(val codice: Int, val motivo: String) : Esito()
    data class Irraggiungibile(val motivo: String) : Esito()

    /**
     * This is null only for Ok and NonCambiato, so a non-null value always means the call failed.
     */
    val descrizione: String?
        get() = when (this) {
            is Ok -> null
            is NonCambiato -> null
            is Rifiutato -> "Il gateway ha risposto $codice: $motivo"
            is Irraggiungibile -> "Gateway irraggiungibile: $motivo"
        }
}
