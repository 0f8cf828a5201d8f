/*
 * Shrinks, rotates and re-encodes an image file on disk, returning the file that now holds it. It
 * reads the image size, then decodes with a power-of-two sample size and applies the EXIF
 * rotation. The bitmap is written in the configured format and quality, replacing the input and
 * changing its extension when the format differs. A flag records that a run finished.
 */
package imageprocessing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

class ImageProcessor(
    val maxWidth: Int,
    val maxHeight: Int,
    val format: Bitmap.CompressFormat,
    val quality: Int,
) : FileProcessor {

    /**
     * The flag belongs to the instance, not to any file, so isProcessed returns true for every
     * file once one process call has completed.
     */
    var processed: Boolean = false

    override fun isProcessed(imageFile: File): Boolean = processed

    override fun process(imageFile: File): File {

        val options = BitmapFactory.Options().apply {
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(imageFile.absolutePath, options)

        val (height: Int, width: Int) = options.run { outHeight to outWidth }
        var inSampleSize = 1

        // Example: a 4000x3000 image with a 1000x1000 limit gives halves of 2000 and 1500. The
        // loop doubles to 2 and stops at 750 < 1000, so the decode is 2000x1500. The result can
        // still exceed the limits.
        if (height > maxHeight || width > maxWidth) {
            val halfHeight: Int = height / 2
            val halfWidth: Int = width / 2

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= maxHeight && halfWidth / inSampleSize >= maxWidth) {
                inSampleSize *= 2
            }
        }

        options.apply {
            this.inSampleSize = inSampleSize
            this.inJustDecodeBounds = false
        }

        val resizeBitmap = BitmapFactory.decodeFile(imageFile.absolutePath, options)
        val exif = ExifInterface(imageFile.absolutePath)
        val currentOrientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_UNDEFINED
        )

        val matrix = Matrix()
        // Flipped, transposed and undefined orientations leave the matrix as identity, so those
        // images are not transformed.
        when (currentOrientation) {
            ExifInterface.ORIENTATION_NORMAL -> {}
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90F)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180F)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270F)
        }

        val rotatedBitmap = Bitmap.createBitmap(
            resizeBitmap,
            0,
            0,
            resizeBitmap.width,
            resizeBitmap.height,
            matrix,
            true,
        )

        // The input format is judged only by extension, and anything other than png counts as
        // JPEG.
        val inputFileFormat =
            if (imageFile.extension.lowercase() == "png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG

        val outputFile: File =
            if (format == inputFileFormat) {
                imageFile
            } else {
                // Example: "/dir/photo.jpeg" with PNG output becomes "/dir/photo.png".
                val filename = imageFile.absolutePath.substringBeforeLast(".")
                val extension = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg"

                File("$filename.$extension")
            }

        // The input is deleted before writing. When the output path is the same file, the image is
        // rewritten in place from the decoded bitmap.
        imageFile.delete()
        outputFile.parentFile?.let { parentFile ->
            if (!parentFile.exists()) {
                parentFile.mkdirs()
            }
        }

        FileOutputStream(outputFile.absolutePath)
            .use { fileOutputStream: FileOutputStream ->
                rotatedBitmap.compress(format, quality, fileOutputStream)
                fileOutputStream.flush()
            }

        // The flag is set only after the write completes, so an exception earlier leaves it false.
        processed = true

        return outputFile
    }
}
