/*
 * Runs the AUTH face flow from end to end against the backend object created for each test. The
 * face screen is handed a bitmap directly, posts its job and polls the status, and its result
 * reaches the host listener. The backend's base URL reaches the SDK through a system property that
 * is set before and cleared after each test. Fields on the backend object steer its answers
 * (pending polls, error status, result code and note) and record the requests it got, which the
 * tests inspect. Waiting combines real sleeps for the network threads with advancing the main
 * looper's clock.
 */
package uz.myid.android.sdk

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import auth.AccessTokenRepository
import backend.StandInBackend
import example.HostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.model.OrganizationDetails
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VerificationTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own backend.
     */
    private val backend = StandInBackend()
    private val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private lateinit var intent: Intent

    @Before
    fun pointAtTheStandIn() {
        // Set before any screen is built, so that AccessTokenRepository uses this backend's URL.
        System.setProperty(AccessTokenRepository.BASE_URL_PROPERTY, backend.baseUrl)
    }

    @After
    fun stop() {
        System.clearProperty(AccessTokenRepository.BASE_URL_PROPERTY)
        // Runs after every test, whether it passed or failed.
        backend.close()
    }

    /** An AUTH face screen started from the host with a passport number and birth date, handed a photo. */
    private fun capture(): MyIdFaceDetection {
        host.start(
            MyIdConfig.builder("client").withPassportData("AA1234567").withBirthDate("15.01.1990")
                .withThreshold(0.7f).withOrganizationDetails(OrganizationDetails("998712000000", null)).build()
        )
        // Kept in the field so that exchange() can return the result against this same intent.
        intent = shadowOf(host).nextStartedActivityForResult.intent
        val screen = Robolectric.buildActivity(MyIdFaceDetection::class.java, intent).setup().get()
        // Calling onPhotoCaptured directly skips the camera, and the 8×8 bitmap goes straight into
        // the request path.
        screen.onPhotoCaptured(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        return screen
    }

    /** Lets the requests run and the main thread's clock move on until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            // Advancing 100 ms of looper time each round lets delayed posts, such as the next
            // status poll, fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** The whole exchange from the host's side: what its listener showed. */
    private fun exchange(): String {
        val screen = capture()
        waitUntil { screen.isFinishing }
        // The host receives the screen's own result code along with an empty Intent.
        shadowOf(host).receiveResult(intent, shadowOf(screen).resultCode, Intent())
        return host.output.text.toString()
    }

    @Test
    fun successfulExchangeEndsWithTheCodeAndComparison() {
        assertEquals("code=code-job-2 comparison=0.93 photo=false", exchange())
        val job = backend.jobRequests.single()
        assertEquals("AA1234567", job.getString("passport_data"))
        // The birth date entered as 15.01.1990 is sent as 1990-01-15, and the threshold 0.7 is
        // sent as a number.
        assertEquals("1990-01-15", job.getString("birth_date"))
        assertEquals(0.7, job.getDouble("threshold"), 1e-6)
        assertEquals("oid-1", job.getString("oauth2_id"))
        assertEquals("Android", job.getJSONObject("device").getString("platform"))
    }

    @Test
    fun statusIsPolledWhileTheJobRuns() {
        backend.pendingPolls = 2
        assertEquals("code=code-job-2 comparison=0.93 photo=false", exchange())
        // Two pending answers followed by the final one make three request-status calls.
        assertEquals(3, backend.requests.count { it.endsWith("request-status") })
    }

    @Test
    fun failuresReachTheHostAs103WithTheirMessage() {
        // For a 400, the first detail's msg becomes the error text; a 500 body is passed through
        // as it is.
        backend.errorStatus = 400 to """{"detail":[{"msg":"Photo is too dark"}]}"""
        assertEquals("error 103: Photo is too dark", exchange())
        backend.errorStatus = 500 to "oops"
        assertEquals("error 103: oops", exchange())
        // ServerSocket(0) takes a free port and use closes it, so the next connection to that port
        // is refused and the no-connection message comes back.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty(AccessTokenRepository.BASE_URL_PROPERTY, "http://127.0.0.1:$closedPort/api/v1")
        assertEquals("error 103: Please connect to the Internet", exchange())
    }

    /** A status answer without a token, with [code] and [note]: the screen, once its advice shows. */
    private fun adviceFor(code: Int, note: String): MyIdFaceDetection {
        // Set before capture, so the status answer carries this code and note without a token.
        backend.resultCode = code
        backend.resultNote = note
        val screen = capture()
        waitUntil { screen.adviceView.visibility == View.VISIBLE }
        return screen
    }

    @Test
    fun livenessCodeShowsAdviceWithTryAgain() {
        val screen = adviceFor(22, "multiple faces")
        val advice = screen.adviceView
        assertEquals(screen.getString(R.string.myid_msg_multiple_faces_detected), advice.adviceTitle.text.toString())
        assertEquals(screen.getString(R.string.myid_msg_guide_multiple_faces), advice.adviceFirst.text.toString())
        // The call message includes the organization phone number configured in capture().
        assertTrue(advice.callMessage.text.contains("998712000000"))
        assertEquals(View.GONE, advice.buttonExit.visibility)
        assertEquals(screen.getString(R.string.myid_action_try_again), advice.buttonTryAgain.text.toString())
        // Try again hides the advice and brings back the face layout instead of finishing.
        advice.buttonTryAgain.performClick()
        assertEquals(View.VISIBLE, screen.faceLayout.visibility)
        assertEquals(View.GONE, advice.visibility)
    }

    @Test
    fun banShowsACountdown() {
        val screen = adviceFor(122, "5")
        val advice = screen.adviceView
        assertEquals(screen.getString(R.string.myid_title_ban_user).uppercase(), advice.adviceTitle.text.toString())
        // The note "5" shows as a zero-padded seconds count, and after one second of looper time
        // it reads 04.
        assertTrue(advice.adviceThird.text.toString(), advice.adviceThird.text.contains("05 seconds"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(advice.adviceThird.text.toString(), advice.adviceThird.text.contains("04 seconds"))
        // Exit finishes the screen.
        advice.buttonExit.performClick()
        assertTrue(screen.isFinishing)
    }
}
