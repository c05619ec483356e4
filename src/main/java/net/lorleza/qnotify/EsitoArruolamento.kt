package net.lorleza.qnotify

/** L'esito di un arruolamento andato a buon fine. */
data class EsitoArruolamento(
    val credId: String,
    val kid: String,
    val token: String
)
