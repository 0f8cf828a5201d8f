package app.affinity

/** How well a mask fits the text, to pick one among the primary and affine masks. */
enum class AffinityStrategy {
    /** Over the whole text: the characters the mask takes less those it drops. */
    WHOLE_STRING;

    /**
     * Example: 8 taken and 2 dropped give 6; the highest score wins.
     */
    fun affinity(taken: Int, dropped: Int): Int = taken - dropped
}
