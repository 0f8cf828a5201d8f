/*
 * Runs the front-camera face capture screen and returns its outcome through SdkState plus a result
 * code. Camera use cases are bound once the permission is granted and the camera provider has
 * arrived. A FaceAnalyzer draws on FaceGraphicView, and this activity is set as the view's
 * CaptureController, so stop() takes the photo. The photo either finishes the screen at once or is
 * sent through PhotoCaptureViewModel. The view model's result state then either finishes the
 * screen or shows an advice screen, from which the user can retry by rebinding the camera.
 */
package uz.myid.android.sdk.presentation

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModelProvider
import app.analysis.FaceAnalyzer
import app.camera.CameraProviderViewModel
import app.camera.CaptureController
import app.camera.ImageListener
import app.capture.LocalizedActivity
import app.capture.PhotoCaptureViewModel
import app.config.CameraConstants
import app.core.DeviceIdHolder
import app.ui2.formatDuration
import app.ui2.highlightSubstring
import app.ui2.hide
import app.ui2.hideKeyboard
import app.ui2.initSentry
import app.ui2.launchOnStarted
import app.ui2.registerPermissionsLauncher
import app.ui2.setBlackSystemBars
import app.ui2.setCompoundDrawables
import app.ui2.setDebouncedClickListener
import app.ui2.setMaxBrightness
import app.ui2.setVisibleOrGone
import app.ui2.show
import client.ClientModule
import com.google.mlkit.common.MlKitException
import model.MyIdLivenessAdviceModel
import model.MyIdResultModel
import mrz.parse.MrzRecord
import faceDetection.ImageCaptureCallback
import sdk.settings.SdkState
import auth.ApiResult
import java.util.Locale
import java.util.UUID
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdCameraShape
import uz.myid.android.sdk.capture.MyIdEntryType
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.capture.MyIdResult
import uz.myid.android.sdk.capture.view.FaceGraphicView
import uz.myid.android.sdk.presentation.designsystem.AdviceView
import uz.myid.android.sdk.presentation.designsystem.LoadingView

/**
 * Acts as the CaptureController for the face overlay and as the target of ImageCaptureCallback. It
 * swaps between three panels: the camera layout, the loading view and the advice view.
 */
internal class MyIdFaceDetection : LocalizedActivity(), CaptureController {

    /**
     * The camera panel. It is hidden while a picture is taken or advice is shown, and resetUi
     * shows it again.
     */
    val faceLayout by lazy { findViewById<ConstraintLayout>(R.id.myidFaceLayout) }
    private val previewView by lazy { findViewById<PreviewView>(R.id.myidFacePreview) }
    private val faceGraphicView by lazy { findViewById<FaceGraphicView>(R.id.myidFaceGraphic) }
    private val messageView by lazy { findViewById<TextView>(R.id.myidFaceMessage) }
    private val delayView by lazy { findViewById<TextView>(R.id.myidFaceDelay) }
    private val backButton by lazy { findViewById<ImageButton>(R.id.myidButtonBack) }
    private val orgLogo by lazy { findViewById<ImageView>(R.id.myidOrgLogo) }
    val loadingView by lazy { findViewById<LoadingView>(R.id.myidLoadingView) }
    val adviceView by lazy { findViewById<AdviceView>(R.id.myidAdviceView) }

    /**
     * Built directly rather than through a ViewModelProvider, so each activity instance gets its
     * own view model and result state.
     */
    private val viewModel by lazy {
        val client = ClientModule(this)
        val repository = client.repositoryHolder.repository
        PhotoCaptureViewModel(repository)
    }

    private val cameraSelector by lazy { CameraSelector.DEFAULT_FRONT_CAMERA }
    private val organizationPhone by lazy { SdkState.organizationValue.phoneNumber.orEmpty() }
    /**
     * Carries code 20, one of the codes onException turns into an advice screen with the blur
     * title instead of finishing.
     */
    val blurDetectedException by lazy {
        MyIdException(getString(R.string.myid_title_blur_detected), 20)
    }

    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var imageCapture: ImageCapture? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageListener: ImageListener? = null

