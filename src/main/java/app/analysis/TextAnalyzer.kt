/*
 * Runs ML Kit Latin text recognition on camera frames and joins every recognized element, in
 * block, line and element order, into one string with no separators. After each element is
 * appended, the string is searched for two 44-character passport MRZ lines, whose patterns total
 * 1+1+3+39 and 9+1+3+6+1+1+6+1+14+1+1 characters. When both lines are found, their concatenation
 * goes to MrzParser, and records whose four check-digit flags all hold are sent to the
 * CaptureController.
 */
package app.analysis

import android.content.Context
import app.camera.BaseImageAnalyzer
import app.camera.CaptureController
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import mrz.parse.MrzParser
import java.util.regex.Pattern

class TextAnalyzer(context: Context, private val listener: CaptureController) :
    BaseImageAnalyzer(context) {
    private val recognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val parser = MrzParser()

    /**
     * Holds only the current frame's text; onResults clears it before appending.
     */
    private var recognizedText = ""

    override fun stop() {
        super.stop()
        recognizer.close()
    }

    override fun detectImage(image: InputImage): Task<Text> {
        return recognizer.process(image)
    }

    override fun onResults(o: Any, w: Float, h: Float) {
        val result = o as Text
        recognizedText = ""
        for (block in result.textBlocks) {
            for (line in block.lines) {
                for (element in line.elements) {
                    try {
                        // Elements are joined without spaces, so an MRZ line split across several
                        // elements can still match as one run of characters.
                        recognizedText += element.text

                        @Suppress("RegExpRedundantEscape")
                        val firstLinePattern =
                            Pattern.compile("(P[A-Z0-9<]{1})([A-Z]{3})([A-Z0-9<]{39})")
                        val firstLineMatcher = firstLinePattern.matcher(recognizedText)

                        @Suppress("RegExpRedundantEscape")
                        val secondLinePattern =
                            Pattern.compile("([A-Z0-9<]{9})([0-9]{1})([A-Z]{3})([0-9]{6})([0-9]{1})([M|F|X|<]{1})([0-9]{6})([0-9]{1})([A-Z0-9<]{14})([0-9<]{1})([0-9]{1})")
                        val secondLineMatcher = secondLinePattern.matcher(recognizedText)

                        // The search runs after every appended element, so once both lines match,
                        // each later element in the same frame repeats the parse, and the listener
                        // can be called several times for one frame.
                        if (firstLineMatcher.find() && secondLineMatcher.find()) {
                            // group(0) is the whole match, so the parser receives the two
                            // 44-character lines joined as 88 characters.
                            val mrz = firstLineMatcher.group(0) + secondLineMatcher.group(0)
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
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onFailure(t: Throwable) {
    }
}
