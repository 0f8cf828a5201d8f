/*
 * Runs a four-step authorization sequence over HTTP and exposes each step as a Flow of results.
 * Each public step builds its flow from an object that receives this repository, and attaches a
 * catch that turns exceptions into a failure result. The helpers below are the shared toolkit for
 * those flows: they sort responses by status, turn error bodies into MyIdException, report errors
 * to Sentry, and emit results. Every emit helper sends exactly one Success or Failure and then
 * Idle, so a collector can treat Idle as the end of a request.
 */
package auth

import app.ui2.isValidJson
import io.ktor.client.HttpClient
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.sentry.Sentry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import model.MyIdErrorResponse
import model.MyIdHttpResponse
import org.json.JSONArray
import org.json.JSONObject
import java.net.SocketTimeoutException
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdException
import uz.myid.android.sdk.data.request.AccessTokenRequest
import uz.myid.android.sdk.data.request.JobRequest
import uz.myid.android.sdk.data.response.AccessTokenResponse
import uz.myid.android.sdk.data.response.JobResponse
import auth.ApiResult as Result

/**
 * The only state is the shared HttpClient; each step's flow object gets this instance, which gives
 * it the client and the public helpers below.
 */
class AccessTokenRepository(
    val client: HttpClient,
) {
    /** Step 1: the client's authorization; the redirect's Location holds the oauth2_id. */
    fun authorize(clientId: String): Flow<Result<String>> =
        flow { OAuthAuthorizeFlow(this@AccessTokenRepository, clientId)(this) }
            .catch { OAuthErrorHandler(this@AccessTokenRepository)(this, it) }

    /** Step 2: the photo and identity data; the answer holds the job id. */
    fun sendJob(request: JobRequest): Flow<Result<JobResponse?>> =
        flow { SendJobFlow(this@AccessTokenRepository, request)(this) }
            .catch { emitMappedException(this, "sendJob", it) }

    /** Step 3: the job's status; 202 while it runs, then the token or the result code. */
    fun getAccessToken(request: AccessTokenRequest): Flow<Result<AccessTokenResponse>> =
        flow { AccessTokenFlow(this@AccessTokenRepository, request)(this) }
            .catch { AccessTokenErrorHandler(this@AccessTokenRepository)(this, it) }

    /** Step 4: the token exchanged for the code, found in the redirect's Location. */
    fun authorizeClient(oauthId: String, authHeader: String): Flow<Result<String>> =
        AuthorizeClientFlow(this, oauthId, authHeader).authorize()
            .catch { CatchErrors(this@AccessTokenRepository)(this, it) }

    /**
     * The base URL of every request: the system property [BASE_URL_PROPERTY] when set (a local
     * server), else the host of the build mode.
     */
    fun baseUrl(buildModeUrl: String): String = System.getProperty(BASE_URL_PROPERTY) ?: buildModeUrl

    /**
     * The same response is returned in every case, so a caller can chain it. For example, a 404
     * with body {"error":"x"} calls onFailure with MyIdException("x", 103), then logs the
     * response.
     */
    suspend fun handleErrorStatus(
        it: HttpResponse,
        onFailure: suspend (MyIdErrorResponse) -> Unit
    ): HttpResponse {
        // 4xx, 3xx and 5xx bodies all go through parseErrorBody. Any
        // other status, including 2xx, returns without calling onFailure or logging.
        when (it.status.value) {
            in 400..499 -> {
                val errorBody = it.bodyAsText()
                val exception = parseErrorBody(errorBody)
                onFailure(
                    MyIdErrorResponse(
                        exception = exception,
                        httpResponse = it,
                    )
                )
            }

            in 300..399 -> {
                onFailure(
                    MyIdErrorResponse(
                        exception = parseErrorBody(it.bodyAsText()),
                        httpResponse = it,
                    )
                )
            }

            in 500..599 -> {
                onFailure(
                    MyIdErrorResponse(
                        exception = parseErrorBody(it.bodyAsText()),
                        httpResponse = it,
                    )
                )
            }

            else -> return it
        }
        // This runs only after onFailure returns; if onFailure throws, the response is not logged.
        logErrorResponse(it)

        return it
    }

    /**
     * Only 2xx calls onSuccess. Together with handleErrorStatus this covers 200 to 599, so a 1xx
     * response triggers neither callback.
     */
    suspend fun handleSuccessStatus(
        it: HttpResponse,
        onSuccess: suspend (HttpResponse) -> Unit
    ): HttpResponse {
        when (it.status.value) {
            in 200..299 -> {
                onSuccess(it)
            }
        }
        return it
    }

    companion object {
        const val BASE_URL_PROPERTY = "myid.baseUrl"
    }

    /**
     * A 307 arrives here through the 3xx branch of handleErrorStatus but is turned into a Success.
     * The response headers go with the body, so the Location header stays readable from the
     * result.
     */
    suspend fun handleResponseResult(
        flowCollector: FlowCollector<Result<String>>,
        errorResponse: MyIdErrorResponse
    ) {
        when (errorResponse.httpResponse.status.value) {
            307 -> {
                val body = errorResponse.httpResponse.bodyAsText()
                emitSuccess(flowCollector, body, errorResponse.httpResponse)
            }

            else -> {
                emitFailure(flowCollector, errorResponse.exception)
            }
        }
    }

    /**
     * The IOException branch must stay after its three subclasses, or they would be caught by the
     * general network message. Every case uses status code 103; only unexpected errors are
     * reported to Sentry.
     */
    suspend fun <T> emitMappedException(
        flowCollector: FlowCollector<Result<T>>,
        method: String,
        e: Throwable
    ) {
        // Map networking-level, IO, and unexpected errors to appropriate MyIdException
        val fullMethodName = "AuthRepository.$method.catch()"

        val (message, statusCode) = when (e) {
            is SocketTimeoutException -> "Connection error" to 103
            is java.net.ConnectException -> "Please connect to the Internet" to 103
            is java.net.UnknownHostException -> "Failed to resolve host Northwind" to 103
            is java.io.IOException -> "Network error. Please try again later" to 103
            else -> {
                // A failure inside Sentry is printed and swallowed, so the Failure result is still
                // emitted.
                try {
                    val exception = Throwable("$fullMethodName: $e")
                    Sentry.captureException(exception)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }

                "Northwind internal error" to 103
            }
        }

        emitFailure(flowCollector, MyIdException(message, statusCode))
    }

    suspend fun <T> emitSuccess(
        flowCollector: FlowCollector<Result<T>>,
        body: T,
        httpResponse: HttpResponse
    ) {
        // Exactly one result is emitted, always followed by Idle.
        flowCollector.emit(
            Result.Success(
                MyIdHttpResponse(
                    data = body,
                    headers = httpResponse.headers,
                    statusCode = httpResponse.status.value,
                )
            )
        )
        // Idle is emitted after the result so the collector sees that this request has finished.
        flowCollector.emit(Result.Idle)
    }

    /**
     * Emits in the same order as emitSuccess: the Failure, then Idle.
     */
    suspend fun <T> emitFailure(
        flowCollector: FlowCollector<Result<T>>,
        myIdException: MyIdException
    ) {
        flowCollector.emit(Result.Failure(myIdException))
        flowCollector.emit(Result.Idle)
    }

    /**
     * Skips 307 and 429, and skips everything while SdkState.clientId is empty. Otherwise it sends
     * one Sentry event with the status, the path and the body.
     */
    suspend fun logErrorResponse(response: HttpResponse) {
        try {
            val status = response.status.value
            if (status == 307 || status == 429) return

            if (SdkState.clientId.isEmpty()) return

            val statusDescription = response.status.description
            // Both known API base prefixes are removed, so only the endpoint path stays in the
            // message.
            val url = response.request.url.toString()
                .replace("https://primary.example/api/v1", "")
                .replace("https://secondary.example/api/v1", "")

            val bodyText = response.bodyAsText()
            // The leading space is added only when there is a description, which gives "400 Bad
            // Request /path" or "400 /path".
            val description = if (statusDescription.isEmpty()) "" else " $statusDescription"
            val main = "$status$description $url"
            val body = "$main\nResponse: $bodyText"

            try {
                val exception = Throwable("Url: $body")
                Sentry.captureException(exception)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Always returns an exception with code 103. An empty or null body gives "Invalid request",
     * and a body that is not JSON is used as the message as it stands.
     */
    private fun parseErrorBody(body: String?): MyIdException {
        return try {
            val detail = when {
                body.isNullOrEmpty() -> {
                    "Invalid request"
                }

                // For JSON, a non-empty "error" field wins. Otherwise the "msg" of the first
                // "detail" object is used, and "Invalid request" is the last fallback. For
                // example, {"detail":[{"msg":"bad photo"}]} gives "bad photo".
                !body.isNullOrEmpty() && body.isValidJson() -> {
                    val json = JSONObject(body)

                    val array: JSONArray? = json.optJSONArray("detail")
                    val msg: String = json.optString("error", "")

                    val items = mutableListOf<String>()

                    // Each entry without a "msg" adds an empty string, so an empty first entry
                    // falls back to "Invalid request" even if a later entry has text.
                    if (array != null) {
                        for (i in 0..array.length()) {
                            items.add(array.optJSONObject(i)?.optString("msg", "") ?: "")
                        }
                    }

                    when {
                        msg.isEmpty() -> if (items.firstOrNull()
                                .isNullOrEmpty()
                        ) "Invalid request" else items.first()

                        else -> msg
                    }
                }

                else -> {
                    // Not JSON: the raw body is used as the message
                    body
                }
            }

            MyIdException(detail, 103)
        } catch (e: Throwable) {
            // Any exception while parsing falls back to the generic message, so this method never
            // throws.
            MyIdException("Invalid request", 103)
        }
    }
}
