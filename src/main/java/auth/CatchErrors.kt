/*
 * Hands a flow failure to the repository, which emits it on the collector under the "getCode"
 * label.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector

class CatchErrors(private val api: AccessTokenRepository) {
    suspend operator fun invoke(collector: FlowCollector<ApiResult<String>>, error: Throwable) {
        api.emitMappedException(collector, "getCode", error)
    }
}
