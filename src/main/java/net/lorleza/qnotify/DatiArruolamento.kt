/*
 * Turns enrollment text into a DatiArruolamento; daTesto reports every unusable input as null
 * rather than throwing, so callers need only a null check.
 */
package net.lorleza.qnotify

import org.json.JSONObject

/**
 * I dati dell'arruolamento, letti dal JSON {"enroll":..,"code":..,"gateway":..,"fp":..};
 * `enroll` e `code` sono obbligatori.
 */
data class DatiArruolamento(
    val enrollURL: String,
    val codice: String,
    val gatewayURL: String = "",
    val impronta: String? = null
) {
    companion object {
        fun daTesto(testo: String): DatiArruolamento? {
            try {
                val json = JSONObject(testo)
                // Checked before reading anything, so incomplete JSON yields null while missing
                // "gateway" or "fp" still parse.
                if (!json.has("enroll") || !json.has("code")) return null
                return DatiArruolamento(
                    enrollURL = json.getString("enroll"),
                    codice = json.getString("code"),
                    gatewayURL = json.optString("gateway", ""),
                    impronta = json.optString("fp", null)
                )
            } catch (e: Exception) {
                // Invalid JSON or a failing getString also ends here.
                return null
            }
        }
    }
}
