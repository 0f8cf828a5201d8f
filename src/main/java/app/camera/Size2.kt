package app.camera

/**
 * Both dimensions default to null, meaning unspecified.
 */
class Size2(val width: Int? = null, val height: Int? = null)
