/*
 * Scans camera frames for QR and Aztec codes with ML Kit and treats a code's raw payload as
 * machine-readable-zone text. detectImage hands each frame to the scanner, and onResults receives
 * the barcode list, parses the payload with MrzParser and forwards a record to the
 * CaptureController only when its four check-digit flags all hold. stop closes the scanner after
 * the base class has stopped.
 */
package app.analysis

import android.content.Context
import app.camera.BaseImageAnalyzer
import app.camera.CaptureController
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import mrz.parse.MrzParser

class BarcodeAnalyzer(context: Context, private val listener: CaptureController) :
    BaseImageAnalyzer(context) {
    private val scanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_AZTEC)
            .build()
    )
    private val parser = MrzParser()

    override fun stop() {
        super.stop()
        scanner.close()
    }

    override fun detectImage(image: InputImage): Task<List<Barcode>> {
        return scanner.process(image)
    }

    override fun onResults(o: Any, w: Float, h: Float) {
        @Suppress("UNCHECKED_CAST")
        val barcodeList = o as List<Barcode>
        if (barcodeList.isNotEmpty()) {
            var mrz = ""
            // Each iteration overwrites mrz, so only the last barcode's raw value is parsed, and a
            // null raw value becomes an empty string.
            for (barcode in barcodeList) {
                mrz = barcode.rawValue ?: ""
            }

            // Parse errors are printed and swallowed, so one bad frame does not end analysis.
            try {
                val record = parser.parseOrNull(mrz)
                if (record != null) {
                    val valid = record.finalHashValid
                            && record.documentNumberHashValid
                            && record.expiryDateHashValid
                            && record.birthdateHashValid
                    if (valid) {
                        listener.onMrzRecord(record)
                    }
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun onFailure(t: Throwable) {
    }
}
