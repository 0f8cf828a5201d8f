/*
 * Builds a cold Flow that, when collected, POSTs an empty body to the authorize-client endpoint
 * with the oauth2_id query parameter and Authorization header. The Ktor response then goes through
 * the repository's status handlers: on success the body text is emitted, and any error goes to
 * handleResponseResult on the same collector.
 */
package auth

import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.utils.EmptyContent
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdBuildMode

class AuthorizeClientFlow(
    private val api: AccessTokenRepository,
    private val oauthId: String,
    private val authHeader: String,
) {
    /**
     * Nothing is sent when this is called, and each collection sends a new request.
     */
    fun authorize(): Flow<ApiResult<String>> =
        flow {
            val client = api.client
            // Debug builds talk to the staging backend.
            val baseUrl = api.baseUrl(if (SdkState.buildModeValue == MyIdBuildMode.DEBUG) {
                "https://staging-backend.example/api/v1"
            } else {
                "https://backend.example/api/v1"
            })
            val response = client.post {
                url(
                    baseUrl + "/oauth2/authorize-client"
                )
                parameter("oauth2_id", oauthId)
                header(HttpHeaders.Authorization, authHeader)
                // The body is empty, so the request carries only the query parameter and the
                // header.
                setBody(EmptyContent)
            }
            val handled = api.handleSuccessStatus(response) {
                val text = it.bodyAsText()
                api.emitSuccess(this, text, it)
            }
            // handleSuccessStatus's result goes to handleErrorStatus, which passes any error to
            // handleResponseResult with this collector.
            api.handleErrorStatus(handled) { error ->
                api.handleResponseResult(this, error)
            }
        }
}
