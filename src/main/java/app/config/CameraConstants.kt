/*
 * Fixed camera frame sizes per orientation and the permission array to request.
 */
package app.config

import android.Manifest
import android.util.Size

internal object CameraConstants {
    val PORTRAIT_SIZE = Size(480, 640)
    val LANDSCAPE_SIZE = Size(640, 480)
    val CAMERA_PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
}
