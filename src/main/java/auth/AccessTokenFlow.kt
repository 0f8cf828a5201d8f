/*
 * Requests the authentication status of a job by posting its job id as JSON, then sends the HTTP
 * response through the repository's success and error handlers. ResponseParser builds an
 * AccessTokenResponse from a successful body and emits it. ErrorHandler emits the failure's
 * exception. Both write to the collector passed to invoke, and the success handler's return value
 * is fed into the error handler.
 */
package auth

import app.core.JsonBuilder
import app.ui2.isValidJson
import app.ui2.nullIfEmpty
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector
import model.MyIdErrorResponse
import org.json.JSONException
import org.json.JSONObject
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.data.request.AccessTokenRequest
import uz.myid.android.sdk.data.response.AccessTokenResponse
import auth.ApiResult as Result

class AccessTokenFlow(
    private val repository: AccessTokenRepository,
    private val request: AccessTokenRequest,
) {
    suspend operator fun invoke(collector: FlowCollector<Result<AccessTokenResponse>>) {
        val response = repository.client.post {
            // DEBUG build mode picks the staging default and any other mode picks production.
            // repository.baseUrl receives that default and returns the base the URL is built from.
            val baseUrl = repository.baseUrl(if (SdkState.buildModeValue == MyIdBuildMode.DEBUG) "https://staging.example/api/v1" else "https://production.example/api/v1")
            url("$baseUrl/authentication/sdk-authentication-request-status")
            contentType(ContentType.Application.Json)
            // If building the JSON throws, the request still goes out with an empty body instead
            // of failing.
            val body = kotlin.runCatching { JsonBuilder("job_id" to request.jobId).toString() }
                .getOrElse { "" }
            setBody(body)
        }

        val parsed = repository.handleSuccessStatus(response, ResponseParser(repository, collector)::invoke)
        repository.handleErrorStatus(parsed, ErrorHandler(repository, collector)::invoke)
    }

    class ResponseParser(
        private val repository: AccessTokenRepository,
        private val flowCollector: FlowCollector<Result<AccessTokenResponse>>,
    ) {

        suspend operator fun invoke(response: HttpResponse) {
            val text = response.bodyAsText()
            val result = try {
                // Empty or non-JSON text gives null, as does a JSONException below, and null is
                // replaced by a default response when emitting.
                if (text.isNullOrEmpty() || !text.isValidJson()) {
                    null
                } else {
                    val jsonRes = JSONObject(text)
                    val accessToken = jsonRes.optString("access_token", "").nullIfEmpty()
                    val tokenType = jsonRes.optString("token_type", "").nullIfEmpty()
                    val comparisonValue = jsonRes.optDouble("comparison_value", 0.0)
                    val resultNote = jsonRes.optString("result_note", "").nullIfEmpty()
                    // -1 marks a missing result_code and becomes null, so a body without the
                    // field, or one that sends -1, yields resultCode null.
                    val resultCode = jsonRes.optInt("result_code", -1).let { if (it == -1) null else it }
                    AccessTokenResponse(accessToken, tokenType, comparisonValue, resultNote, resultCode)
                }
            } catch (e: JSONException) {
                null
            }
            // A default response is emitted even when the body could not be parsed.
            repository.emitSuccess(flowCollector, result ?: AccessTokenResponse(), response)
        }
    }

    class ErrorHandler(
        private val repository: AccessTokenRepository,
        private val flowCollector: FlowCollector<Result<AccessTokenResponse>>,
    ) {
        suspend operator fun invoke(result: MyIdErrorResponse) {
            repository.emitFailure(flowCollector, result.exception)
        }
    }
}
