package net.lorleza.qnotify

/** Esito della conferma di recapito. */
sealed class EsitoAck {
    object Consegnato : EsitoAck()
    object InCoda : EsitoAck()
    /**
     * Only a refusal carries a reason. Consegnato and InCoda carry none.
     */
    data class Rifiutato(val motivo: String) : EsitoAck()
}
