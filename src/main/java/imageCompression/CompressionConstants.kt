/*
 * Holds the platform's file path separator for building compression paths.
 */
package imageCompression

import java.io.File

internal object CompressionConstants {

    val separator: String = File.separator
}
