/*
 * Runs image compression as a suspend function. The starter lambda configures a new
 * ProcessorChain, and the image is copied into a compressor folder under the cache directory. Each
 * processor in turn then rewrites the copy until it reports it processed, and the last file is
 * returned.
 */
package imageCompression

import android.content.Context
import imageprocessing.ProcessorChain
import kotlinx.coroutines.CoroutineScope
import java.io.File

internal class SaveFileBlock(
    private val starter: ProcessorChain.() -> Unit,
    private val context: Context,
    private val imageFile: File,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        val chain = ProcessorChain().apply {
            starter.invoke(this)
        }

        val tmpPath = context.cacheDir.path +
            CompressionConstants.separator + "compressor" +
            CompressionConstants.separator

        // copyTo creates the compressor folder if it is missing, and overwrite replaces an earlier
        // copy with the same name. The processors start from this copy, not from imageFile.
        var file = imageFile.copyTo(
            target = File("$tmpPath${imageFile.name}"),
            overwrite = true
        )

        // Each processor is applied repeatedly until it reports the file as done.
        for (processor in chain.processors) {
            while (!processor.isProcessed(file)) {
                file = processor.process(file)
            }
        }

        return file
    }
}
