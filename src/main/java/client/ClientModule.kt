/*
 * Builds a Ktor HttpClient on the OkHttp engine and hands it to an AccessTokenRepository, exposed
 * through RepositoryHolder. The client takes its timeouts from TimeoutConfig, does not follow
 * redirects, and sends every OkHttp call through a Chucker interceptor that shows a notification
 * and keeps records for one hour.
 */
package client

import android.content.Context
import auth.AccessTokenRepository
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.chuckerteam.chucker.api.RetentionManager
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout

class ClientModule(context: Context) {
  val repositoryHolder = RepositoryHolder(
    AccessTokenRepository(
      HttpClient(OkHttp) {
        install(HttpTimeout, TimeoutConfig)
        // Redirect responses therefore reach the repository unchanged.
        followRedirects = false

        // Records HTTP traffic with Chucker
        engine {
          // Chucker reads response bodies even when the caller does not and stores at most 250,000
          // bytes of content per body.
          addInterceptor(
            ChuckerInterceptor.Builder(context)
              .collector(
                ChuckerCollector(
                  context = context,
                  showNotification = true,
                  retentionPeriod = RetentionManager.Period.ONE_HOUR
                )
              )
              .maxContentLength(250_000L)
              .alwaysReadResponseBody(true)
              .build()
          )
        }
      }
    )
  )

  class RepositoryHolder(val repository: AccessTokenRepository)
}
