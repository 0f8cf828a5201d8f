package auth

import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import kotlinx.coroutines.flow.FlowCollector
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdBuildMode

internal class OAuthAuthorizeFlow(
    private val owner: AccessTokenRepository,
    private val clientId: String
) {

    suspend operator fun invoke(collector: FlowCollector<ApiResult<String>>) {
        val client = owner.client

        // Only DEBUG selects staging; every other build mode, including any added later, falls
        // through to production.
        val baseApiUrl = owner.baseUrl(when (SdkState.buildModeValue) {
            MyIdBuildMode.DEBUG -> "https://staging.example/api/v1"
            else -> "https://production.example/api/v1"
        })
        val authorizationUrl = "$baseApiUrl/oauth2/authorization"

        // Preparing the request defers execution, so the response is consumed inside the success step
        // rather than buffered first.
        val httpStatement = client.prepareGet {
            url(authorizationUrl)
            parameter("client_id", clientId)
            parameter("response_type", "code")
            // Scopes travel as one comma-separated value, not repeated parameters.
            parameter("scope", "address,contacts,doc_data,common_data")
            parameter("method", "strong")
        }

        // The body is read as text and handed to the repository, then any error result is emitted
        val resp = owner.handleSuccessStatus(httpStatement.execute()) {
            val response = it.bodyAsText()
            owner.emitSuccess(collector, response, it)
        }

        // This runs after the body handler, so an error result is emitted only once the response
        // has been processed.
        owner.handleErrorStatus(resp) { owner.handleResponseResult(collector, it) }
    }

}
