/*
 * Exchanges an authorization value for the final result code and publishes it to the view model.
 * The repository's authorize flow is collected. On success, the "code" query parameter of the
 * response's location header becomes the result, together with the comparison value passed in.
 * Flow failures go to emitError.
 */
package app.capture

import android.net.Uri
import auth.ApiResult as Result
import auth.onFailure
import auth.onSuccess
import kotlinx.coroutines.flow.collectLatest
import model.MyIdHttpResponse
import model.MyIdResultModel
import uz.myid.android.sdk.capture.MyIdException

class AuthorizeCoroutine(
    private val viewModel: PhotoCaptureViewModel,
    private val authorization: String,
    private val comparison: Double?,
) {
    suspend fun run() {

        // The token type and token, joined, are the authorization value.
        viewModel.repository.authorizeClient(viewModel.oauthId, authorization)
            .collectLatest { result: Result<String> ->
                result.onSuccess {
                    with(response) {
                        try {
                            // Success is written straight to resultState together with the
                            // response headers and status code.
                            viewModel.resultState.value = Result.Success(
                                MyIdHttpResponse(
                                    data = MyIdResultModel(
                                        myidCode = Uri.parse(headers["location"])
                                            .getQueryParameter("code").orEmpty(),
                                        comparison = comparison),
                                    headers = headers,
                                    statusCode = statusCode),
                            )
                        } catch (e: Throwable) {
                            // Any exception while building the result, such as from reading the
                            // location header, becomes a Failure with code 103 instead of
                            // propagating.
                            viewModel.resultState.value = Result.Failure(MyIdException("MyId internal error", 103))
                        }
                    }
                }.onFailure {
                    viewModel.emitError(exception)
                }
            }
    }
}
