/*
 * Maps each reply choice to its gateway string; da throws when none matches.
 */
package net.lorleza.qnotify

enum class Scelta(val filo: String) {
    LETTA("READ"),
    GESTITA("TAKE");

    companion object {
        fun da(filo: String) = entries.first { it.filo == filo }
    }
}
