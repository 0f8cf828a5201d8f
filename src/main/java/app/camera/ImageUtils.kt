@file:JvmName("ImageUtils")

package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import androidx.camera.core.ImageProxy
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Converts an [Image] (typically from an [ImageProxy]) into a [Bitmap] by decoding the bytes
 * of its first plane, applying the rotation metadata provided by the [ImageProxy].
 *
 * @param imageProxy The [ImageProxy] containing the [Image] and metadata to be converted.
 * @return A [Bitmap] representing the rotated and converted image, or `null` if the conversion fails.
 */
fun Image.toBitmap(imageProxy: ImageProxy): Bitmap? {
    // Only plane 0 is decoded, so this works only for formats whose first plane holds a complete
    // encoded image, such as JPEG; YUV frames fail to decode and yield null.
    return runCatching { planes[0].buffer.toByteArray()}.getOrNull()?.let { byteArray ->
        val bitmap = runCatching {
            BitmapFactory.decodeByteArray(
                byteArray,
                0,
                byteArray.size
            )
        }.getOrNull() ?: return null
        // A rotation of 0 may return the same bitmap; the source is recycled only when a new one
        // was created, so the returned bitmap is never recycled.
        runCatching {
            val rotationDegrees = imageProxy.imageInfo.rotationDegrees.toFloat()
            val matrix = Matrix().apply { postRotate(rotationDegrees) }
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { rotatedBitmap -> if (rotatedBitmap != bitmap) bitmap.recycle() }
        }.getOrNull()
    }
}

/**
 * Compresses the [Bitmap] to a [ByteArray] using a specified format and quality.
 *
 * @receiver The [Bitmap] to compress.
 * @param format The [Bitmap.CompressFormat] to use for compression (default is PNG).
 * @param quality The compression quality, between 0 (lowest) and 100 (highest). Default is 100.
 * @return A [ByteArray] containing the compressed image data.
 */
fun Bitmap.compressBitmap(
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG,
    quality: Int = 100
): ByteArray {
    // use closes the stream after the bytes are copied out; closing a ByteArrayOutputStream has no
    // effect on the returned array.
    return ByteArrayOutputStream().use {
        this@compressBitmap.compress(format, quality, it)
        it.toByteArray()
    }
}

/**
 * Saves the [ByteArray] to a file with a unique filename in the app's internal storage.
 * Failures are only logged.
 *
 * @param context The context used to access internal storage.
 * @return The filename of the file (e.g., "IMG_1710425855823.png"), also when saving fails.
 */
fun ByteArray.saveToFile(context: Context): String {
    // Millisecond timestamps make names unique only if two saves never land in the same
    // millisecond; a collision overwrites the earlier file.
    val filename = "IMG_${System.currentTimeMillis()}.png"
    runCatching {
        context.openFileOutput(filename, Context.MODE_PRIVATE).use {
            it.write(this)
        }
    }.onFailure {
        it.printStackTrace()
    }
    return filename
}

/** The buffer's bytes from its start, whatever its position. */
internal fun ByteBuffer.toByteArray(): ByteArray {
    rewind()
    return ByteArray(remaining()).also { get(it) }
}
