/*
 * Boots the TornadoFX app around MainView: it installs a global error logger, opens the database
 * and fingerprint reader, sets up the window, and releases both resources when the window closes.
 */
package com.zenrator.mygymapp.app

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.service.FingerprintService
import com.zenrator.mygymapp.view.MainView
import javafx.scene.image.Image
import javafx.stage.Stage
import tornadofx.App

class MyGymApp : App(MainView::class) {

    companion object {
        val LOG_FILE = java.io.File("mygymapp_error.log")

        /**
         * Appends a timestamped stack trace to the log file in the working directory; any failure
         * while logging is swallowed, so this never throws.
         */
        fun logError(e: Throwable) {
            try {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val ts = java.time.LocalDateTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                LOG_FILE.appendText("[$ts] $sw\n")
            } catch (_: Exception) {}
        }
    }

    override fun start(stage: Stage) {
        // Capturar excepciones no manejadas globalmente
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            logError(e)
        }

        // Inicializar la DB al arrancar
        Database.getConnection()

        // Inicializar el huellero al arrancar
        runCatching {
            // Reader errors are ignored so the app still opens without a connected reader.
            FingerprintService.ensureReaderOpen()
        }

        // Configurar icono de la aplicación (solo si existe)
        try {
            // A missing icon resource makes the Image constructor throw, which the catch below
            // swallows.
            val icon = Image(javaClass.getResourceAsStream("/app.png"))
            stage.icons.add(icon)
        } catch (_: Exception) {}

        stage.title = "My Gym App — Nova Fitness"
        stage.width = 960.0
        stage.height = 640.0
        stage.minWidth = 800.0
        stage.minHeight = 500.0

        // Cerrar correctamente el huellero y la DB al salir
        stage.setOnCloseRequest {
            FingerprintService.closeReader()
            Database.close()
        }

        // Runs last, so the view appears only once the stage is configured.
        super.start(stage)
    }
}
