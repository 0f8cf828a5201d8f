/*
 * Drives the MyIdAuth form under Robolectric. A host activity builds the SDK intent, and the form
 * is started from it. The tests type into the passport and birth-date fields, press Continue, and
 * check field errors, launched screens and the finishing result. Views are found by walking the
 * window's view tree for TextViews and matching their text against string resources. Each Continue
 * press and each dialog opening first advances the main looper by a second, so the form's click
 * debounce lets it through. Results from started screens are fed back with
 * shadowOf(form).receiveResult.
 */
package uz.myid.android.sdk

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import example.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.settings.SdkState
import ui.doctype.DocTypeDialogFragment
import uz.myid.android.sdk.capture.MyIdClient
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.presentation.MyIdDocumentDetection
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import uz.myid.android.sdk.presentation.auth.MyIdAuth
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AuthFormTest {

    /**
     * Built when the test instance is created, so every test gets its own host, and the intent
     * below can use it as context.
     */
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    /**
     * A config with only a client id and no document data; the first test checks that this makes
     * the intent target MyIdAuth.
     */
    private val intent = MyIdClient().createIntent(host, MyIdConfig.builder("client").build())
    /**
     * Lazy, so the activity is built only when first touched, after intent exists; within one test
     * every access reuses this one form.
     */
    private val form by lazy { Robolectric.buildActivity(MyIdAuth::class.java, intent).setup().get() }
    /**
     * Both inputs are compound views that each hold a myid_input child, so the lookup is scoped to
     * each container; the getters query again on every access.
     */
    private val number get() = form.inputPassport.findViewById<EditText>(R.id.myid_input)
    private val date get() = form.inputDate.findViewById<EditText>(R.id.myid_input)

    /**
     * Depth-first collection of every TextView under view, in child order; Buttons are included
     * because they subclass TextView.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Appends one character at a time so the field's masks see each keystroke as typing would,
     * unlike setText, which inserts the whole string at once.
     */
    private fun type(field: EditText, text: String) = text.forEach { field.text.append(it.toString()) }

    // Clicks closer than the debounce interval are ignored
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

    /**
     * later() runs first so that a second Continue in the same test is not swallowed by the
     * debounce; first() throws if no view shows the Continue label.
     */
    private fun clickContinue() {
        later()
        texts(form.window.decorView).first { it.text == form.getString(R.string.myid_action_continue) }.performClick()
    }

    /**
     * Returns an empty string when the message view is not visible, so an expected empty string
     * means the field shows no error.
     */
    private fun error(field: View) = field.findViewById<TextView>(R.id.myid_input_message)
        .let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    /**
     * Steps back from today by whole years, then by months: yearsAgo(14, 1) is the date 14 years
     * and one month ago, formatted dd.MM.yyyy with Locale.US so the digits stay ASCII.
     */
    private fun yearsAgo(years: Int, months: Int = 0): String = Calendar.getInstance().apply {
        add(Calendar.YEAR, -years)
        add(Calendar.MONTH, -months)
    }.let { SimpleDateFormat("dd.MM.yyyy", Locale.US).format(it.time) }

    @Test
    fun authConfigWithoutDocumentDataOpensTheForm() {
        assertEquals(MyIdAuth::class.java.name, intent.component?.className)
        val shown = texts(form.window.decorView).map { it.text.toString() }
        for (id in listOf(R.string.myid_title_authorization, R.string.myid_hint_serial_number, R.string.myid_hint_date_of_birth)) {
            assertTrue(shown.toString(), form.getString(id) in shown)
        }
    }

    @Test
    fun fieldsFollowTheirMasks() {
        // The passport field uppercases, drops the dash and stops after two letters and seven
        // digits, so "aa-12345678" becomes "AA1234567".
        type(number, "aa-12345678")
        assertEquals("AA1234567", number.text.toString())
        assertEquals("AA1234567", form.passportSerial)
        // Eight digits gain dots after the day and the month, giving "15.01.1990".
        type(date, "15011990")
        assertEquals("15.01.1990", date.text.toString())
        assertEquals("15.01.1990", form.dateOfBirth)

        number.setText("")
        // The same field also accepts a 14-digit number; the birth date stays 15.01.1990, matching
        // the digits 150190 that follow the first one.
        type(number, "31501901234566")
        assertEquals("31501901234566", number.text.toString())
        assertEquals("15.01.1990", date.text.toString())
    }

    @Test
    fun pastedPinflFillsTheBirthDate() {
        // setText inserts the number as a paste would; the expected date repeats digits two to
        // seven, 120105, as 12.01 with the year 2005.
        number.setText("51201050000008")
        assertEquals("12.01.2005", date.text.toString())
    }

    @Test
    fun continueShowsEachErrorOnItsField() {
        // Seven characters fall short of the full AA1234567 form, so the passport field reports
        // the error.
        type(number, "AA12345")
        type(date, "15011990")
        clickContinue()
        assertEquals(form.getString(R.string.myid_msg_enter_valid_data), error(form.inputPassport))

        // Completes the number to AA1234567, which clears its error, while "150119" leaves the
        // date at 15.01.19, which the date field rejects.
        type(number, "67")
        date.setText("")
        type(date, "150119")
        clickContinue()
        assertEquals("", error(form.inputPassport))
        assertEquals(form.getString(R.string.myid_msg_enter_valid_date), error(form.inputDate))

        date.setText("")
        // A full, well-formed date only ten years back fails the age check with its own message.
        type(date, yearsAgo(10).replace(".", ""))
        clickContinue()
        assertEquals(form.getString(R.string.myid_msg_enter_person_date), error(form.inputDate))
        // None of the failed presses started another screen.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun continueWithValidDataLaunchesTheFaceScreen() {
        type(number, "aa1234567")
        // Turned 14 a month ago: old enough
        val birthDate = yearsAgo(14, 1)
        type(date, birthDate.replace(".", ""))
        clickContinue()
        // The face screen is started for a result, and the entered values are then found in
        // SdkState.
        val started = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(MyIdFaceDetection::class.java.name, started.component?.className)
        assertEquals("AA1234567", SdkState.passportData)
        assertEquals(birthDate, SdkState.dateOfBirth)

        // A result code of 0 from the face screen leaves the form open so Continue can be pressed
        // again; 103 finishes the form and passes the same code on.
        shadowOf(form).receiveResult(started, 0, Intent())
        assertFalse(form.isFinishing)
        clickContinue()
        shadowOf(form).receiveResult(shadowOf(form).nextStartedActivityForResult.intent, 103, Intent())
        assertTrue(form.isFinishing)
        assertEquals(103, shadowOf(form).resultCode)
    }

    @Test
    fun backFinishesWithoutResult() {
        // A local walk like texts() that collects ImageButtons; the first one in tree order is
        // taken as the back button.
        fun buttons(view: View): List<ImageButton> = when (view) {
            is ImageButton -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
            else -> emptyList()
        }
        buttons(form.window.decorView).first().performClick()
        assertTrue(form.isFinishing)
        // Finishing without a set result leaves the result code at 0.
        assertEquals(0, shadowOf(form).resultCode)
    }

    /**
     * Opens the document-type dialog from the passport field's trailing button, taps the option
     * labelled with choice and returns the intent the form then started. idle() after each click
     * lets the fragment transaction and the click handler run. single() requires exactly one
     * dialog, so a second call works only because picking an option removed the first dialog.
     */
    private fun chooseDocument(choice: Int): Intent {
        later()
        form.inputPassport.findViewById<View>(R.id.myid_trailing_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = form.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        texts(dialog.requireView()).first { it.text == form.getString(choice) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(form).nextStartedActivityForResult.intent
    }

    @Test
    fun documentTypeDialogOpensTheScanInEachMode() {
        assertEquals(MyIdDocumentDetection::class.java.name, chooseDocument(R.string.myid_id_card).component?.className)
        // Choosing ID card clears SdkState.isPassport and choosing passport sets it; both open the
        // document scan.
        assertFalse(SdkState.isPassport)
        assertEquals(MyIdDocumentDetection::class.java.name, chooseDocument(R.string.myid_passport).component?.className)
        assertTrue(SdkState.isPassport)
    }

    @Test
    fun dismissedDocumentTypeDialogShowsAgain() {
        // Reusing one fragment instance checks that its view is rebuilt with the passport option
        // after each dismissal.
        val dialog = DocTypeDialogFragment()
        repeat(2) {
            dialog.showNow(form.supportFragmentManager, null)
            assertTrue(texts(dialog.requireView()).any { it.text == form.getString(R.string.myid_passport) })
            dialog.dismissNow()
        }
    }
}
