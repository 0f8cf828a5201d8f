package app.core

/** Seconds left of a countdown; it runs while any are left. */
data class TimedValue(val value: Long = 0L) {
    /**
     * Zero means stopped; a negative value also counts as inactive.
     */
    val isActive: Boolean get() = value > 0
}
