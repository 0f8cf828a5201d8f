/*
 * Passes a throwable from the access-token request to the repository's emitMappedException,
 * labelled "getAccessToken", for the given collector.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector
import uz.myid.android.sdk.data.response.AccessTokenResponse
import auth.ApiResult as Result

class AccessTokenErrorHandler(private val repository: AccessTokenRepository) {

    suspend operator fun invoke(collector: FlowCollector<Result<AccessTokenResponse>>, e: Throwable) {
        repository.emitMappedException(collector, "getAccessToken", e)
    }
}
