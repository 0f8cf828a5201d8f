package app.core

/**
 * One process-wide nullable string shared by every caller; nothing guards concurrent access.
 */
object SharedState {
    var value: String? = null
}
