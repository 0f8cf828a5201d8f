/*
 * Carries a response body together with its headers and numeric HTTP status code.
 */
package model

import io.ktor.http.Headers

data class MyIdHttpResponse<out T>(val data: T, val headers: Headers, val statusCode: Int)
