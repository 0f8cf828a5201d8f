/*
 * Calls refreshState on the passport input, then stores each typed date-of-birth text on the auth
 * screen.
 */
package authInput

import uz.myid.android.sdk.presentation.auth.MyIdAuth

internal class DateMaskHandler(
    val auth: MyIdAuth
) : (String) -> Unit {
    override operator fun invoke(inputText: String) {
        auth.inputPassport.refreshState()

        auth.dateOfBirth = inputText
    }
}
