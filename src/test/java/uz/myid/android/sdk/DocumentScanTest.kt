/*
 * Exercises the document scan screen under Robolectric in both passport and ID-card modes. The
 * screen is driven directly through onMrzRecord and onRequestPermissionsResult, with no camera
 * involved. SdkState.isPassport is set before each build because the screen's layout and messages
 * follow it. MRZ samples are parsed with MrzParser and fed to the screen. The tests then drain the
 * queue of activities it started and hand results back.
 */
package uz.myid.android.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import mrz.parse.MrzParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.settings.SdkState
import uz.myid.android.sdk.presentation.MyIdDocumentDetection
import uz.myid.android.sdk.presentation.MyIdFaceDetection

@RunWith(RobolectricTestRunner::class)
class DocumentScanTest {

    /**
     * Two MRZ lines split by a newline; once parsed, the face-launch test expects them to yield
     * the passport AA1234567 and the birth date 15.01.1990.
     */
    private val uzbekPassport =
        "P<UZBTOSHMATOV<<ALISHER<<<<<<<<<<<<<<<<<<<<<\nAA12345678UZB9001158M31011593150190123456644"

    /**
     * Sets the mode first, since the guide the screen shows depends on it.
     */
    private fun scan(passport: Boolean): MyIdDocumentDetection {
        SdkState.isPassport = passport
        return Robolectric.buildActivity(MyIdDocumentDetection::class.java).setup().get()
    }

    /** The screens it started, leaving out the permission request. */
    private fun started(screen: MyIdDocumentDetection) =
        generateSequence { shadowOf(screen).nextStartedActivityForResult?.intent }.filter { it.component != null }.toList()

    /**
     * True only when the view itself is VISIBLE rather than INVISIBLE or GONE; the parent's
     * visibility is not checked.
     */
    private fun MyIdDocumentDetection.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun eachModeShowsItsGuide() {
        val passport = scan(passport = true)
        assertTrue(passport.shows(R.id.myidImageDocument) && !passport.shows(R.id.myidQrFrameView))
        assertEquals(passport.getString(R.string.myid_msg_passport), passport.findViewById<TextView>(R.id.myidDocumentMessage).text)
        val idCard = scan(passport = false)
        assertTrue(idCard.shows(R.id.myidQrFrameView) && !idCard.shows(R.id.myidImageDocument))
        assertEquals(idCard.getString(R.string.myid_msg_idcard), idCard.findViewById<TextView>(R.id.myidDocumentMessage).text)
    }

    @Test
    fun refusedCameraFinishesWith102() {
        val screen = scan(passport = true)
        val request = shadowOf(screen).lastRequestedPermission
        // Denies every requested permission, sizing the array to match the request; the screen
        // then finishes with 102.
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        assertTrue(screen.isFinishing)
        assertEquals(102, shadowOf(screen).resultCode)
    }

    @Test
    fun validRecordLaunchesTheFaceScreenOnceAndPassesItsResultOn() {
        val screen = scan(passport = true)
        val record = MrzParser().parseOrNull(uzbekPassport)!!
        // The record is fed twice, yet single() below expects exactly one face screen to have
        // started.
        screen.onMrzRecord(record)
        screen.onMrzRecord(record)
        val face = started(screen).single()
        assertEquals(MyIdFaceDetection::class.java.name, face.component?.className)
        assertEquals("AA1234567", SdkState.passportData)
        assertEquals("15.01.1990", SdkState.dateOfBirth)

        // The face screen's code 100 is passed on unchanged as this screen's result.
        shadowOf(screen).receiveResult(face, 100, Intent())
        assertTrue(screen.isFinishing)
        assertEquals(100, shadowOf(screen).resultCode)
    }

    @Test
    fun recordsFailingValidationAreIgnored() {
        val screen = scan(passport = true)
        // check digits hold, but the number is not in the passport or PINFL format
        screen.onMrzRecord(MrzParser().parseOrNull(
            "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10")!!)
        // born ten years ago: too young
        screen.onMrzRecord(MrzParser().parseOrNull(uzbekPassport)!!.copy(birthdate = "15.01.2016"))
        // Draining the queue keeps only intents that carry a component, so an empty list means no
        // screen was started.
        assertEquals(emptyList<Intent>(), started(screen))
    }
}
