/*
 * Draws the app's single Compose screen and runs its actions: status lines, an enrollment field
 * shown until a token exists, sync and clear buttons, quiet-hour fields, and one card per archived
 * alert with reply buttons. Loading and every button's work run on Dispatchers.IO. Each action
 * returns an optional message and then bumps giro, which restarts the effect that rereads the
 * archive, the outbox count and the push distributor state. Impostazioni is read directly during
 * composition, so the status line and the enrollment block only reflect changes when the screen
 * recomposes for another reason, as it does after each action. The private helpers rispondi and
 * arruola turn outcomes into user-facing text.
 */
package net.lorleza.qnotify.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.lorleza.qnotify.Aggiornamento
import net.lorleza.qnotify.Archivio
import net.lorleza.qnotify.DatiArruolamento
import net.lorleza.qnotify.ErroreArruolamento
import net.lorleza.qnotify.EsitoAck
import net.lorleza.qnotify.GatewayClient
import net.lorleza.qnotify.Impostazioni
import net.lorleza.qnotify.Notifiche
import net.lorleza.qnotify.OreDiQuiete
import net.lorleza.qnotify.Outbox
import net.lorleza.qnotify.R
import net.lorleza.qnotify.Scelta
import net.lorleza.qnotify.Sincronizzazione
import net.lorleza.qnotify.VersioneDisponibile
import net.lorleza.qnotify.Voce
import net.lorleza.qnotify.push.QNotifyPushService

/** L'unica schermata: stato, arruolamento, ore di quiete e archivio degli avvisi. */
@Composable
fun SchermataQNotify() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val imp = remember { Impostazioni(context) }
    var giro by remember { mutableIntStateOf(0) }          // cresce dopo ogni azione: si ricarica
    var voci by remember { mutableStateOf(emptyList<Voce>()) }
    var inAttesa by remember { mutableIntStateOf(0) }
    var distributore by remember { mutableStateOf("") }
    var versione by remember { mutableStateOf<VersioneDisponibile?>(null) }
    var messaggio by remember { mutableStateOf<String?>(null) }
    var testoArruolamento by remember { mutableStateOf("") }
    // Read once for the screen's lifetime; the three fields start from it as text, or empty when
    // no quiet hours are saved.
    val quiete = remember { imp.oreDiQuiete }
    var daOra by remember { mutableStateOf(quiete?.daOra?.toString() ?: "") }
    var aOra by remember { mutableStateOf(quiete?.aOra?.toString() ?: "") }
    var prioritaMinima by remember { mutableStateOf(quiete?.prioritaMinima?.toString() ?: "") }

    // A new giro cancels any load still running and starts another; all three reads happen off the
    // main thread, and the three states are then set together.
    LaunchedEffect(giro) {
        withContext(Dispatchers.IO) {
            Triple(Archivio(context).voci(), Outbox(context).quante(), QNotifyPushService.statoDistributore(context))
        }.let { voci = it.first; inAttesa = it.second; distributore = it.third }
    }
    // Runs once per screen; a null result keeps the version line hidden.
    LaunchedEffect(Unit) { versione = withContext(Dispatchers.IO) { Aggiornamento.controlla(context) } }

    // Rete e file fuori dal thread principale; poi il messaggio e la lista ricaricata.
    fun azione(lavoro: () -> String?) {
        // messaggio is replaced even by null, so an action returning null, such as clearing the
        // archive, also clears the previous message; giro grows only after the work has finished.
        scope.launch { messaggio = withContext(Dispatchers.IO) { lavoro() }; giro++ }
    }

    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        // A saved error takes precedence over the sync time. That time is in milliseconds and goes
        // straight to quando, unlike the alert times below, which are in seconds.
        Text(
            imp.ultimoErrore
                ?: if (imp.ultimaSincronizzazione > 0) "Ultima sincronizzazione: ${quando(imp.ultimaSincronizzazione)}"
                else "Mai sincronizzato"
        )
        if (inAttesa > 0) Text("Risposte in attesa di invio: $inAttesa")
        Text(distributore)
        versione?.let { Text("Nuova versione ${it.versionName}: ${it.url}") }
        messaggio?.let { Text(it, color = MaterialTheme.colorScheme.primary) }

        // Once arruola stores a token, the next recomposition hides the field and the button.
        if (imp.token.isEmpty()) {
            OutlinedTextField(testoArruolamento, { testoArruolamento = it }, Modifier.fillMaxWidth(),
                label = { Text("Testo di arruolamento") })
            Button({ azione { arruola(context, testoArruolamento) } }) { Text("Arruola") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ azione { Sincronizzazione.sincronizza(context).descrizione } }) { Text("Aggiorna") }
            OutlinedButton({ azione { Archivio(context).svuota(); null } }) { Text("Svuota archivio") }
        }

        Text("Ore di quiete", fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(daOra, { daOra = it }, Modifier.weight(1f), label = { Text("Dalle") })
            OutlinedTextField(aOra, { aOra = it }, Modifier.weight(1f), label = { Text("Alle") })
            OutlinedTextField(prioritaMinima, { prioritaMinima = it }, Modifier.weight(1f), label = { Text("Priorità minima") })
        }
        OutlinedButton({
            azione {
                // Any blank or non-numeric field makes runCatching yield null, which removes the
                // saved quiet hours instead of reporting an error; for example "22", "7", "" gives
                // "Ore di quiete tolte.".
                val nuove = runCatching { OreDiQuiete(daOra.trim().toInt(), aOra.trim().toInt(), prioritaMinima.trim().toInt()) }.getOrNull()
                imp.oreDiQuiete = nuove
                if (nuove == null) "Ore di quiete tolte." else "Ore di quiete salvate."
            }
        }) { Text("Salva ore di quiete") }

        voci.forEach { v ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(v.title, fontWeight = FontWeight.Bold)
                    Text(v.message)
                    Text("${v.channel} · priorità ${v.priority}", style = MaterialTheme.typography.labelSmall)
                    // ackedAt and readAt are epoch seconds, so they are multiplied by 1000 for
                    // Date; a missing name shows "?".
                    v.ackedAt?.let { Text("Presa in carico da ${v.ackedBy ?: "?"} il ${quando(it * 1000)}") }
                    v.readAt?.let { Text("Letto da ${v.readBy ?: "?"} il ${quando(it * 1000)}") }
                    // Shown while either queued flag is set on the alert.
                    if (v.takeInCoda || v.readInCoda) Text("in aggiornamento…")
                    if (v.daGestire) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The same choices as the notification buttons; rispondi also dismisses
                        // the notification for GESTITA.
                        Button({ azione { rispondi(context, v.ackId, Scelta.GESTITA) } }) { Text("Presa in carico") }
                        if (v.dueTasti) OutlinedButton({ azione { rispondi(context, v.ackId, Scelta.LETTA) } }) { Text("Letto") }
                    }
                }
            }
        }
    }
}

