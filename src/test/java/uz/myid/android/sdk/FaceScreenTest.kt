/*
 * Tests the face-capture screen under Robolectric. It covers the layout in both camera shapes, the
 * guidance the FaceGraphicView overlay shows for different face boxes, and the countdown that ends
 * in a capture. It also covers the path from an ImageProxy to a bitmap and on to the host. Faces
 * are handed straight to the overlay, and frames are built by hand with Image and
 * java.lang.reflect.Proxy, so no camera is bound. Work posted from other threads is let through by
 * polling in real time while idling the main looper.
 */
package uz.myid.android.sdk

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import app.camera.CaptureResult
import app.camera.ImageCaptureJob
import com.google.mlkit.vision.face.Face
import example.HostActivity
import faceDetection.ImageCaptureCallback
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdCameraShape
import uz.myid.android.sdk.capture.MyIdConfig
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.view.FaceGraphicView
import uz.myid.android.sdk.presentation.MyIdFaceDetection
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class FaceScreenTest {

    /**
     * Sets the shape in SdkState before building, since the aspect ratios of the preview and the
     * overlay follow it.
     */
    private fun screen(shape: MyIdCameraShape = MyIdCameraShape.CIRCLE): MyIdFaceDetection {
        SdkState.cameraShapeValue = shape
        return Robolectric.buildActivity(MyIdFaceDetection::class.java).setup().get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the timer thread and the background work post to the main thread until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Gives up after five seconds without failing, leaving the caller's next assertion to
        // report it; the sleep lets other threads progress before their posts are run.
        val until = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle()
        }
    }

    @Test
    fun opensInBothCameraShapesAndDraws() {
        // CIRCLE maps to a 1:1 ratio and ELLIPSE to 3:4, on both the preview and the overlay.
        for ((shape, ratio) in listOf(MyIdCameraShape.CIRCLE to "1:1", MyIdCameraShape.ELLIPSE to "3:4")) {
            val face = screen(shape)
            val preview = face.findViewById<PreviewView>(R.id.myidFacePreview)
            assertEquals(ratio, (preview.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
            val graphic = face.findViewById<FaceGraphicView>(R.id.myidFaceGraphic)
            assertEquals(ratio, (graphic.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
            // A nonzero width proves that layout ran; Bitmap.createBitmap on the next line would
            // throw on a zero size.
            assertTrue(graphic.width > 0)
            // Draws once into an offscreen bitmap to run the overlay's drawing code in this shape.
            graphic.draw(Canvas(Bitmap.createBitmap(graphic.width, graphic.height, Bitmap.Config.ARGB_8888)))
            assertEquals(View.VISIBLE, face.findViewById<View>(R.id.myidButtonBack).visibility)
        }
    }

    /** Hands one detected face to the overlay, as the analyzer does, and returns the message shown. */
    private fun MyIdFaceDetection.detect(box: RectF, yaw: Float = 0f, eyes: Float = 0.9f): String {
        val graphic = findViewById<FaceGraphicView>(R.id.myidFaceGraphic)
        // Reset to 0 before every call, so each detection starts from the same value of this field
        // whatever the previous call left.
        graphic.lastFaceCheckTime = 0
        // Only yaw and the two eye values vary; box is the rectangle the overlay measures against
        // its own size.
        graphic.onFaceDetected(Face(Rect(), 0f, yaw, 0f, eyes, eyes), box)
        // idle() runs the main-thread update of the message before the message is read.
        idle()
        return findViewById<TextView>(R.id.myidFaceMessage).text.toString()
    }

    @Test
    fun guidanceFollowsTheFace() {
        val face = screen()
        // Boxes scale with the overlay height: at 1000 px, good spans 150 to 850 across and 120 to
        // 850 down.
        val size = face.findViewById<FaceGraphicView>(R.id.myidFaceGraphic).height.toFloat()
        val good = RectF(size * 0.15f, size * 0.12f, size * 0.85f, size * 0.85f)
        // A box only 0.3 of the height tall, one taller than the view, and one reaching 0.2 of the
        // height past the left edge each give their own message.
        assertEquals(face.getString(R.string.myid_msg_face_zoom_out), face.detect(RectF(good.left, good.top, good.right, good.top + size * 0.3f)))
        assertEquals(face.getString(R.string.myid_msg_face_zoom_in), face.detect(RectF(0f, 0f, size, size * 1.1f)))
        assertEquals(face.getString(R.string.myid_msg_face_in_oval), face.detect(RectF(-size * 0.2f, good.top, good.right, good.bottom)))
        // A well-placed box still fails on a yaw of 30 or on eye values of 0.1.
        assertEquals(face.getString(R.string.myid_msg_face_head_rotation), face.detect(good, yaw = 30f))
        assertEquals(face.getString(R.string.myid_msg_face_eyes_open), face.detect(good, eyes = 0.1f))
        // The defaults, yaw 0 and eyes 0.9, pass every check, so hold steady appears once the
        // timer's post runs, with the delay counter shown.
        face.detect(good)
        val message = face.findViewById<TextView>(R.id.myidFaceMessage)
        waitUntil { message.text == face.getString(R.string.myid_msg_face_hold_steady) }
        assertEquals(face.getString(R.string.myid_msg_face_hold_steady), message.text)
        assertEquals(View.VISIBLE, face.findViewById<View>(R.id.myidFaceDelay).visibility)
    }

    @Test
    fun holdingStillCountsDownAndCaptures() {
        val face = screen()
        val size = face.findViewById<FaceGraphicView>(R.id.myidFaceGraphic).height.toFloat()
        val layout = face.findViewById<View>(R.id.myidFaceLayout)
        face.detect(RectF(size * 0.15f, size * 0.12f, size * 0.85f, size * 0.85f))
        // A set of every delay text seen while polling, since a given count may be seen several
        // times or not at all between polls.
        val counts = mutableSetOf<String>()
        waitUntil {
            counts += face.findViewById<TextView>(R.id.myidFaceDelay).text.toString()
            // Polling ends once the face layout stops being VISIBLE.
            layout.visibility != View.VISIBLE
        }
        assertTrue(counts.toString(), counts.containsAll(listOf("1", "2")))
        // stop() took the picture: the face layout gave way; with no camera bound the capture fails
        assertTrue(face.findViewById<View>(R.id.myidAdviceView).visibility == View.VISIBLE)
    }

    /** A camera frame whose first plane holds [jpeg], as a JPEG capture delivers it. */
    private fun frame(jpeg: ByteArray): ImageProxy {
        // Only the buffer matters: strides and sizes are zero, and ByteBuffer.wrap shares the JPEG
        // array rather than copying it.
        val plane = object : Image.Plane() {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        }
        val image = object : Image() {
            override fun getFormat() = ImageFormat.JPEG
            override fun getWidth() = 0
            override fun getHeight() = 0
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = arrayOf<Plane>(plane)
            override fun close() = Unit
        }
        // Every ImageInfo method answers 0; the ImageProxy answers getImage and getImageInfo, and
        // null for anything else.
        val info = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageInfo::class.java)) { _, _, _ -> 0 }
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getImage" -> image
                "getImageInfo" -> info
                else -> null
            }
        } as ImageProxy
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG with javax.imageio.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it)
    }.toByteArray()

    @Test
    fun captureJobTurnsAJpegIntoABitmap() {
        val face = screen()
        // runBlocking waits for the suspending run(); a 480×640 JPEG decodes into a bitmap of
        // nonzero width.
        val result = runBlocking { ImageCaptureJob(frame(jpeg(480, 640)), face).run() }
        assertTrue(result is CaptureResult.SuccessResult)
        assertTrue((result as CaptureResult.SuccessResult).bitmap.width > 0)
    }

    @Test
    fun failedCaptureShowsTheBlurAdvice() {
        val face = screen()
        // A capture error alone brings up the advice view with the blur title.
        ImageCaptureCallback(face).onError(ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "no camera", null))
        idle()
        assertEquals(View.VISIBLE, face.findViewById<View>(R.id.myidAdviceView).visibility)
        assertEquals(face.getString(R.string.myid_title_blur_detected), face.adviceView.adviceTitle.text)
    }

    /** A FACE run from the host, the photo handed to the screen as the capture path does. */
    private fun faceRun(withPhoto: Boolean): String {
        // A fresh host for each call, so the two runs in the test do not share queued intents.
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        host.start(MyIdConfig.builder("client").withEntryType(MyIdEntryType.FACE).withPhoto(withPhoto).build())
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        val face = Robolectric.buildActivity(MyIdFaceDetection::class.java, intent).setup().get()
        // Passes the JPEG frame as a successful capture; the screen finishes with 100 only after
        // background work, hence the wait.
        ImageCaptureCallback(face).onCaptureSuccess(frame(jpeg(480, 640)))
        waitUntil { face.isFinishing }
        assertEquals(100, shadowOf(face).resultCode)
        // The host gets an empty Intent, so its photo=true or photo=false output cannot come from
        // result extras.
        shadowOf(host).receiveResult(intent, shadowOf(face).resultCode, Intent())
        return host.output.text.toString()
    }

    @Test
    fun faceEntryReturnsThePhotoOnlyWhenAskedFor() {
        // Both runs report a null code and comparison; only the photo flag follows withPhoto.
        assertEquals("code=null comparison=null photo=true", faceRun(withPhoto = true))
        assertEquals("code=null comparison=null photo=false", faceRun(withPhoto = false))
    }
}

