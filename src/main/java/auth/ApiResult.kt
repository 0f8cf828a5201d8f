/*
 * Models a request's state as idle, loading, a successful HTTP response carrying T, or a
 * MyIdException failure.
 */
package auth

import model.MyIdHttpResponse
import uz.myid.android.sdk.capture.MyIdException

sealed class ApiResult<out T> {

    object Loading : ApiResult<Nothing>()

    object Idle : ApiResult<Nothing>()

    data class Success<out T>(val response: MyIdHttpResponse<T>) : ApiResult<T>()

    data class Failure(val exception: MyIdException) : ApiResult<Nothing>()

}
