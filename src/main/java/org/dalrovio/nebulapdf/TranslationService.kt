/*
 * Runs one PDF translation at a time on a background coroutine while the service stays in the
 * foreground. A start intent carries the input path and display name. onStartCommand posts the
 * first progress notification and launches translate, which builds the translator, optional OCR
 * and BookTranslator, writes to a .part file and renames it on success. Every state change goes
 * through update, which feeds TranslationState and throttles the progress notification. Whatever
 * the outcome, translate deletes the input and temp files, drops the wake lock and stops the
 * service.
 */
package org.dalrovio.nebulapdf

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.dalrovio.nebulapdf.core.BookTranslator
import org.dalrovio.nebulapdf.core.TermProtector
import org.dalrovio.nebulapdf.engine.MlKitOcr
import org.dalrovio.nebulapdf.engine.MlKitTranslator

/**
 * Translates PDFs in a foreground service. Progress is both shown as a
 * notification and published through [TranslationState] so the in-app screen updates
 * live when the app is open.
 */
class TranslationService : Service() {

    /**
     * The scope lives as long as the service; onDestroy cancels it, which also cancels a running
     * translate.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * The running translation, checked to ignore a second start and cancelled by the cancel
     * action.
     */
    private var job: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Time of the last progress notification; starting at 0 makes the first Running update always
     * post.
     */
    private var lastNotify = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every path returns START_NOT_STICKY, so after the process is killed the service is not
     * restarted and an interrupted job is not resumed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val path = intent.getStringExtra(EXTRA_INPUT) ?: return START_NOT_STICKY
                val file = File(path)
                val name = intent.getStringExtra(EXTRA_NAME) ?: file.name
                // A second start while a job is active is ignored, so only one book is translated
                // at a time and the first job keeps its name and file.
                if (job?.isActive == true) return START_NOT_STICKY  // already running
                // Goes foreground at once, since start launches the service with
                // startForegroundService; the data-sync type is passed only on Android 10 and
                // later.
                ServiceCompat.startForeground(
                    this,
                    NOTIF_PROGRESS,
                    progressNotification(name, 0, 0, "Preparando…"),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0,
                )
                job = scope.launch { translate(file, name) }
            }
            // The job is cancelled at its next suspension point, so translate's
            // CancellationException branch and then its finally block run.
            ACTION_CANCEL -> job?.cancel()
        }
        return START_NOT_STICKY
    }

    private suspend fun translate(input: File, name: String) {
        val settings = Settings(this)
        val outDir = File(filesDir, "translated").apply { mkdirs() }
        // For example "libro.pdf" becomes translated/libro (ES).pdf.
        val target = File(outDir, outputName(name))
        // Write to a temp file and only promote it to the real output once the whole
        // book is done.
        val work = File(outDir, target.name + ".part")

        acquireWakeLock()
        try {
            update(JobState.Running(name, 0, 0, "Preparando el traductor (la primera vez descarga ~30 MB)…"))
            // use closes the translator even if preparing or translating throws.
            MlKitTranslator().use { translator ->
                translator.prepare()
                // OCR is optional; if it cannot be set up, translate without it.
                val ocr = if (settings.useOcr) runCatching { MlKitOcr(input) }.getOrNull() else null
                try {
                    // The lambda receives per-page progress and forwards it to update, which
                    // publishes each tick but throttles notifications.
                    val summary = BookTranslator(translator, TermProtector(settings.glossaryTerms()), ocr).run(input, work) {
                        update(JobState.Running(name, it.page, it.totalPages, it.message))
                    }
                    // An earlier output with the same name is replaced.
                    if (target.exists()) target.delete()
                    // Once renamed, work.delete in the finally block has nothing left to remove.
                    work.renameTo(target)
                    update(JobState.Done(name, target, summary))
                    notifyDone(name, true)
                } finally {
                    // OCR is closed inside the translator's use block, so it is released before
                    // the translator.
                    ocr?.close()
                }
            }
        } catch (_: CancellationException) {
            // Cancellation only publishes a Failed state; no done notification is posted.
            update(JobState.Failed(name, "Traducción cancelada."))
        } catch (t: Throwable) {
            // Checks run in order and the first match wins, so an out-of-memory error is reported
            // as a memory problem even if its message mentions a download.
            val msg = when {
                t is OutOfMemoryError ->
                    "El PDF es demasiado grande para la memoria del teléfono."
                t.message?.contains("password", ignoreCase = true) == true ->
                    "El PDF está protegido con contraseña."
                // Any exception whose class name contains mlkit, or whose message mentions
                // download, is shown as a model download failure.
                t.javaClass.name.contains("mlkit", ignoreCase = true) ||
                    t.message?.contains("download", ignoreCase = true) == true ->
                    "No se pudo descargar el modelo de traducción. Conéctate a internet e inténtalo otra vez."
                else -> "Error: ${t.message ?: t.javaClass.simpleName}"
            }
            update(JobState.Failed(name, msg))
            notifyDone(name, false)
        } finally {
            // Runs after success, failure and cancellation: it removes any partial .part file and
            // the input file, then releases the wake lock before leaving the foreground and
            // stopping.
            work.delete()
            input.delete()
            releaseWakeLock()
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Every state goes to the shared flow; only Running states also refresh the progress
     * notification.
     */
    private fun update(state: JobState) {
        TranslationState.mutable.value = state
        if (state is JobState.Running) {
            val now = System.currentTimeMillis()
            // Throttle ticks but always publish the final page.
            val lastPage = state.page == state.total
            // For example, ticks 300 ms and then 800 ms after the last post: the first is skipped
            // and the second posts. A state whose page equals its total, including the initial 0
            // of 0, always posts.
            if (now - lastNotify > 700 || lastPage) {
                lastNotify = now
                getSystemService(NotificationManager::class.java)
                    .notify(NOTIF_PROGRESS, progressNotification(state.fileName, state.page, state.total, state.message))
            }
        }
    }

    /**
     * Request code 0 keeps this distinct from the cancel intent's code 1; FLAG_UPDATE_CURRENT
     * reuses and updates an existing matching pending intent.
     */
    private fun openAppIntent(): PendingIntent = PendingIntent.getActivity(
        this, 0,
        Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * A total of 0 gives an indeterminate bar, as shown while the translator is being prepared.
     */
    private fun progressNotification(name: String, page: Int, total: Int, text: String): Notification {
        // Tapping Cancelar sends ACTION_CANCEL back to this service.
        val cancel = PendingIntent.getService(
            this, 1,
            Intent(this, TranslationService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // setOnlyAlertOnce keeps the frequent progress updates from alerting again.
        return NotificationCompat.Builder(this, NebulaApp.CHANNEL_PROGRESS)
            .setSmallIcon(R.drawable.ic_stat_nebula)
            .setContentTitle("Traduciendo $name")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(total, page, total == 0)
            .setContentIntent(openAppIntent())
            .addAction(0, "Cancelar", cancel)
            .build()
    }

    /**
     * Uses a separate id from the progress notification, so it stays after stopForeground removes
     * the progress one.
     */
    private fun notifyDone(name: String, ok: Boolean) {
        val n = NotificationCompat.Builder(this, NebulaApp.CHANNEL_DONE)
            .setSmallIcon(R.drawable.ic_stat_nebula)
            .setContentTitle(if (ok) "Traducción lista" else "No se pudo traducir")
            .setContentText(name)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent())
            .build()
        // A missing notification permission is swallowed, and the result is still published
        // through TranslationState.
        try {
            getSystemService(NotificationManager::class.java).notify(NOTIF_DONE, n)
        } catch (_: SecurityException) {
            // Notification permission not granted.
        }
    }

    private fun acquireWakeLock() {
        val pm = getSystemService(PowerManager::class.java)
        // A partial wake lock keeps the CPU running with the screen off for the whole book.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NebulaPDF:translate").apply {
            // Not reference counted, so the single release in releaseWakeLock frees it.
            setReferenceCounted(false)
            acquire(6 * 60 * 60 * 1000L)  // cap at 6h
        }
    }

    /**
     * Called from both translate and onDestroy; the isHeld check skips release when the lock
     * already timed out or was released.
     */
    private fun releaseWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    override fun onDestroy() {
        scope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "org.dalrovio.nebulapdf.START"
        const val ACTION_CANCEL = "org.dalrovio.nebulapdf.CANCEL"
        const val EXTRA_INPUT = "input"
        const val EXTRA_NAME = "name"
        private const val NOTIF_PROGRESS = 1
        private const val NOTIF_DONE = 2

        /**
         * Drops only the last extension: "a.b.pdf" gives "a.b (ES).pdf", and a name with no dot is
         * kept whole, so "notes" gives "notes (ES).pdf".
         */
        fun outputName(original: String): String = original.substringBeforeLast('.', original) + " (ES).pdf"

        /**
         * Only the path is passed, and the service deletes that file when the job ends.
         */
        fun start(context: Context, input: File, name: String) {
            val intent = Intent(context, TranslationService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_INPUT, input.absolutePath)
                .putExtra(EXTRA_NAME, name)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Uses startService, so no foreground notification is required; the service then cancels
         * its job.
         */
        fun cancel(context: Context) {
            context.startService(
                Intent(context, TranslationService::class.java).setAction(ACTION_CANCEL),
            )
        }
    }
}
