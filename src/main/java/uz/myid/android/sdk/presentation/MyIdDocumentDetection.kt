/*
 * Scans an identity document with the back camera and hands the result on to face detection. In
 * passport mode it runs text recognition; otherwise it scans barcodes. A ViewModel supplies the
 * camera provider, and on each resume camera permission is requested again. When the provider
 * arrives, or when permission is granted, bindCameraPreview rebinds the preview and then calls
 * bindImageAnalysis to attach a new analyzer. The analyzer reports to onMrzRecord, which stores
 * the first valid document number and birth date in SdkState and launches face detection, whose
 * result becomes this activity's result.
 */
package uz.myid.android.sdk.presentation

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.mlkit.common.MlKitException
import app.camera.CameraProviderViewModel
import app.camera.CaptureController
import app.camera.ImageListener
import app.capture.LocalizedActivity
import app.analysis.BarcodeAnalyzer
import app.analysis.TextAnalyzer
import app.config.CameraConstants
import app.core.DateValidator
import app.core.DocumentValidator
import app.ui.ColorPalette
import app.ui2.createRoundedBackground
import app.ui2.hide
import app.ui2.hideKeyboard
import app.ui2.initSentry
import app.ui2.registerActivityResultLauncher
import app.ui2.registerPermissionsLauncher
import app.ui2.setBlackSystemBars
import app.ui2.setDebouncedClickListener
import app.ui2.setMaxBrightness
import app.ui2.show
import mrz.parse.MrzRecord
import sdk.settings.SdkState
import uz.myid.android.sdk.R
import uz.myid.android.sdk.presentation.designsystem.PoweredByView

/**
 * Of the CaptureController callbacks, only onMrzRecord does any work here; stop, start and
 * showMessage have empty bodies.
 */
class MyIdDocumentDetection : LocalizedActivity(), CaptureController {

    private val previewViewLazy by lazy<PreviewView> { findViewById(R.id.myidDocumentPreview) }
    private val qrFrameViewLazy by lazy<ConstraintLayout> { findViewById(R.id.myidQrFrameView) }
    private val messageViewLazy by lazy<TextView> { findViewById(R.id.myidDocumentMessage) }
    private val documentImageLazy by lazy<ImageView> { findViewById(R.id.myidImageDocument) }
    private val backButtonLazy by lazy<ImageButton> { findViewById(R.id.myidButtonBack) }
    private val poweredByViewLazy by lazy<PoweredByView> { findViewById(R.id.myidPoweredByView) }
    private val cameraSelectorLazy by lazy {
        CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
    }

    private val messageView: TextView get() = messageViewLazy

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var documentAnalyzer: ImageListener? = null
    /**
     * Set once, by the first accepted record, so frames already in flight before the analyzer
     * stops cannot launch face detection a second time.
     */
    private var resultDelivered: Boolean = false

    companion object {
        private var requestCounter: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setBlackSystemBars()
        setContentView(R.layout.myid_document_detection)
        setMaxBrightness()
        hideKeyboard()
        initSentry()

        // SdkState.isPassport picks the document mode: text recognition with a document image,
        // otherwise barcode scanning with the QR frame shown.
        val documentNumberField = if (SdkState.isPassport) R.string.myid_msg_passport else R.string.myid_msg_idcard
        messageView.text = getString(documentNumberField)
        if (SdkState.isPassport) {
            documentImageLazy.show()
            qrFrameViewLazy.hide()
        } else {
            documentImageLazy.hide()
            qrFrameViewLazy.show()
        }
        messageView.background = createRoundedBackground(8, ColorPalette.BLUE)
        backButtonLazy.setDebouncedClickListener { finish() }

        poweredByViewLazy.setColor(ColorPalette.WHITE)

        // The observer runs on each emission of the LiveData, caching the provider and rebinding
        // all camera use cases.
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(CameraProviderViewModel::class.java)
            .cameraProviderLiveData.observe(this) { provider ->
                cameraProvider = provider
                bindCameraPreview()
            }
    }

    /**
     * Passes the face detection activity's result code and data through unchanged and then closes,
     * so the caller sees the outcome of the face step.
     */
    private val faceLauncher = registerActivityResultLauncher {
        setResult(resultCode, data)
        finish()
    }

    private val permissionLauncher = registerPermissionsLauncher { isGranted ->
        if (isGranted) bindCameraPreview()
        else {
            // Permission denied: close with result code 102
            setResult(102, Intent())
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // On a grant, bindCameraPreview returns at once if the provider has not arrived yet; in
        // that case the ViewModel observer does the binding later.
        permissionLauncher.launch(CameraConstants.CAMERA_PERMISSIONS)
    }

    override fun onPause() {
        super.onPause()
        // The analyzer stops while the activity is in the background; the rebinding that follows
        // the next permission grant creates a fresh one.
        documentAnalyzer?.stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        documentAnalyzer?.stop()
    }

    override fun onMrzRecord(mrz: MrzRecord) {
        val idRaw = mrz.documentNumber
        // A frame whose document number or birth date fails validation is dropped silently, and
        // scanning continues on later frames.
        if (!DocumentValidator.isValidDocumentNumber(idRaw)) return

        if (!DateValidator.isValidDate(mrz.birthdate)) return
        if (resultDelivered) return
        resultDelivered = true

        // The analyzer is stopped before launching so that no further frames reach onMrzRecord
        // while face detection is open.
        documentAnalyzer?.stop()
        SdkState.passportData = mrz.documentNumber
        SdkState.dateOfBirth = mrz.birthdate
        faceLauncher.launch(Intent(this, MyIdFaceDetection::class.java))
    }

    fun bindCameraPreview() {
        val provider = cameraProvider ?: return

        // unbindAll also removes the previous ImageAnalysis, so the analysis use case has to be
        // bound again at the end of this method.
        provider.unbindAll()
        val activeProvider = cameraProvider ?: return
        preview?.let { activeProvider.unbind(it) }

        val surfaceProvider = previewViewLazy.surfaceProvider
        val newPreview = Preview.Builder().build()
            .also { it.setSurfaceProvider(surfaceProvider) }
        preview = newPreview

        // Bind failures are only printed, and analysis binding is still attempted afterwards.
        runCatching { cameraProvider?.bindToLifecycle(this, cameraSelectorLazy, newPreview) }
            .onFailure { it.printStackTrace() }

        bindImageAnalysis()
    }

    fun bindImageAnalysis() {
        val provider = cameraProvider ?: return
        imageAnalysis?.let { provider.unbind(it) }
        // The old analyzer is stopped before a new one replaces it, so at most one analyzer is
        // running at a time.
        documentAnalyzer?.stop()

        runCatching {
            documentAnalyzer = if (SdkState.isPassport) TextAnalyzer(this, this)
            else BarcodeAnalyzer(this, this)
        }.onFailure { return }

        val newAnalysis = ImageAnalysis.Builder().build()
        imageAnalysis = newAnalysis
        // Frames are analyzed on the main-thread executor; an MlKitException from one frame is
        // printed, and the following frames are still analyzed.
        newAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { image ->
            try {
                documentAnalyzer?.analyze(image)
            } catch (e: MlKitException) {
                e.printStackTrace()
            }
        }
        runCatching { cameraProvider?.bindToLifecycle(this, cameraSelectorLazy, newAnalysis) }
            .onFailure { it.printStackTrace() }
    }

    override fun stop() {}

    override fun start() {}

    override fun showMessage(message: String, delay: Int) {}

}
