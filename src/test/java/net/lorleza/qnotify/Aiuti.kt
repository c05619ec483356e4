/*
 * Test helpers shared by the Robolectric tests: the application instance, a pre-enrolled settings
 * object, builders for alerts and backlog responses shaped like the gateway's, an AES-GCM
 * encryptor that produces v1 blobs, and functions that drive the Compose screen through its
 * semantics tree. finoA is the common wait. It runs the paused main looper and sleeps so that
 * background threads can progress, and it fails the test after ten seconds.
 */
package net.lorleza.qnotify

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun app() = RuntimeEnvironment.getApplication()

/** Postazione già arruolata presso [server]. */
fun arruolata(server: MockWebServer): Impostazioni = Impostazioni(app()).apply {
    // Only the base URL and token are set; no key is stored, so encrypted alerts stay closed
    // unless a test adds one.
    baseURL = server.url("/").toString(); token = "tok"
}

/**
 * time is in epoch seconds, the unit the backlog uses.
 */
fun avviso(msgId: String, ackId: String = "", ackStyle: String = "", priority: Int = 3): JSONObject =
    JSONObject().put("msgId", msgId).put("time", System.currentTimeMillis() / 1000).put("title", "Titolo $msgId")
        .put("message", "Testo $msgId").put("channel", "turni").put("priority", priority)
        .put("ackId", ackId).put("ackStyle", ackStyle)

/**
 * The ETag is the version in quotes with a "v" prefix, e.g. version 4 gives "\"v4\"", which a
 * later If-None-Match header can be compared against.
 */
fun backlog(vararg avvisi: JSONObject, version: Long = 1) = MockResponse().setHeader("ETag", "\"v$version\"")
    .setBody(JSONObject().put("version", version).put("messages", JSONArray(avvisi.toList())).toString())

/** Un blob v1 come lo fa il gateway (formato in BlobV1). */
fun cifra(kid: String, chiave: ByteArray, corpo: String): String {
    val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, nonce))
    val k = kid.toByteArray()
    // Layout as in BlobV1: version byte 1, kid length byte, kid, 12-byte nonce, then the
    // ciphertext with the 128-bit tag that doFinal appends.
    return Base64.getEncoder().encodeToString(byteArrayOf(1, k.size.toByte()) + k + nonce + c.doFinal(corpo.toByteArray()))
}

/** Lascia girare il looper principale e i thread di lavoro finché [condizione] vale. */
fun finoA(condizione: () -> Boolean) {
    val fine = System.currentTimeMillis() + 10_000
    while (!condizione()) {
        assertTrue("attesa scaduta", System.currentTimeMillis() < fine)
        // idle() runs the tasks queued on Robolectric's paused main looper, and the sleep gives
        // worker threads time to post their results.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
    // A last pass runs whatever the final change posted.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Depth-first search for the first view that is a Compose root.
 */
private fun radice(v: View): RootForTest? =
    v as? RootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { radice(g.getChildAt(it)) } }

/**
 * With merging on, a button's label text appears on the clickable node itself.
 */
fun Activity.nodi(): List<SemanticsNode> =
    radice(window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

fun SemanticsNode.testo() = (config.getOrNull(SemanticsProperties.Text) ?: emptyList<AnnotatedString>()).joinToString(" ")

fun Activity.testi() = nodi().map { it.testo() }.filter { it.isNotEmpty() }

/** Tocca il tasto [testo] e aspetta che la schermata cambi e si fermi: il lavoro gira fuori dal thread principale. */
fun Activity.tocca(testo: String) {
    val prima = testi()
    // Takes the first clickable node whose merged text equals the label exactly; a plain Text with
    // the same words is skipped because it has no click action.
    nodi().first { it.testo() == testo && it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!()
    // After the first visible change, it keeps reading until two readings 200 ms apart agree,
    // since a result arrives in steps: first the message, then the reloaded list.
    finoA { testi() != prima }
    do {
        val ultima = testi(); Thread.sleep(200); finoA { true }
    } while (testi() != ultima)
}

fun Activity.scrivi(etichetta: String, testo: String) {
    // Matches by prefix, so the node's merged text only has to start with the label.
    nodi().first { it.testo().startsWith(etichetta) && it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!(AnnotatedString(testo))
    shadowOf(Looper.getMainLooper()).idle()
}
