package com.zenrator.mygymapp

import com.zenrator.mygymapp.app.MyGymApp
import com.zenrator.mygymapp.service.FingerprintService
import javafx.application.Application

fun main() {
    // Detectar si se debe usar el modo de prueba (sin huellero)
    // Must be set before launch, because start() opens the reader in this mode.
    FingerprintService.useMock = System.getProperty("fingerprint.mock", "false").toBoolean()
    Application.launch(MyGymApp::class.java)
}
