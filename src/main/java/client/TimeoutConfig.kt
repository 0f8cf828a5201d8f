/*
 * Configures the HttpTimeout plugin for ClientModule's client, allowing 120,000 ms per request and
 * 60,000 ms to connect.
 */
package client

import io.ktor.client.plugins.HttpTimeout.HttpTimeoutCapabilityConfiguration

object TimeoutConfig : (HttpTimeoutCapabilityConfiguration) -> Unit {
  override fun invoke(timeout: HttpTimeoutCapabilityConfiguration) {
    timeout.apply {
      requestTimeoutMillis = 2 * 60 * 1000
      connectTimeoutMillis = 60 * 1000
    }
  }
}
