/*
 * Gives typed access to the views of the activity_pip layout, whose root must be a
 * ConstraintLayout. Either inflate overload produces the tree and passes its root to bind. bind
 * checks nine children by id in a fixed order and only then constructs the binding. A lookup that
 * returns null skips construction and throws a NullPointerException naming the first absent id.
 * The resulting fields are final and read directly by callers.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;
import com.mimevan.videomerger.merge.PipView;
import com.mimevan.videomerger.widget.ThumbnailView;

public final class PipBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomBg;

  @NonNull
  public final CheckBox isMute2;

  @NonNull
  public final PipView pipView;

  @NonNull
  public final TextView save;

  @NonNull
  public final ImageView swap;

  @NonNull
  public final ThumbnailView thumbnail;

  @NonNull
  public final FrameLayout videoContainer;

  @NonNull
  public final FrameLayout videoLayout;

  /**
   * Only bind calls this, and it passes views already confirmed non-null, in the same order they
   * were looked up.
   */
  private PipBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomBg,
      @NonNull CheckBox isMute2, @NonNull PipView pipView, @NonNull TextView save,
      @NonNull ImageView swap, @NonNull ThumbnailView thumbnail, @NonNull BackToolbar toolbar,
      @NonNull FrameLayout videoContainer, @NonNull FrameLayout videoLayout) {
    this.rootView = rootView;
    this.bottomBg = bottomBg;
    this.isMute2 = isMute2;
    this.pipView = pipView;
    this.save = save;
    this.swap = swap;
    this.thumbnail = thumbnail;
    this.videoContainer = videoContainer;
    this.videoLayout = videoLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PipBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated unattached so that bind receives the new root rather than parent. Passing a true
    // attachToParent with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_pip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PipBinding bind(@NonNull View rootView) {
    // id holds the id of the view being looked up, for the error below.
    int id;
    missingId: {
      // id is overwritten before every lookup. That keeps it pointing at the view being checked
      // when a break leaves the block.
      id = R.id.bottom_bg;
      View bottomBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomBg == null) {
        break missingId;
      }

      id = R.id.is_mute2;
      CheckBox isMute2 = ViewBindings.findChildViewById(rootView, id);
      if (isMute2 == null) {
        break missingId;
      }

      // findChildViewById is generic, and the result type comes from the assignment. A view with
      // this id that is not a PipView fails with a ClassCastException here rather than the
      // missing-view error.
      id = R.id.pip_view;
      PipView pipView = ViewBindings.findChildViewById(rootView, id);
      if (pipView == null) {
        break missingId;
      }

      id = R.id.save;
      TextView save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.swap;
      ImageView swap = ViewBindings.findChildViewById(rootView, id);
      if (swap == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ThumbnailView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video_container;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.video_layout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      // The root cast succeeds only for a ConstraintLayout root; any other root type throws a
      // ClassCastException after all lookups have passed.
      return new PipBinding((ConstraintLayout) rootView, bottomBg, isMute2, pipView, save, swap,
          thumbnail, toolbar, videoContainer, videoLayout);
    }
    // Example: with video_layout absent, id still equals that id, and the message ends with its
    // full name in package:id/video_layout form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
