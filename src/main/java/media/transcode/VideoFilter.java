package media.transcode;

/** A picture effect applied to each frame while it is rendered; none is set by the merge. */
public interface VideoFilter {
}
