package net.lorleza.qnotify

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Le chiamate al gateway dell'organizzazione; ogni risposta diventa un [Esito]. */
class GatewayClient(private val impostazioni: Impostazioni) {

    private fun url(percorso: String) = impostazioni.baseURL.trimEnd('/') + percorso

    private fun modulo(vararg campi: Pair<String, String>) =
        FormBody.Builder().apply { campi.forEach { add(it.first, it.second) } }.build()

    /** 2xx Ok (dopo [riuscita]), 304 NonCambiato, altri codici Rifiutato, nessuna risposta Irraggiungibile. */
    private fun esegui(
        indirizzo: String,
        corpo: FormBody? = null,
        etag: String? = null,
        riuscita: (Response, String) -> Unit = { _, _ -> }
    ): Esito = try {
        val r = Request.Builder().url(indirizzo)
        if (impostazioni.token.isNotEmpty()) r.header("Authorization", "Bearer ${impostazioni.token}")
        if (etag != null) r.header("If-None-Match", etag)
        if (corpo != null) r.post(corpo)
        http.newCall(r.build()).execute().use { risposta ->
            val testo = risposta.body?.string() ?: ""
            when {
                risposta.code == 304 -> Esito.NonCambiato
                risposta.isSuccessful -> { riuscita(risposta, testo); Esito.Ok(testo) }
                else -> Esito.Rifiutato(risposta.code, testo.ifBlank { risposta.message }.take(200))
            }
        }
    } catch (e: Exception) {
        Esito.Irraggiungibile(e.message ?: e.javaClass.simpleName)
    }

    /** Comunica l'endpoint push al gateway, una volta sola per endpoint. */
    fun registra(endpoint: String): Esito {
        if (endpoint == impostazioni.ultimaRegistrazione) return Esito.NonCambiato
        return esegui(url("/api/endpoint"), modulo("endpoint" to endpoint)) { _, _ ->
            impostazioni.ultimaRegistrazione = endpoint
        }
    }

    /** Il backlog degli avvisi (orari in secondi epoch), con ETag; ne tiene la versione in versioneNota. */
    fun backlog(): Pair<Esito, JSONArray?> {
        var messaggi: JSONArray? = null
        val esito = esegui(url("/api/backlog"), etag = impostazioni.etagBacklog) { risposta, testo ->
            val o = JSONObject(testo)
            messaggi = o.getJSONArray("messages")
            if (o.has("version")) impostazioni.versioneNota = o.getLong("version")
            impostazioni.etagBacklog = risposta.header("ETag")
        }
        return esito to messaggi
    }

    fun conferma(ackId: String, scelta: Scelta): Esito =
        esegui(url("/api/ack"), modulo("ackId" to ackId, "choice" to scelta.filo))

    /**
     * Arruola questa postazione: manda il codice, controlla l'impronta della chiave e salva
     * identità e chiave. Ogni fallimento è un [ErroreArruolamento].
     */
    fun arruola(dati: DatiArruolamento): EsitoArruolamento {
        val esito = esegui(dati.enrollURL, modulo("code" to dati.codice))
        val corpo = (esito as? Esito.Ok)?.corpo
            ?: throw ErroreArruolamento("Arruolamento non riuscito. ${esito.descrizione ?: ""}")
        val (arruolato, chiave) = try {
            val o = JSONObject(corpo)
            EsitoArruolamento(o.getString("credId"), o.getString("kid"), o.getString("token")) to
                Base64.getDecoder().decode(o.getString("key"))
        } catch (e: Exception) {
            throw ErroreArruolamento("Risposta del gateway illeggibile.")
        }
        if (!dati.impronta.isNullOrEmpty() && !impronta(chiave).equals(dati.impronta.replace(":", ""), ignoreCase = true)) {
            throw ErroreArruolamento("L'impronta della chiave non corrisponde: arruolamento annullato.")
        }
        impostazioni.baseURL = dati.gatewayURL.ifEmpty {
            dati.enrollURL.toHttpUrl().let { "${it.scheme}://${it.host}:${it.port}" }
        }
        impostazioni.token = arruolato.token
        impostazioni.credId = arruolato.credId
        impostazioni.kid = arruolato.kid
        impostazioni.aggiungiChiave(arruolato.kid, chiave)
        impostazioni.ultimaRegistrazione = ""
        return arruolato
    }

    /** Impronta della chiave: SHA-256 in esadecimale. */
    private fun impronta(chiave: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(chiave).joinToString("") { "%02x".format(it) }

    companion object {
        /** Un solo client per il processo: Outbox e Sincronizzazione creano un GatewayClient a ogni chiamata. */
        private val http = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
