package com.zenrator.mygymapp

import com.zenrator.mygymapp.db.Database
import com.zenrator.mygymapp.model.Client
import com.zenrator.mygymapp.service.ClientService
import javafx.application.Platform
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Test helpers: the tests run in a working directory of their own (see pom.xml). */
object TestDb {
    /** Closes the database and deletes it with its backups, so the next use opens a new one. */
    fun reset() {
        Database.close()
        listOf("mygymapp.db", "mygymapp.db-wal", "mygymapp.db-shm").forEach { File(it).delete() }
        File("backups").deleteRecursively()
    }

    fun startFx() {
        try { Platform.startup {} } catch (_: IllegalStateException) {}
    }

    /** Waits for the value that an asynchronous service call hands to its callback. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val result = CompletableFuture<T>()
        call { result.complete(it) }
        return result.get(10, TimeUnit.SECONDS)
    }

    /** Creates a client registered today and returns its id. */
    fun client(name: String = "Ana", paymentDay: Int = 1, active: Boolean = true) = ClientService.create(
        Client(name = name, registrationDate = LocalDate.now(), paymentDay = paymentDay, active = active))
}
