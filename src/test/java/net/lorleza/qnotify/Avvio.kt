package net.lorleza.qnotify

import net.lorleza.qnotify.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/**
 * Avvio dell'app nel suo ospite, Robolectric (vedi README): crea QNotifyApp dal manifest, apre
 * MainActivity e stampa i testi della schermata. Con -Darruolamento='<testo del gateway>' arruola dal
 * campo e dal tasto, tocca "Aggiorna" e la ristampa; -Daggiornamento=<url> indica il manifest delle versioni.
 */
@RunWith(QNotifyRunner::class)
class Avvio {
    @Test fun avvia() {
        System.getProperty("aggiornamento")?.let {
            app().getSharedPreferences("qnotify", 0).edit().putString("agg.url", it).commit()
        }
        val schermo = Robolectric.setupActivity(MainActivity::class.java)
        finoA { schermo.testi().any { "distributor" in it } }
        Thread.sleep(500); finoA { true }
        println("== Schermata\n" + schermo.testi().joinToString("\n"))
        val testo = System.getProperty("arruolamento") ?: return
        schermo.scrivi("Testo di arruolamento", testo)
        schermo.tocca("Arruola")
        schermo.tocca("Aggiorna")
        println("== Dopo arruolamento e Aggiorna\n" + schermo.testi().joinToString("\n"))
    }
}
