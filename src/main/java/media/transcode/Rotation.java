package media.transcode;

/** A clockwise rotation of the output picture. */
public enum Rotation {
    NORMAL(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    /** The rotation of [degrees]; any other value is [NORMAL]. */
    public static Rotation fromInt(int degrees) {
        for (Rotation rotation : values()) {
            if (rotation.degrees == degrees) {
                return rotation;
            }
        }
        return NORMAL;
    }
}