    /**
     * Guards stop() so that repeated calls during one attempt take only one picture. It is cleared
     * only in resetUi.
     */
    private var captureInProgress = false
    /**
     * Kept so that finishWithResult can return it when SdkState.withPhoto is set. It is null until
     * a photo arrives.
     */
    private var capturedBitmap: Bitmap? = null

    /**
     * A field initializer, so it exists before onCreate. A grant binds the camera, which does
     * nothing until the provider is known. A denial finishes with SDK_NO_CAMERA_PERMISSION.
     */
    private val permissionLauncher = registerPermissionsLauncher { granted ->
        if (granted) bindCameraUseCases() else {
            setResult(SDK_NO_CAMERA_PERMISSION, Intent())
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBlackSystemBars()
        setContentView(R.layout.myid_face_detection)
        setMaxBrightness()
        hideKeyboard()

        initSentry()

        // The preview and the overlay get the same ratio so the drawn face shape lines up with the
        // camera image. ELLIPSE gives 3:4, and any other shape gives 1:1.
        val ratio = if (SdkState.cameraShapeValue == MyIdCameraShape.ELLIPSE) "3:4" else "1:1"
        (previewView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = ratio
        (faceGraphicView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = ratio

        // Starts with the camera panel visible, the loading and advice views hidden, and the
        // capture guard cleared.
        resetUi()
        orgLogo.setImageResource(SdkState.organizationValue.logo ?: R.drawable.myid_logo)

        // Connects overlay callbacks to this activity's stop, start, showMessage and onMrzRecord.
        faceGraphicView.cameraListener = this

        backButton.setDebouncedClickListener { onBackPressed() }
        adviceView.callLayout.setDebouncedClickListener {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$organizationPhone")))
        }
        // resetUi must run before rebinding so captureInProgress is false again and the next
        // stop() can take a picture; the shown error goes back to Idle so a restarted result
        // collector does not show it again over the new attempt.
        adviceView.buttonTryAgain.setDebouncedClickListener {
            viewModel.resultState.value = ApiResult.Idle
            resetUi()
            bindCameraUseCases()
        }
        adviceView.buttonExit.setDebouncedClickListener { finish() }

        // Reuses the device id stored in private preferences, or creates a random one and stores
        // it on first run. If preference access throws, a random id is used that is not stored, so
        // the next launch gets another.
        runCatching {
            val sharedPreferences = getSharedPreferences("MYID_SHARED_PREFS", Context.MODE_PRIVATE)
            DeviceIdHolder.value = sharedPreferences.getString("MYID_UNIQUE_ID", null)
                ?: UUID.randomUUID().toString().also {
                    sharedPreferences.edit {
                        putString("MYID_UNIQUE_ID", it)
                    }
                }
        }.onFailure {
            DeviceIdHolder.value = UUID.randomUUID().toString()
        }
        // Must come after DeviceIdHolder is filled, since the view model keeps its own copy.
        viewModel.deviceId = DeviceIdHolder.value

        // Success finishes with the response data. Failure goes to onException. Any other state,
        // such as Idle, is ignored, which is why handled errors are set back to Idle.
        launchOnStarted {
            viewModel.resultState.collect { state ->
                when (state) {
                    is ApiResult.Success -> finishWithResult(state.response.data)
                    is ApiResult.Failure -> onException(state.exception)
                    else -> Unit
                }
            }
        }
        launchOnStarted {
            viewModel.statusMessage.collect { loadingView.setMessage(it) }
        }
        // Only refreshes the remaining-time line while the countdown runs. The text and the start
        // of the countdown come from onException when code 122 has a positive time.
        launchOnStarted {
            viewModel.countdownFlow.collect { timer ->
                if (timer.isActive) {
                    val ttl = formatDuration(timer.value)
                    adviceView.adviceThird.highlightSubstring(
                        getString(R.string.myid_msg_try_again_in_time, ttl), ttl
                    )
                }
            }
        }

        // Each provider emission is stored and triggers a bind. This and the permission grant can
        // arrive in either order, and bindCameraUseCases returns early while the provider is still
        // null.
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(CameraProviderViewModel::class.java).cameraProviderLiveData.observe(this) { provider ->
                cameraProvider = provider
                bindCameraUseCases()
            }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to the screen goes through the permission callback
        // again and rebinds the camera when it is granted.
        permissionLauncher.launch(CameraConstants.CAMERA_PERMISSIONS)
    }

    override fun onPause() {
        super.onPause()
        // Stops frame analysis while paused. Analysis restarts only through a later rebind, which
        // creates a new analyzer.
        imageListener?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        imageListener?.stop()
    }

    /**
     * Hides the camera and advice panels and shows loading before the picture is taken. Any
     * further calls return at once until resetUi clears the flag. The callback object gets this
     * activity and runs on the main thread.
     */
    override fun stop() {
        if (captureInProgress) return
        captureInProgress = true
        imageListener?.stop()
        faceGraphicView.reset()

        faceLayout.hide()
        adviceView.hide()
        loadingView.show()

        imageCapture?.takePicture(
            ContextCompat.getMainExecutor(this), ImageCaptureCallback(this)
        )
    }

    /**
     * Nothing to do on start. Analysis already runs once the analyzer is bound.
     */
    override fun start() = Unit

    /**
     * Shows the countdown view only for a positive delay. For example, 3 shows "3", while 0 hides
     * the view even though its text is still set.
     */
    override fun showMessage(message: String, delay: Int) {
        messageView.text = message
        delayView.setVisibleOrGone(delay > 0)
        delayView.text = delay.toString()
    }

    /**
     * This screen reads faces only, so MRZ records are ignored.
     */
    override fun onMrzRecord(mrz: MrzRecord) = Unit

    /**
     * Unbinds every use case, then binds preview, analysis and capture to this lifecycle with
     * separate calls. A failure in one is printed and the others are still bound. All three use
     * the portrait or landscape size chosen from the current orientation.
     */
    private fun bindCameraUseCases() {
        val cameraProvider = cameraProvider ?: return
        cameraProvider.unbindAll()

        preview?.let { cameraProvider.unbind(it) }
        preview = Preview.Builder()
            .setTargetResolution(if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                CameraConstants.PORTRAIT_SIZE
            } else CameraConstants.LANDSCAPE_SIZE)
            .build()
        preview?.setSurfaceProvider(previewView.surfaceProvider)
        runCatching {
            cameraProvider.bindToLifecycle(this, cameraSelector, preview)
        }.onFailure { it.printStackTrace() }

        bindImageAnalysis()

        imageCapture?.let { cameraProvider.unbind(it) }
        // Uses maximum-quality mode and JPEG quality 100 for the photo that stop() takes.
        imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setTargetResolution(if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                CameraConstants.PORTRAIT_SIZE
            } else CameraConstants.LANDSCAPE_SIZE).setJpegQuality(100).build()
        runCatching {
            cameraProvider.bindToLifecycle(this, cameraSelector, imageCapture)
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Replaces the analyzer on each bind: the old use case is unbound and the old listener stopped
     * first. If the FaceAnalyzer constructor throws, the function returns before assigning, so the
     * stopped listener stays in the field and no analysis use case is bound.
     */
    private fun bindImageAnalysis() {
        val cameraProvider = cameraProvider ?: return

        imageAnalysis?.let { cameraProvider.unbind(it) }
        imageListener?.stop()
        imageListener = runCatching {
            FaceAnalyzer(this, faceGraphicView)
        }.getOrElse { return }

        imageAnalysis = ImageAnalysis.Builder().setTargetResolution(if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            CameraConstants.PORTRAIT_SIZE
        } else CameraConstants.LANDSCAPE_SIZE).build()
        // Frames are analysed on the main thread. Only MlKitException is caught and printed per
        // frame; any other exception from analyze is not caught here.
        imageAnalysis?.setAnalyzer(ContextCompat.getMainExecutor(this)) {
            try {
                imageListener?.analyze(it)
            } catch (e: MlKitException) {
                e.printStackTrace()
            }
        }
        runCatching {
            cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis)
        }.onFailure { it.printStackTrace() }
    }

    /**
     * Restores the loading text to the sending-photo message so a later attempt starts with it.
     * The retry button also calls this before rebinding.
     */
    private fun resetUi() {
        captureInProgress = false
        viewModel.statusMessage.value = R.string.myid_msg_sending_photo
        loadingView.hide()
        adviceView.hide()
        faceLayout.show()
    }

    /**
     * Keeps the bitmap first, because finishWithResult reads capturedBitmap rather than a
     * parameter.
     */
    fun onPhotoCaptured(bitmap: Bitmap) {
        capturedBitmap = bitmap

        // The file named by SdkState.photoFileName is removed before the result is sent; a failure
        // here is printed and does not block the result.
        runCatching { deleteFile(SdkState.photoFileName) }
            .onFailure { it.printStackTrace() }
        // For the FACE entry type nothing is sent to the server; the result holds only the bitmap,
        // and only when withPhoto is set.
        if (SdkState.entryTypeValue == MyIdEntryType.FACE) finishWithResult(null)
        else viewModel.onPhotoCaptured(capturedBitmap)
    }

    /**
     * Has three outcomes: the access-limited screen, a liveness advice screen with a retry button,
     * or finishing with the error. For example, code 122 with message "90" shows the limit screen
     * and starts a 90-unit countdown. A message of "abc" or "0" makes the time 0 and finishes
     * instead. When SdkState.adviceOverride is not empty, every code other than 122 finishes with
     * the error.
     */
    fun onException(e: MyIdException) {
        // 122: access is limited for a while, the message holds the remaining time
        if (e.code == 122) {
            // A non-numeric or null message gives 0, which leads to the finishing branch below.
            val ttl = e.message?.toLongOrNull() ?: 0L
            if (ttl > 0L) {
                val ttlText = formatDuration(ttl)
                faceLayout.hide()
                loadingView.hide()
                adviceView.adviceGuide.hide()
                adviceView.adviceSecond.hide()
                // This screen offers exit only, with no retry, unlike the advice screen below.
                adviceView.buttonTryAgain.hide()
                adviceView.buttonExit.show()
                adviceView.adviceImage.setImageResource(R.drawable.myid_icon_access_limited)
                adviceView.adviceTitle.text = getString(R.string.myid_title_ban_user).uppercase(Locale.ROOT)
                adviceView.adviceFirst.setText(R.string.myid_msg_guide_ban_user)
                adviceView.adviceFirst.setCompoundDrawables(R.drawable.myid_icon_ban_first)
                adviceView.adviceFirst.show()
                adviceView.adviceThird.setCompoundDrawables(R.drawable.myid_icon_ban_second)
                adviceView.adviceThird.highlightSubstring(
                    getString(R.string.myid_msg_try_again_in_time, ttlText), ttlText
                )
                adviceView.adviceThird.show()
                viewModel.countdown.start(ttl)
                adviceView.callMessage.highlightSubstring(
                    getString(R.string.myid_msg_call_center, organizationPhone), organizationPhone
                )
                adviceView.show()
            } else {
                finishWithError(e)
            }
            // The state is put back to Idle so the error is not handled again when the result
            // collector restarts after the activity returns to the started state.
            viewModel.resultState.value = ApiResult.Idle
        } else if (SdkState.adviceOverride.isEmpty()) {
            // Codes outside this list, for example 23, finish with the error instead of showing
            // advice.
            val code = e.code
            // These codes get an advice screen instead of finishing with the error
            if (code == 3 || code == 14 || code == 20 || code == 21 || code == 22 ||
                code == 24 || code == 26 || code == 28 || code == 27
            ) {
                faceLayout.hide()
                loadingView.hide()
                // The reverse of the limit screen: retry is offered and exit is hidden.
                adviceView.buttonExit.hide()
                adviceView.buttonTryAgain.show()
                adviceView.adviceGuide.show()
                adviceView.adviceImage.setImageResource(R.drawable.myid_icon_error)
                val advice = when (code) {
                    21, 28 -> MyIdLivenessAdviceModel(
                        title = getString(R.string.myid_msg_face_not_detected),
                        first = getString(R.string.myid_msg_guide_head_rotation),
                        third = getString(R.string.myid_msg_guide_liveness_third),
                        firstIcon = R.drawable.myid_icon_not_face,
                        thirdIcon = R.drawable.myid_icon_advice_third
                    )
                    22 -> MyIdLivenessAdviceModel(
                        title = getString(R.string.myid_msg_multiple_faces_detected),
                        first = getString(R.string.myid_msg_guide_multiple_faces),
                        firstIcon = R.drawable.myid_icon_multiple_faces
                    )
                    24 -> MyIdLivenessAdviceModel(
                        title = getString(R.string.myid_msg_sunglasses_detected),
                        first = getString(R.string.myid_msg_guide_sunglasses),
                        firstIcon = R.drawable.myid_icon_sunglasses
                    )
                    26 -> MyIdLivenessAdviceModel(
                        title = getString(R.string.myid_msg_eyes_not_detected),
                        first = getString(R.string.myid_msg_guide_eyes_not_detected),
                        third = getString(R.string.myid_msg_guide_liveness_third),
                        firstIcon = R.drawable.myid_icon_eyes_opened,
                        thirdIcon = R.drawable.myid_icon_advice_third
                    )
                    27 -> MyIdLivenessAdviceModel(
                        title = getString(R.string.myid_msg_head_rotation_detected),
                        first = getString(R.string.myid_msg_guide_head_rotation),
                        firstIcon = R.drawable.myid_icon_not_face
                    )
                    else -> {
                        // Covers codes 3, 14 and 20. Code 20 gets the blur title, the others the
                        // liveness title, and all three fill every guide line.
                        val title = if (code == 20) {
                            getString(R.string.myid_title_blur_detected)
                        } else {
                            getString(R.string.myid_title_liveness_not_detected)
                        }
                        MyIdLivenessAdviceModel(
                            title,
                            getString(R.string.myid_msg_guide_liveness_first),
                            getString(R.string.myid_msg_guide_liveness_second),
                            getString(R.string.myid_msg_guide_liveness_third),
                            R.drawable.myid_icon_advice_first,
                            R.drawable.myid_icon_advice_second,
                            R.drawable.myid_icon_advice_third
                        )
                    }
                }
                adviceView.adviceTitle.text = advice.title
                adviceView.adviceFirst.text = advice.first
                adviceView.adviceFirst.setCompoundDrawables(advice.firstIcon)
                // Each guide line is shown only when its text is not empty, so models built
                // without second or third lines show fewer rows. For example, code 22 shows the
                // first line only if its second and third texts are empty.
                adviceView.adviceFirst.setVisibleOrGone(advice.first.isNotEmpty())
                adviceView.adviceSecond.text = advice.second
                adviceView.adviceSecond.setCompoundDrawables(advice.secondIcon)
                adviceView.adviceSecond.setVisibleOrGone(advice.second.isNotEmpty())
                adviceView.adviceThird.text = advice.third
                adviceView.adviceThird.setCompoundDrawables(advice.thirdIcon)
                adviceView.adviceThird.setVisibleOrGone(advice.third.isNotEmpty())
                // The phone number is highlighted in the call-center text, and tapping the call
                // area dials it.
                adviceView.callMessage.highlightSubstring(
                    getString(R.string.myid_msg_call_center, organizationPhone), organizationPhone
                )
                adviceView.show()
            } else {
                finishWithError(e)
            }
        } else {
            finishWithError(e)
        }
    }

    /**
     * With a null result, as on the FACE path, the code and comparison are null and only the
     * bitmap, if any, is returned. The result travels through SdkState, and the Intent is empty.
     */
    fun finishWithResult(result: MyIdResultModel?) {
        // The captured photo is returned only when withPhoto is set; otherwise the bitmap in
        // the result is null.
        val bitmap = if (SdkState.withPhoto) capturedBitmap else null
        val myidCode = result?.myidCode
        val comparison = result?.comparison
        SdkState.defaultResultValue = MyIdResult(bitmap, myidCode, comparison)

        setResult(SDK_OK, Intent())
        finish()
    }

    /**
     * The exception is stored in SdkState rather than the Intent, and SDK_ERROR tells the caller
     * to read it there.
     */
    private fun finishWithError(exception: MyIdException) {
        SdkState.defaultExceptionValue = exception
        setResult(SDK_ERROR, Intent())
        finish()
    }

    /**
     * Result codes set on finishing: success with a result, missing camera permission, and error
     * with an exception.
     */
    private companion object {

        const val SDK_OK = 100
        const val SDK_ERROR = 103
        const val SDK_NO_CAMERA_PERMISSION = 102
    }
}
