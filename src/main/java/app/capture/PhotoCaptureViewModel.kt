/*
 * Turns a captured bitmap into a job request and follows it through to the access-token step.
 * onPhotoCaptured encodes the photo as a base64 PNG data URI and calls authorize with the client
 * id. On success it reads oauth2_id from the location header and calls sendJob, which builds a
 * JobRequest from the image, the device, and the identity fields chosen by prepareDocumentData. A
 * successful send passes the job id to requestAccessToken. Any failure along the way is written to
 * resultState as Result.Failure.
 */
package app.capture

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import auth.AccessTokenRepository
import auth.ApiResult as Result
import auth.onFailure
import auth.onSuccess
import app.camera.compressBitmap
import app.core.DateValidator
import app.core.DocumentValidator
import app.core.TimedValue
import app.core.ValueFlowHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.MyIdResultModel
import sdk.settings.SdkState
import uz.myid.android.sdk.R
import app.ui2.nullIfEmpty
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.request.JobRequest

class PhotoCaptureViewModel(
    val repository: AccessTokenRepository,
) : ViewModel() {

    /**
     * Starts at Loading and is public and mutable; in this class only emitError and the catch in
     * onPhotoCaptured write to it.
     */
    val resultState =
        MutableStateFlow<Result<MyIdResultModel>>(Result.Loading)
    val result = resultState.asStateFlow()

    private val _statusMessage = MutableStateFlow<Int>(R.string.myid_msg_sending_photo)
    /**
     * Exposes the same MutableStateFlow rather than a read-only view, holding a string resource id
     * for the current step.
     */
    val statusMessage = _statusMessage

    val countdown = ValueFlowHolder(viewModelScope)
    val countdownFlow: StateFlow<TimedValue> = countdown.stateFlow()

    /**
     * After prepareDocumentData, either birthDate is set (with pinfl, passport, or neither), or
     * only sdkHash may be set; sdkHash is never set alongside the others.
     */
    var pinfl: String? = null
    var passport: String? = null
    var birthDate: String? = null
    var sdkHash: String? = null

    init {
        prepareDocumentData()
    }

    // Picks which identity data from the SDK settings goes into the job request.
    fun prepareDocumentData() {
        // Clearing first means a repeated call never keeps values from an earlier SdkState.
        pinfl = null
        passport = null
        birthDate = null
        sdkHash = null
        if (DocumentValidator.isValidDocumentNumber(SdkState.passportData) && DateValidator.isValidDate(SdkState.dateOfBirth)) {
            // A checksum match takes the value as a pinfl, else a passport-format match takes it
            // as a passport number; birthDate is still set if neither matches.
            if (DocumentValidator.hasValidChecksum(SdkState.passportData)) {
                pinfl = SdkState.passportData
            } else if (DocumentValidator.isValidPassport(SdkState.passportData)) {
                passport = SdkState.passportData
            }
            birthDate = DateValidator.reformatDate(SdkState.dateOfBirth)
        } else if (DocumentValidator.isValidSdkHash(SdkState.sdkHash)) {
            sdkHash = SdkState.sdkHash
        }
    }


    /**
     * Reads imageData and oauthId, which onPhotoCaptured fills in; called earlier, it sends an
     * empty image string and an empty oauthId.
     */
    fun sendJob() {
        _statusMessage.value = R.string.myid_msg_sending_photo
        val photoFromCamera = JobRequest.PhotoFromCamera(imageData)

        val device = JobRequest.Device(
            deviceId, JobRequest.Device.DeviceInfo(
                Build.MODEL ?: "Unknown",
                false,
                Build.MANUFACTURER ?: "Unknown",
                "2.1.2",
            )
        )

        val requestModel = JobRequest(
            pinfl,
            passport,
            birthDate,
            sdkHash,
            photoFromCamera,
            device,
            SdkState.threshold,
            oauthId,
            SdkState.externalId.nullIfEmpty(),
        )
        viewModelScope.launch {
            repository.sendJob(requestModel)
                .collectLatest {

                    it.onSuccess {
                        // A missing jobId becomes "" and is still passed on, with skipDelay set to
                        // true.
                        val jobId = response.data?.jobId.orEmpty()
                        requestAccessToken(jobId, skipDelay = true)
                    }.onFailure {
                        emitError(exception)
                    }

                }
        }
    }


    fun emitError(exception: MyIdException) {
        resultState.value = Result.Failure(exception)
    }

    /**
     * Written on the IO dispatcher in onPhotoCaptured and read later by sendJob.
     */
    private var imageData = ""
    var deviceId: String? = null
    var oauthId = ""

    fun onPhotoCaptured(bitmap: Bitmap?) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A null bitmap leaves pngBytes null, and that null goes on to the encoder.
                val pngBytes = bitmap?.compressBitmap()
                val base64 = Base64.encodeToString(
                    pngBytes,
                    Base64.DEFAULT
                )
                // Yields "data:image/png;base64," followed by the encoded text; Base64.DEFAULT
                // also wraps that text with line breaks.
                imageData = StringBuilder("data:image/png;base64,")
                    .append(base64)
                    .toString()

                _statusMessage.value = R.string.myid_msg_sending_photo
                // Launching on viewModelScope runs the authorize collection on that scope's
                // dispatcher, not inside the IO context.
                viewModelScope.launch {
                    repository.authorize(SdkState.clientId)
                        .collectLatest { result ->

                            result.onSuccess {
                                try {
                                    // For example, a location ending in "?oauth2_id=abc" gives
                                    // "abc", and no such parameter gives "". A null header makes
                                    // Uri.parse throw, and the catch reports it as error 103, as
                                    // it does for anything thrown synchronously by sendJob.
                                    val location = response.headers["location"]
                                    oauthId =
                                        Uri.parse(location).getQueryParameter("oauth2_id") ?: ""

                                    sendJob()

                                } catch (e: Throwable) {

                                    resultState.value =
                                        Result.Failure(MyIdException("MyId internal error", 103))
                                }
                            }.onFailure {
                                emitError(exception)
                            }
                        }
                }
            }
        }

    }


    fun requestAccessToken(jobId: String, skipDelay: Boolean) {
        // The status switches to the loading message, and AccessTokenCoroutine is handed this view
        // model along with the job id.
        _statusMessage.value = R.string.myid_msg_loading
        viewModelScope.launch {
            AccessTokenCoroutine(
                skipDelay,
                this@PhotoCaptureViewModel,
                jobId,
            ).run()
        }
    }

}
