package net.lorleza.qnotify

/** Una versione dell'app disponibile, con l'indirizzo da cui scaricarla. */
data class VersioneDisponibile(
    val versionCode: Int,
    val versionName: String,
    val url: String
)
