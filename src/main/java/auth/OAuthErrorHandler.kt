/*
 * Passes any throwable from the OAuth call to the repository's emitMappedException, tagged
 * "getOAuth2Id", on the given collector.
 */
package auth

import kotlinx.coroutines.flow.FlowCollector

internal class OAuthErrorHandler(private val owner: AccessTokenRepository) {

    suspend operator fun invoke(collector: FlowCollector<ApiResult<String>>, t: Throwable) {
        owner.emitMappedException(collector, "getOAuth2Id", t)
    }

}
