/*
 * Stand-in for the DigitalPersona U.are.U SDK, a fingerprint reader's vendor library that no
 * registry serves. It is not the vendor's code: it holds only what FingerprintService calls, and
 * its one reader reads the "finger" from a file (system property uareu.finger, default finger.txt
 * in the working directory) instead of a device.
 */
package com.digitalpersona.uareu

import java.io.File

/** A captured image; here, the bytes of the finger file. */
class Fid(val data: ByteArray) {
    enum class Format { ANSI_381_2004 }
}

/** A fingerprint template; here, the bytes of the captured image. */
class Fmd(val format: Format, val data: ByteArray) {
    enum class Format { ANSI_378_2004 }
}

class Reader {
    enum class Priority { COOPERATIVE }
    enum class ImageProcessing { IMG_PROC_DEFAULT }
    enum class CaptureQuality { GOOD, NO_FINGER }

    class Capabilities(val resolutions: IntArray)
    class CaptureResult(val quality: CaptureQuality, val image: Fid?)

    fun Open(priority: Priority) {}

    fun Close() {}

    fun GetCapabilities() = Capabilities(intArrayOf(500))

    /** Returns at once: a missing or empty finger file captures no image. */
    fun Capture(format: Fid.Format, processing: ImageProcessing, resolution: Int, timeout: Int): CaptureResult {
        val file = File(System.getProperty("uareu.finger", "finger.txt"))
        val data = if (file.isFile) file.readBytes() else ByteArray(0)
        return if (data.isEmpty()) CaptureResult(CaptureQuality.NO_FINGER, null)
        else CaptureResult(CaptureQuality.GOOD, Fid(data))
    }
}

/** The readers attached; the stand-in always finds its one reader. */
class ReaderCollection : ArrayList<Reader>() {
    fun GetReaders() {
        clear()
        add(Reader())
    }
}

class Engine {
    class PreEnrollmentFmd {
        var fmd: Fmd? = null
        var view_index = 0
    }

    interface EnrollmentCallback {
        fun GetFmd(format: Fmd.Format?): PreEnrollmentFmd?
    }

    fun CreateFmd(image: Fid, format: Fmd.Format) = Fmd(format, image.data)

    /** Asks for four captures; the enrolled template is the last one, or null once one fails. */
    fun CreateEnrollmentFmd(format: Fmd.Format, callback: EnrollmentCallback): Fmd? {
        var enrolled: Fmd? = null
        repeat(4) { enrolled = callback.GetFmd(format)?.fmd ?: return null }
        return enrolled
    }

    /** The dissimilarity score: 0 for identical templates, Int.MAX_VALUE otherwise. */
    fun Compare(fmd1: Fmd, view1: Int, fmd2: Fmd, view2: Int) =
        if (fmd1.data.contentEquals(fmd2.data)) 0 else Int.MAX_VALUE
}

class Importer {
    fun ImportFmd(data: ByteArray, from: Fmd.Format, to: Fmd.Format) = Fmd(to, data)
}

object UareUGlobal {
    fun GetReaderCollection() = ReaderCollection()
    fun GetEngine() = Engine()
    fun GetImporter() = Importer()
}
