package app.capture

import android.net.Uri
import auth.AccessTokenRepository
import auth.ApiResult as Result
import auth.onFailure
import auth.onSuccess
import kotlinx.coroutines.flow.collectLatest
import model.MyIdHttpResponse
import model.MyIdResultModel
import uz.myid.android.sdk.capture.MyIdException

class AuthorizeCoroutine(
    private val viewModel: PhotoCaptureViewModel,
    private val clientId: String,
    private val comparison: Double?,
) {
    suspend fun run() {

        val repository: AccessTokenRepository = viewModel.repository
        // The combined token string is passed as clientId here.
        repository.authorizeClient(viewModel.oauthId, clientId)
            .collectLatest { result: Result<String> ->
                result.onSuccess {
                    with(response) {
                        val comparison: Double? = this@AuthorizeCoroutine.comparison
                        try {
                            // The code comes from the "code" query parameter of the location
                            // header, or an empty string when it is absent.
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
                            val e1 = MyIdException("MyId internal error", 103)
                            viewModel.resultState.value = Result.Failure(e1)
                        }
                    }
                }.onFailure {
                    // Repository failures pass through with their own exception rather than code
                    // 103.
                    viewModel.emitError(exception)
                }
            }
    }
}
