/*
 * Fetches an access token for a job and then starts authorization with it. It collects the
 * repository's token flow; a 202 status asks the view model to request the token again, a missing
 * token is reported as an error, and a token is combined with its type and passed to
 * AuthorizeCoroutine. Failures from the flow go to the view model's error channel.
 */
package app.capture

import androidx.lifecycle.viewModelScope
import auth.ApiResult as Result
import auth.onFailure
import auth.onSuccess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import uz.myid.android.sdk.R
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.request.AccessTokenRequest
import uz.myid.android.sdk.data.response.AccessTokenResponse

class AccessTokenCoroutine(
    private val skipDelay: Boolean,
    private val viewModel: PhotoCaptureViewModel,
    private val jobId: String,
) {

    suspend fun run() {

        if (!skipDelay) {
            // Waits one second before asking for the token unless skipDelay is set.
            delay(1000)
        }


        with(viewModel) {

            val request = AccessTokenRequest(jobId)
            repository.getAccessToken(request)
                .collectLatest { result: Result<AccessTokenResponse> ->
                    result.onSuccess {
                        val data = response.data
                        // A null or empty token type falls back to "Bearer", so a response with
                        // token "abc" and no type gives the authorization value "Bearer abc".
                        val tokenType: String = data?.tokenType.orEmpty().ifEmpty { "Bearer" }
                        val accessToken: String? = data?.accessToken

                        // Status 202 is checked before the token, so it polls the job's status
                        // again even when a token is present.
                        if (response.statusCode == 202) {
                            viewModel.requestAccessToken(jobId, false)

                        } else if (accessToken.isNullOrEmpty()) {

                            // With no token, the server's note and code are used when present,
                            // otherwise "Invalid request" with code 103.
                            val message: String = data?.resultNote ?: "Invalid request"
                            val code: Int = data?.resultCode ?: 103
                            val e = MyIdException(message, code)
                            viewModel.emitError(e)
                        } else {
                            val authorization = "$tokenType $accessToken"
                            val comparison: Double? = data?.comparison
                            viewModel.statusMessage.value = R.string.myid_msg_loading
                            // Authorization is launched in viewModelScope rather than run inline,
                            // so a newer value reaching collectLatest does not cancel it.
                            viewModel.viewModelScope.launch {
                                AuthorizeCoroutine(viewModel,
                                    authorization,
                                    comparison).run()
                            }
                        }
                    }.onFailure {
                        viewModel.emitError(exception)
                    }
                }
        }
    }
}
