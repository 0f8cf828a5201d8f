/*
 * Lazily obtains the process-wide camera provider and exposes it as LiveData. The first read of
 * cameraProviderLiveData creates the holder and requests the provider. When that future completes,
 * a listener on the main executor stores the result, and observers receive it then. Later reads
 * return the same holder without a new request.
 */
package app.camera

import android.app.Application
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException

class CameraProviderViewModel(application: Application) : AndroidViewModel(application) {
    private var cameraProvider: MutableLiveData<ProcessCameraProvider>? = null
    val cameraProviderLiveData: LiveData<ProcessCameraProvider>
        get() {
            if (cameraProvider == null) {
                cameraProvider = MutableLiveData()
                val cameraProviderFuture: ListenableFuture<ProcessCameraProvider> = ProcessCameraProvider.getInstance(
                    getApplication()
                )
                cameraProviderFuture.addListener(
                    Runnable { publishProvider(this, cameraProviderFuture) },
                    ContextCompat.getMainExecutor(getApplication())
                )
            }
            return cameraProvider!!
        }

    companion object {
        /** Publishes provider to [cameraProvider].  */
        private fun publishProvider(
            viewModel: CameraProviderViewModel,
            cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
        ) {
            // Failures of the future are only printed, so the LiveData stays without a value and
            // its observers are not called.
            try {
                viewModel.cameraProvider?.value = cameraProviderFuture.get()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
