package media.transcode;

/** A clockwise rotation of the output picture; the merge keeps the picture as it is. */
public enum Rotation {
    /**
     * NORMAL turns the picture by zero degrees.
     */
    NORMAL
}
