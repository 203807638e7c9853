/*
 * Checks fingerprint enrollment and lookup end to end. The reader captures the bytes of finger.txt
 * in the working directory, so writing that file chooses which finger is presented. The test also
 * needs the JavaFX platform started.
 */
package com.zenrator.mygymapp

import com.zenrator.mygymapp.service.ClientService
import com.zenrator.mygymapp.service.FingerprintService
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.File

class FingerprintTest {
    private val finger = File("finger.txt")

    private fun capture() = TestDb.await<ByteArray?> { FingerprintService.captureFingerprintAsync(it) }

    @Test
    fun `an enrolled finger finds its client through the reader, another finger does not`() {
        TestDb.reset()
        TestDb.startFx()
        finger.writeText("dedo de Ana")
        // Enrollment's callback receives the template, and await blocks for it for up to ten
        // seconds.
        val template = TestDb.await<ByteArray?> { FingerprintService.enrollFingerprintAsync({}, it) }
        val ana = TestDb.client()
        ClientService.updateFingerprint(ana, template!!)
        assertEquals(ana, ClientService.findByFingerprint(capture()!!)?.id)

        finger.writeText("dedo de otro")
        assertNull(ClientService.findByFingerprint(capture()!!))
        finger.delete()
        // With the file deleted, the reader reports no finger. The test expects both capture and
        // enrollment to yield null.
        assertNull(capture())
        assertNull(TestDb.await<ByteArray?> { FingerprintService.enrollFingerprintAsync({}, it) })
    }
}
