package app.core

/**
 * The installation's device id, one process-wide nullable string; nothing guards concurrent access.
 */
object DeviceIdHolder {
    /**
     * Null until something sets it, so every reader must handle null.
     */
    var value: String? = null
}
