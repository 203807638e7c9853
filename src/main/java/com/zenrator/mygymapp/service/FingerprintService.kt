/*
 * Drives a fingerprint reader through the DigitalPersona U.are.U SDK. It captures a single print,
 * builds an enrollment template from several captures, and compares stored templates. If no reader
 * is found or opening fails, it falls back to a mock mode. Capture and enrollment run on daemon
 * threads and send their results to the JavaFX application thread with Platform.runLater.
 * ensureReaderOpen opens the reader lazily. It shares the reader and readerOpen fields with
 * closeReader, and both run under the object's monitor. Templates move between callers as raw ANSI
 * 378-2004 FMD bytes.
 */
package com.zenrator.mygymapp.service

import com.digitalpersona.uareu.Engine
import com.digitalpersona.uareu.Fid
import com.digitalpersona.uareu.Fmd
import com.digitalpersona.uareu.Reader
import com.digitalpersona.uareu.UareUGlobal
import com.zenrator.mygymapp.app.MyGymApp
import javafx.application.Platform

object FingerprintService {

    private var reader: Reader? = null
    private var readerOpen = false
    /**
     * This is public and mutable. ensureReaderOpen sets it to true when no reader is found or
     * opening throws. From then on, capture, enrollment and comparison all take their mock
     * branches.
     */
    var useMock = false

    /**
     * This is synchronized together with closeReader, so opening and closing the shared reader
     * fields never interleave across capture threads.
     */
    @Synchronized
    fun ensureReaderOpen() {
        if (useMock) return
        if (readerOpen) return
        try {
            val readers = UareUGlobal.GetReaderCollection()
            readers.GetReaders()
            if (readers.size == 0) {
                MyGymApp.logError(RuntimeException("No lector — activando modo mock"))
                useMock = true
                return
            }
            reader = readers[0]
            // The first reader found is opened with cooperative priority. readerOpen becomes true
            // only after Open returns. If Open throws, readerOpen stays false and mock mode is
            // switched on.
            reader!!.Open(Reader.Priority.COOPERATIVE)
            readerOpen = true
        } catch (e: Throwable) {
            MyGymApp.logError(e)
            useMock = true
        }
    }

    @Synchronized
    fun closeReader() {
        // Close failures are swallowed. The fields are reset either way, so the next
        // ensureReaderOpen opens the reader afresh.
        try { reader?.Close() } catch (_: Exception) {}
        reader = null
        readerOpen = false
    }

    fun captureFingerprintAsync(onResult: (ByteArray?) -> Unit) {
        if (useMock) {
            // Mock results are still posted with runLater rather than called inline. Callers
            // therefore get their result the same way in both modes.
            Platform.runLater { onResult(mockCapture()) }
            return
        }
        val thread = Thread {
            val result = captureSingle()
            Platform.runLater { onResult(result) }
        }
        // This is a daemon thread, so a capture still waiting on the reader does not keep the JVM
        // running at exit.
        thread.isDaemon = true
        thread.start()
    }

    fun enrollFingerprintAsync(onProgress: (String) -> Unit, onResult: (ByteArray?) -> Unit) {
        if (useMock) {
            Platform.runLater { onResult(mockCapture()) }
            return
        }
        val thread = Thread {
            try {
                val result = enrollSync(onProgress)
                Platform.runLater { onResult(result) }
            } catch (e: Exception) {
                MyGymApp.logError(e)
                Platform.runLater { onResult(null) }
            }
        }
        thread.isDaemon = true
        thread.start()
    }

    private fun captureSingle(): ByteArray? {
        ensureReaderOpen()
        // If opening failed and mock mode was switched on, reader is null and the capture yields
        // null.
        val r = reader ?: return null
        try {
            val result = r.Capture(
                Fid.Format.ANSI_381_2004,
                Reader.ImageProcessing.IMG_PROC_DEFAULT,
                r.GetCapabilities().resolutions[0],
                -1
            )
            // Only a GOOD-quality capture that has an image becomes a template. Any other result
            // returns null, and the caller has to try again.
            if (result.quality == Reader.CaptureQuality.GOOD && result.image != null) {
                val engine = UareUGlobal.GetEngine()
                val fmd = engine.CreateFmd(result.image, Fmd.Format.ANSI_378_2004)
                return fmd.data
            }
        } catch (e: Exception) {
            MyGymApp.logError(e)
        }
        return null
    }

    private fun enrollSync(onProgress: (String) -> Unit): ByteArray? {
        ensureReaderOpen()
        val r = reader ?: return null
        try {
            val engine = UareUGlobal.GetEngine()
            var captureCount = 0
            val finalFmd = engine.CreateEnrollmentFmd(
                Fmd.Format.ANSI_378_2004,
                object : Engine.EnrollmentCallback {
                    // The engine calls this once for each capture it needs. Each call raises
                    // captureCount and posts a progress message before blocking on the reader, so
                    // the count also includes captures that are later rejected.
                    override fun GetFmd(format: Fmd.Format?): Engine.PreEnrollmentFmd? {
                        captureCount++
                        Platform.runLater {
                            onProgress("Captura $captureCount de 4... ponga el mismo dedo")
                        }
                        val result = r.Capture(
                            Fid.Format.ANSI_381_2004,
                            Reader.ImageProcessing.IMG_PROC_DEFAULT,
                            r.GetCapabilities().resolutions[0],
                            -1
                        )
                        if (result.quality == Reader.CaptureQuality.GOOD && result.image != null) {
                            val fmd = try {
                                engine.CreateFmd(result.image, Fmd.Format.ANSI_378_2004)
                            } catch (e: Exception) { return null }
                            val prefmd = Engine.PreEnrollmentFmd()
                            prefmd.fmd = fmd
                            prefmd.view_index = 0
                            return prefmd
                        }
                        return null
                    }
                }
            )
            // A null enrollment result from the engine becomes a null result for the caller.
            return finalFmd?.data
        } catch (e: Exception) {
            MyGymApp.logError(e)
        }
        return null
    }

    fun compareFingerprints(enrolledData: ByteArray, probeData: ByteArray): Boolean {
        // In mock mode, two templates match only when their bytes are identical.
        if (useMock) return enrolledData.contentEquals(probeData)
        try {
            val engine = UareUGlobal.GetEngine()
            val importer = UareUGlobal.GetImporter()
            // Both arrays are imported as ANSI 378-2004, the format that captureSingle and
            // enrollSync produce.
            val enrolledFmd = importer.ImportFmd(enrolledData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004)
            val probeFmd = importer.ImportFmd(probeData, Fmd.Format.ANSI_378_2004, Fmd.Format.ANSI_378_2004)
            // A lower score means a closer match, so a score below the threshold counts as the
            // same finger. Any error during import or comparison returns false.
            val falseMatchRate = engine.Compare(enrolledFmd, 0, probeFmd, 0)
            // Roughly a 1 in 100000 false match rate (Int.MAX_VALUE / 100000)
            return falseMatchRate < 21474
        } catch (e: Exception) {
            MyGymApp.logError(e)
        }
        return false
    }

    private fun mockCapture(): ByteArray =
        System.currentTimeMillis().toString().toByteArray()
}
