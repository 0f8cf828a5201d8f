/*
 * Pairs a MyID SDK exception with the Ktor HTTP response it accompanies.
 */
package model

import io.ktor.client.statement.HttpResponse
import uz.myid.android.sdk.capture.MyIdException

data class MyIdErrorResponse(val exception: MyIdException, val httpResponse: HttpResponse)
