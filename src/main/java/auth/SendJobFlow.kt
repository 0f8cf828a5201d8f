/*
 * Posts a job request as JSON to the SDK authentication endpoint and reports the outcome to the
 * collector. The base URL depends on the build mode, and the body comes from nested JsonBuilder
 * calls. The response first goes through the repository's success handling, and whatever that
 * returns goes through its error handling, which emits a failure.
 */
package auth

import app.core.JsonBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import sdk.settings.SdkState
import uz.myid.android.sdk.capture.MyIdBuildMode
import uz.myid.android.sdk.data.request.JobRequest
import uz.myid.android.sdk.data.response.JobResponse

/**
 * Sends the photo with the identity data as a job; a 2xx answer carries its "job_id". Names are
 * snake_case like the other requests', and a null value leaves its key out.
 */
internal class SendJobFlow(
    private val repository: AccessTokenRepository,
    private val request: JobRequest,
) {
    suspend operator fun invoke(collector: FlowCollector<ApiResult<JobResponse?>>) {
        // DEBUG selects the staging base and any other build mode the production one;
        // repository.baseUrl receives that as its argument.
        val baseUrl = repository.baseUrl(
            if (SdkState.buildModeValue == MyIdBuildMode.DEBUG) "https://staging.example/api/v1" else "https://production.example/api/v1"
        )
        val response = repository.client.post {
            url("$baseUrl/authentication/sdk-authentication-request")
            contentType(ContentType.Application.Json)
            setBody(request.toJson().toString())
        }
        // handleErrorStatus works on what handleSuccessStatus returns, so both steps must stay in
        // this order.
        val handled = repository.handleSuccessStatus(response) {
            // A body that is not a JSON object makes runCatching yield null, so success is emitted
            // with a null JobResponse rather than a failure.
            val jobId = runCatching { JSONObject(it.bodyAsText()).optString("job_id") }.getOrNull()
            repository.emitSuccess(collector, jobId?.let { id -> JobResponse(id) }, it)
        }
        repository.handleErrorStatus(handled) { repository.emitFailure(collector, it.exception) }
    }

    /**
     * Nested objects are built only when their source is non-null. Device data nests twice: uuid
     * and platform, then the hardware details.
     */
    private fun JobRequest.toJson() = JsonBuilder(
        "pinfl" to pinfl,
        "passport_data" to passportData,
        "birth_date" to birthDate,
        "sdk_hash" to sdkHash,
        "photo_from_camera" to photoFromCamera?.let { JsonBuilder("front" to it.front) },
        "device" to device?.let { device ->
            JsonBuilder(
                "uuid" to device.uuid,
                "platform" to device.platform,
                "device" to device.device?.let {
                    JsonBuilder(
                        "model" to it.model,
                        "is_emulator" to it.isEmulator,
                        "manufacturer" to it.manufacturer,
                        "sdk_version" to it.sdkVersion,
                    )
                },
            )
        },
        "threshold" to threshold,
        "oauth2_id" to oauth2Id,
        "external_id" to externalId,
    )
}
