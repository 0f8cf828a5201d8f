package uz.myid.android.sdk.data.response

/**
 * Job response.
 */
data class JobResponse(
    val jobId: String? = null
)
