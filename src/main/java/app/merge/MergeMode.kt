package app.merge

/** How the clips are merged: one after another, side by side, stacked, or one over another. */
enum class MergeMode {
    /**
     * Reordering these entries changes their ordinals.
     */
    SEQUENCE_MODE,
    LEFT_RIGHT_MODE,
    UP_DOWN_MODE,
    PIP_MODE,
}
