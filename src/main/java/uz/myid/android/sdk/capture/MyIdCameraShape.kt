/*
 * Names the two camera shapes a config copies into SdkState.cameraShapeValue.
 */
package uz.myid.android.sdk.capture

enum class MyIdCameraShape {
    CIRCLE,
    ELLIPSE
}
