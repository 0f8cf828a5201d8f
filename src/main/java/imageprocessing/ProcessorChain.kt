/*
 * Holds a mutable, ordered list of file processors; nothing here runs them.
 */
package imageprocessing

class ProcessorChain {

    val processors = mutableListOf<FileProcessor>()
}