/**
 * Uses the device's default locale format and time zone.
 */
private fun quando(ms: Long) = DateFormat.getDateTimeInstance().format(Date(ms))

/**
 * Called inside azione, so the network call in Outbox.invia runs on the IO dispatcher.
 */
private fun rispondi(context: Context, ackId: String, scelta: Scelta): String {
    val esito = Outbox(context).invia(ackId, scelta)
    // The notification is dismissed for GESTITA whatever the outcome, even when the reply is only
    // queued or has been rejected; LETTA leaves it in place.
    if (scelta == Scelta.GESTITA) Notifiche.togli(context, ackId)
    return when (esito) {
        EsitoAck.Consegnato -> "Risposta consegnata."
        EsitoAck.InCoda -> "Risposta in coda: partirà appena il gateway risponde."
        is EsitoAck.Rifiutato -> "Risposta rifiutata: ${esito.motivo}"
    }
}

private fun arruola(context: Context, testo: String): String {
    // A text that cannot be parsed stops here, before any network call.
    val dati = DatiArruolamento.daTesto(testo) ?: return "Testo di arruolamento non valido."
    // GatewayClient.arruola reports a refused request, an unreadable reply and a fingerprint
    // mismatch as ErroreArruolamento, and it throws before saving anything, so a failed attempt
    // leaves the settings unchanged.
    val esito = try {
        GatewayClient(Impostazioni(context)).arruola(dati)
    } catch (e: ErroreArruolamento) {
        return e.message ?: "Arruolamento non riuscito."
    }
    // Push registration and a first sync follow only a successful enrollment. The sync result is
    // not included in the message; a null push result is dropped by listOfNotNull.
    val push = QNotifyPushService.registra(context)
    Sincronizzazione.sincronizza(context)
    return listOfNotNull("Arruolato: credId ${esito.credId}, kid ${esito.kid}.", push).joinToString("\n")
}
