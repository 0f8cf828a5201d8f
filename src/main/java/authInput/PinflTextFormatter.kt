/*
 * Handles each change of the passport-field text. It refreshes the date input, moves focus there
 * once the mask is complete, and fills it with a birth date taken from the digits when the text
 * passes the document checksum. The text is then kept in passportSerial, so a repeat of the same
 * text is not handled again.
 */
package authInput

import app.core.DocumentValidator
import uz.myid.android.sdk.presentation.auth.MyIdAuth

internal class PinflTextFormatter(
    val auth: MyIdAuth
) : (Boolean, String) -> Unit {
    override operator fun invoke(isComplete: Boolean, inputText: String) {
        auth.inputDate.refreshState()
        if (inputText != auth.passportSerial) {
            // Focus moves to the date field once the mask is complete.
            if (isComplete)
                auth.inputDate.requestFocus()

            if (DocumentValidator.hasValidChecksum(inputText)) {
                // Example: "3150590…" starts with '3', so the century is "19", and the digits give
                // "15.05.1990". Text shorter than seven characters throws, and runCatching turns
                // that into an empty string.
                auth.inputDate.setText(
                    runCatching {
                        // The first digit encodes the century of birth.
                        val century = when (inputText.first()) {
                            '1', '2' -> "18"
                            '3', '4' -> "19"
                            '5', '6' -> "20"
                            else -> ""
                        }

                        "${inputText.substring(1, 3)}.${
                            inputText.substring(
                                3,
                                5
                            )
                        }.${century + inputText.substring(5, 7)}"
                    }.getOrDefault("")
                )
            }
        }

        auth.passportSerial = inputText
    }
}
