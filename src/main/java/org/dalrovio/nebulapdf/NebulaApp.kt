/*
 * Runs once per process. It initialises PDFBox's resources before any PDF work and registers two
 * notification channels, whose ids are kept as constants in the companion.
 */
package org.dalrovio.nebulapdf

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class NebulaApp : Application() {
  override fun onCreate() {
    super.onCreate()
    PDFBoxResourceLoader.init(applicationContext)
    val manager = getSystemService(NotificationManager::class.java)
    // Progress uses low importance, so its updates make no sound; the completion channel below
    // uses default importance.
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_PROGRESS,
        "Progreso de traducción",
        NotificationManager.IMPORTANCE_LOW,
      ),
    )
    manager.createNotificationChannel(
      NotificationChannel(
        CHANNEL_DONE,
        "Traducción terminada",
        NotificationManager.IMPORTANCE_DEFAULT,
      ),
    )
  }

  companion object {
    const val CHANNEL_PROGRESS = "progress"
    const val CHANNEL_DONE = "done"
  }
}
