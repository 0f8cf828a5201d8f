package app.camera

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.camera.core.ImageProxy
import app.config.CameraConstants
import imageCompression.SaveFileBlock
import imageprocessing.ImageProcessor
import imageprocessing.ProcessorChain
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sdk.settings.SdkState
import java.io.File

class ImageCaptureJob(private val imageProxy: ImageProxy, private val context: Context) {

    /**
     * Every failure, including a null image or undecodable output, collapses to EmptyResult
     * instead of throwing; cancellation of the calling coroutine is passed on.
     */
    suspend fun run(): CaptureResult {
        return runCatching {
            val bitmap = imageProxy.image?.toBitmap(imageProxy) ?: return CaptureResult.EmptyResult
            // The saved filename is also published in SdkState; it is returned even if the write
            // failed, so the file may not exist.
            SdkState.photoFileName = bitmap.compressBitmap().saveToFile(context)
            val file = File(context.filesDir, SdkState.photoFileName)
            // Limits the image to the capture size of the current orientation, stored as full-quality PNG
            val resize: ProcessorChain.() -> Unit = {
                val resolution =
                    if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                        CameraConstants.PORTRAIT_SIZE else CameraConstants.LANDSCAPE_SIZE
                processors.add(
                    ImageProcessor(resolution.width, resolution.height, Bitmap.CompressFormat.PNG, 100)
                )
            }
            // Resizing and rewriting happen on the IO dispatcher; the returned file is decoded
            // again to build the result.
            val updatedFile = withContext(Dispatchers.IO, SaveFileBlock(resize, context, file))
            BitmapFactory.decodeFile(updatedFile.absolutePath)?.let { CaptureResult.SuccessResult(it) }
                ?: CaptureResult.EmptyResult
        }.getOrElse { if (it is CancellationException) throw it else CaptureResult.EmptyResult }
    }
}
