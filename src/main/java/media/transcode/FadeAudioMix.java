package media.transcode;

/** A clip's audio that fades in at its start and/or out at its end. */
public class FadeAudioMix extends AudioMix {
    private final boolean fadeIn;
    private final boolean fadeOut;

    /**
     * Each side fades on its own flag, and both are fixed once built.
     */
    public FadeAudioMix(boolean fadeIn, boolean fadeOut) {
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
    }

    public boolean isFadeIn() {
        return fadeIn;
    }

    public boolean isFadeOut() {
        return fadeOut;
    }
}
