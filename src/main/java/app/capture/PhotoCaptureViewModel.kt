package app.capture

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.AccessTokenRepository
import auth.Result
import auth.onFailure
import auth.onSuccess
import app.camera.ImageUtils
import app.core.DateValidator
import app.core.DocumentValidator
import app.core.TimedValue
import core.ValueFlowHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.MyIdResultModel
import session.SessionMapper
import sdk.settings.SdkState
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.request.JobRequest

/**
 * Drives the capture flow: encode the photo, authorize the client, send the job, then fetch a
 * token for the returned job id.
 */
class PhotoCaptureViewModel(
    private val repository: AccessTokenRepository,
) : ViewModel() {

    private val _result =
        MutableStateFlow<Result<MyIdResultModel>>(Result.Loading)
    val result = _result.asStateFlow()

    private val _statusMessage = MutableStateFlow<Int>(R.string.myid_msg_sending_photo)
    val statusMessage = _statusMessage.asStateFlow()

    private val calculationState = ValueFlowHolder(viewModelScope)
    val calculationFlow: StateFlow<TimedValue> = calculationState.stateFlow()

    var passport: String? = null
    var pinfl: String? = null
    var birthDate: String? = null
    var sdkHash: String? = null

    init {
        prepareDocumentData()
    }

    // Picks which identity data from the SDK settings goes into the job request.
    fun prepareDocumentData() {
        // Cleared first so a second call never keeps values from an earlier SdkState.
        passport = null
        pinfl = null
        birthDate = null
        sdkHash = null
        // A passport number or pinfl is sent only together with a valid birth date; otherwise the
        // SDK hash is the only identity sent.
        if (DocumentValidator.isValidDocumentNumber(SdkState.mrz) && DateValidator.isValidDate(SdkState.pin)) {
            // A checksum match takes the value as a passport number, else a passport-format match
            // takes it as a pinfl; birthDate is still set if neither matches.
            if (DocumentValidator.hasValidChecksum(SdkState.mrz)) {
                passport = SdkState.mrz
            } else if (DocumentValidator.isValidPassport(SdkState.mrz)) {
                pinfl = SdkState.mrz
            }
            birthDate = DateValidator.reformatDate(SdkState.pin)
        } else if (DocumentValidator.isValidSdkHash(SdkState.oauthId)) {
            sdkHash = SdkState.oauthId
        }
    }


    fun sendPhotAllowed() {
        _statusMessage.value = R.string.myid_msg_sending_photo
        val validMrz = passport
        val validOtp = pinfl
        val date = birthDate
        val sdkHash = this.sdkHash
        // Reads imageData as set by onPhotoCaptured; it is an empty string if no photo was
        // encoded.
        val photoFromCamera = JobRequest.PhotoFromCamera(imageData)

        val device = JobRequest.Device(
            deviceId, JobRequest.Device.DeviceInfo(
                Build.MODEL ?: "Unknown",
                false,
                Build.MANUFACTURER ?: "Unknown",
                "2.1.2",
                2,
                null
            )
        )

        val requestModel = JobRequest(
            validMrz,
            validOtp,
            date,
            sdkHash,
            photoFromCamera,
            device,
            SdkState.checkLevel,
            oauthId,
            SessionMapper.toSessionId(SdkState.session),
        )
        viewModelScope.launch {
            repository.sendJob(requestModel)
                .collectLatest {

                    it.onSuccess {
                        // A missing body or job id passes an empty string on rather than failing.
                        val jobId = data.body?.jobId.orEmpty()
                        sendAToken(jobId, retry = true)
                    }.onFailure {
                        emitError(exception)
                    }

                }
        }
    }


    private fun emitError(exception: MyIdException) {
        _result.value = Result.Failure(exception)
    }

    private var imageData = ""
    var deviceId: String? = null
    var oauthId = ""

    fun onPhotoCaptured(bitmap: Bitmap?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A null bitmap leaves scaledBitMap null, and that null goes on to the encoder.
                val scaledBitMap = bitmap?.let { ImageUtils.compressBitmap(it) }
                val byte = Base64.encodeToString(
                    scaledBitMap,
                    Base64.DEFAULT // android.util.Base64.DEFAULT decimal value is 0
                )
                // Prefixed as a PNG data URI.
                imageData = StringBuilder("data:image/png;base64,")
                    .append(byte)
                    .toString()

                _statusMessage.value = R.string.myid_msg_sending_photo
                // Launched on the viewModelScope so authorization runs outside the IO block.
                viewModelScope.launch {
                    repository.authorize(SdkState.clientId)
                        .collectLatest { result ->

                            result.onSuccess {
                                val index = counter
                                try {
                                    val location = data.headers["location"]
                                    // A missing oauth2_id query parameter leaves oauthId empty.
                                    oauthId =
                                        Uri.parse(location).getQueryParameter("oauth2_id") ?: ""

                                    sendPhotAllowed()

                                } catch (e: Throwable) {

                                    // Any error while reading the redirect or building the job
                                    // ends the flow with code 103.
                                    val thisException =
                                        MyIdException("MyId internal error", 103)
                                    _result.value =
                                        Result.Failure(thisException)
                                }
                            }.onFailure {
                                emitError(exception)
                            }
                        }
                }
            }
        }

    }


    private fun sendAToken(code: String, retry: Boolean) {
        _statusMessage.value = R.string.myid_msg_loading
        viewModelScope.launch(
            block = AccessTokenCoroutine(
                retry,
                this@PhotoCaptureViewModel,
                code,
            )
        )
    }

    companion object {
        /**
         * Shared by every instance because it lives in the companion object.
         */
        var counter = 0
    }

}
