package net.lorleza.qnotify

/**
 * Fascia oraria di quiete, da [daOra] ad [aOra], con la priorità minima
 * indicata.
 */
data class OreDiQuiete(
    val daOra: Int,
    val aOra: Int,
    val prioritaMinima: Int
)
