package net.lorleza.qnotify

/** Un motivo leggibile per cui l'arruolamento non è andato a buon fine. */
class ErroreArruolamento(messaggio: String) : Exception(messaggio)
