package media.transcode;

/** How a clip fills the output frame. */
public enum ScaleMode {
    /** Scaled to fit inside, with bars where the aspect differs. */
    PRESERVE_ASPECT_FIT
}
