/*
 * Each helper runs its block only for the matching Failure or Success case, then returns the
 * result unchanged for chaining.
 */
package auth

fun <T> ApiResult<T>.onFailure(onFailure: ApiResult.Failure.() -> Unit): ApiResult<T> {
    if (this is ApiResult.Failure) onFailure(this)
    return this
}

fun <T> ApiResult<T>.onSuccess(onSuccess: ApiResult.Success<T>.() -> Unit): ApiResult<T> {
    if (this is ApiResult.Success) onSuccess(this)
    return this
}
