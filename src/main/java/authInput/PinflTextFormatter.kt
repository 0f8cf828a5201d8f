package authInput

import androidx.constraintlayout.widget.ConstraintLayout
import app.core.DocumentValidator
import uz.myid.android.sdk.presentation.auth.MyIdAuth

internal class PinflTextFormatter(
    val auth: MyIdAuth
) : (Boolean, String) -> Unit {
    override operator fun invoke(hasFocus: Boolean, inputText: String) {
        val s = MyIdAuth.sessionCounter
        auth.inputDate.refreshState()
        // Reacts only when the text differs from the stored serial.
        if (inputText != auth.passportSerial) {
            // Focus moves to the date field only while this field has focus.
            if (hasFocus)
                (auth.inputDate as ConstraintLayout).requestFocus()

            if (DocumentValidator.hasValidChecksum(inputText)) {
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

        // Stored last, so the next call compares against this input.
        auth.passportSerial = inputText
    }
}
