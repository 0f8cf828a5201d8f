package uz.myid.android.sdk.data.request

/**
 * Represents a request to obtain an access token.
 *
 * @property jobId The identifier of the job associated with the access token request.
 */
data class AccessTokenRequest(
    val jobId: String? = null
)
