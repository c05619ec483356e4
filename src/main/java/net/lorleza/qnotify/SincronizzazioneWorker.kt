/*
 * Background entry point for sincronizza: whenever that call returns, the work reports success, so
 * WorkManager never retries it and failures show only through ultimoErrore.
 */
package net.lorleza.qnotify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SincronizzazioneWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        Sincronizzazione.sincronizza(applicationContext)
        // Sempre success, anche se la sincronizzazione non riesce.
        return Result.success()
    }
}
