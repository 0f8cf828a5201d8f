/*
 * Checks MyIdConfig's builder and the path from HostActivity.start, through the choice of screen,
 * to the host's result listener. launch() starts the SDK from the host and takes the intent it
 * queued. deliver() plays the SDK's return: it writes SdkState as a screen would and feeds a
 * result code back. It then reads the text the host's listener wrote to its output view.
 */
package uz.myid.android.sdk

import android.content.Intent
import example.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.settings.SdkDefaults
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.model.OrganizationDetails
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import uz.myid.android.sdk.presentation.auth.MyIdAuth
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HostIntegrationTest {

    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /** Starts the SDK from the host and returns the screen it launched. */
    private fun launch(config: MyIdConfig): Intent {
        host.start(config)
        return shadowOf(host).nextStartedActivityForResult.intent
    }

    private fun builder() = MyIdConfig.builder("client")

    @Test
    fun builderKeepsThresholdInRangeRoundedAndFillsOrganizationDefaults() {
        // Thresholds from 0.5 to 0.99 are kept and rounded to two places, so 0.756 becomes 0.76;
        // anything outside that range, such as 0.995, 0.49 or NaN, becomes 0.5 rather than being
        // clamped.
        assertEquals(0.99f, builder().withThreshold(0.99f).build().threshold)
        assertEquals(0.5f, builder().withThreshold(0.5f).build().threshold)
        assertEquals(0.76f, builder().withThreshold(0.756f).build().threshold)
        assertEquals(0.5f, builder().withThreshold(0.995f).build().threshold)
        assertEquals(0.5f, builder().withThreshold(0.49f).build().threshold)
        assertEquals(0.5f, builder().withThreshold(Float.NaN).build().threshold)

        // An empty phone number and a null logo are replaced by SdkDefaults' phone and the
        // myid_logo drawable; values that are given are kept as they are.
        val organization = builder().withOrganizationDetails(OrganizationDetails("", null)).build().organizationDetails
        assertEquals(SdkDefaults.organization.phoneNumber, organization.phoneNumber)
        assertEquals(R.drawable.myid_logo, organization.logo)
        val own = builder().withOrganizationDetails(OrganizationDetails("998901234567", 7)).build().organizationDetails
        assertEquals(OrganizationDetails("998901234567", 7), own)
    }

    @Test
    fun createIntentPicksTheScreen() {
        val face = MyIdFaceDetection::class.java.name
        // Passport data with a valid birth date skips the form and goes straight to the face
        // screen; an SDK hash or the FACE entry type does the same.
        val documentData = builder().withPassportData("AA1234567").withBirthDate("15.01.1990").build()
        assertEquals(face, launch(documentData).component?.className)
        assertEquals("AA1234567", SdkState.passportData)
        assertEquals(face, launch(builder().withSdkHash("0123456789abcdef0123456789abcdef").build()).component?.className)
        assertEquals(face, launch(builder().withEntryType(MyIdEntryType.FACE).build()).component?.className)
        // Month 13 makes the birth date invalid, so the form opens instead.
        val badDate = builder().withPassportData("AA1234567").withBirthDate("15.13.1990").build()
        assertEquals(MyIdAuth::class.java.name, launch(badDate).component?.className)
    }

    @Test
    fun configuredLocaleReachesTheScreen() {
        val intent = launch(builder().withEntryType(MyIdEntryType.FACE).withLocale(Locale("ru")).build())
        val screen = Robolectric.buildActivity(MyIdFaceDetection::class.java, intent).setup().get()
        // The locale set on the config is applied to the launched screen's resources.
        assertEquals("ru", screen.resources.configuration.locales[0].language)
    }

    /** Sends [code] back to the host as the SDK's result and returns what its listener showed. */
    private fun deliver(code: Int, screenStores: () -> Unit = {}): String {
        val intent = launch(builder().withExternalId("ext").withThreshold(0.7f).build())
        // Runs after launch, as a screen writing its outcome into SdkState would.
        screenStores()
        shadowOf(host).receiveResult(intent, code, Intent())
        // After the result, the state is reset: externalId goes back to empty and the threshold
        // from 0.7 back to 0.5.
        assertEquals("", SdkState.externalId)
        assertEquals(0.5f, SdkState.threshold)
        return host.output.text.toString()
    }

    @Test
    fun resultsReachTheHostListenerAndStateIsReset() {
        // Code 100 prints the stored result's code and comparison, 103 the stored exception's
        // message, 102 the permissions string with nothing stored, and 0 just "exited".
        assertEquals("code=CODE-1 comparison=0.93 photo=false", deliver(100) {
            SdkState.defaultResultValue = MyIdResult(null, "CODE-1", 0.93)
        })
        assertEquals("error 103: server said no", deliver(103) {
            SdkState.defaultExceptionValue = MyIdException("server said no", 103)
        })
        assertEquals("error 102: " + host.getString(R.string.myid_msg_permissions_not_granted), deliver(102))
        assertEquals("exited", deliver(0))
    }
}
