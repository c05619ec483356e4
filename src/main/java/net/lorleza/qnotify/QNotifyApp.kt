package net.lorleza.qnotify

import android.app.Application

class QNotifyApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // All'avvio del processo: canali di notifica e sincronizzazione periodica.
        Notifiche.creaCanali(this)
        // With KEEP, later process starts leave the existing periodic schedule untouched.
        Sincronizzazione.pianificaPeriodica(this)
    }
}
