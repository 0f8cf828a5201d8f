/*
 * Receives the single outcome that handleResult picks: success, error or user exit.
 */
package uz.myid.android.sdk.capture

interface MyIdResultListener {
    fun onSuccess(result: MyIdResult)
    fun onError(e: MyIdException)
    fun onUserExited()
}
