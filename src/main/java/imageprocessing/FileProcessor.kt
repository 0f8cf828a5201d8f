/*
 * Contract for steps that transform an image file and report whether they already ran.
 */
package imageprocessing

import java.io.File

interface FileProcessor {
    fun isProcessed(imageFile: File): Boolean

    fun process(imageFile: File): File
}
