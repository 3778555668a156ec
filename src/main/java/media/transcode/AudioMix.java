package media.transcode;

/** How a clip's audio enters the merged track: as it is. */
public class AudioMix {
}
