package net.lorleza.qnotify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * This runs under the unique name "outbox" enqueued by Outbox.pianifica.
 */
class OutboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val rimaste = Outbox(applicationContext).drena()
        // Se ne sono rimaste dobbiamo riprovare; WorkManager accoda col backoff.
        return if (rimaste == 0) Result.success() else Result.retry()
    }
}
