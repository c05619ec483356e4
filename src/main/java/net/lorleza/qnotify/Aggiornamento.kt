package net.lorleza.qnotify

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object Aggiornamento {

    /**
     * That is 86,400,000 ms.
     */
    private const val OGNI_MS = 24L * 3600 * 1000   // massimo una controllata al giorno

    /**
     * Controlla se sul sito c'è una versione più recente. [null] = siamo a posto, o non fa
     * niente (offline, manifest non leggibile).
     *
     * Il controllo è rate-limited: senza [forza] non tocca il server se è già stato fatto
     * nelle ultime 24 ore — e in quel caso ridà l'esito salvato.
     */
    fun controlla(context: Context, forza: Boolean = false): VersioneDisponibile? {
        val prefs = context.getSharedPreferences("qnotify", Context.MODE_PRIVATE)
        val adesso = System.currentTimeMillis()
        // On first run agg.ultimo is 0, so the server is always contacted. For example, a check at
        // 10:00 followed by a call at 20:00 returns the saved result without any network access.
        if (!forza && adesso - prefs.getLong("agg.ultimo", 0) < OGNI_MS) {
            return ricorda(prefs.getString("agg.json", null))
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        val json = try {
            client.newCall(Request.Builder().url(prefs.getString("agg.url", BuildConfig.UPDATE_URL)!!).get().build())
                .execute().use { r ->
                    if (!r.isSuccessful) return null
                    r.body?.string() ?: return null
                }
        } catch (e: Exception) {
            return null                           // offline, timeout, DNS: riproviamo più tardi
        }
        // The timestamp is stored only after a body was read. Failures leave it unchanged, so the
        // next call retries. A malformed body is cached as well and yields null for a full day.
        prefs.edit().putLong("agg.ultimo", adesso).putString("agg.json", json).apply()
        return ricorda(json)
    }

    private fun ricorda(json: String?): VersioneDisponibile? {
        if (json == null) return null
        return try {
            val m = JSONObject(json)
            val codice = m.getInt("versionCode")
            if (codice > BuildConfig.VERSION_CODE)   // versionCode dell'app installata
                // versionName falls back to the code as text. A missing url throws and ends as
                // null.
                VersioneDisponibile(codice, m.optString("versionName", codice.toString()), m.getString("url"))
            else null                             // installata è uguale o più nuova
        } catch (e: Exception) {
            null                                  // manifest malformato: tacciamo, non rompiamo
        }
    }
}
