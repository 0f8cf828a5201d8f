package app.camera

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.core.ImageProxy
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.mlkit.vision.common.InputImage

/**
 * Runs detection on each frame and delivers results on the main thread until stop is called.
 */
abstract class BaseImageAnalyzer(context: Context) : ImageListener {
    /**
     * Dimensions of the latest frame, passed to onSuccess; a newer frame can overwrite them before
     * an older result is delivered.
     */
    private var width = 0f
    private var height = 0f
    private var closed = false

    /** Executor to run callbacks on the main thread/UI thread.  */
    private val mainExecutor: CancellableExecutor

    /**
     * Every frame must be closed, or the camera stops delivering frames; this runs on success and
     * on failure.
     */
    private fun closeImage(imageProxy: ImageProxy, task: Task<*>) {
        imageProxy.close()
    }

    /** Initializes a new `CancellableExecutor` bound to the UI thread.  */
    init {
        mainExecutor = CancellableExecutor(TaskExecutors.MAIN_THREAD)
    }

    private fun deliverResult(result: Any) {
        onResults(result, width, height)
    }

    private fun deliverError(e: Exception) {
        onFailure(e)
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun analyze(image: ImageProxy) {
        // After stop, frames are closed and not analysed.
        if (closed) {
            image.close()
            return
        }
        width = image.width.toFloat()
        height = image.height.toFloat()
        val inputImage: InputImage =
            InputImage.fromMediaImage(image.image!!, image.imageInfo.rotationDegrees)
        attachListeners(detectImage(inputImage))
            .addOnCompleteListener { task -> this.closeImage(image, task) }
    }

    override fun stop() {
        // Cancelling the executor drops pending success and failure callbacks, so no result
        // reaches subclasses after stop.
        mainExecutor.cancelled.set(true)
        closed = true
    }

    /**
     * Defines the processing logic for analyzing the input image and returning a [Task] that represents
     * the result of the detection.
     *
     * @param image The [InputImage] to be analyzed.
     * @return A [Task] representing the result of the detection process.
     */
    protected abstract fun detectImage(image: InputImage): Task<*>

    /**
     * Called when the task is successful. Handles actions to be performed upon successful completion of the task.
     *
     * @param results The result returned by the detection process.
     * @param inputWidth The width of the input image.
     * @param inputHeight The height of the input image.
     */
    protected abstract fun onResults(o: Any, w: Float, h: Float)

    /**
     * Called when the task is unsuccessful. Handles actions to be performed upon failure of the task.
     *
     * @param exception The exception thrown during the task execution.
     */
    protected abstract fun onFailure(exception: Throwable)
    /**
     * Both callbacks go through the cancellable main executor; returning the same task lets the
     * caller attach the close listener.
     */
    @Suppress("UNCHECKED_CAST")
    private fun attachListeners(task: Task<*>): Task<Any> {
        return (task as Task<Any>)
            .addOnSuccessListener(mainExecutor) { results -> this.deliverResult(results) }
            .addOnFailureListener(mainExecutor) { exception -> this.deliverError(exception) }
    }
}
