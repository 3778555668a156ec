/*
 * Binds the activity_horizontal layout, whose root is a ConstraintLayout, to typed references for
 * its background, frame and container views, three check boxes, the save text, the swap image and
 * two image views. Both inflate overloads end in bind, which resolves each required child by id
 * and throws on the first one missing. A binding is built only after all of them are found. The
 * root itself doubles as the container field, so both refer to one view object.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class HorizontalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomBg;

  /**
   * This is the same object as the root returned by getRoot, not a separate child; bind takes it
   * from rootView by a cast instead of an id lookup.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final View contentFrame;

  @NonNull
  public final View frameOuter;

  @NonNull
  public final CheckBox isMute1;

  @NonNull
  public final CheckBox isMute2;

  @NonNull
  public final CheckBox isMute3;

  @NonNull
  public final TextView save;

  @NonNull
  public final ImageView swap;

  @NonNull
  public final ImageView video1;

  @NonNull
  public final ImageView video2;

  private HorizontalBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomBg,
      @NonNull ConstraintLayout container, @NonNull View contentFrame, @NonNull View frameOuter,
      @NonNull CheckBox isMute1, @NonNull CheckBox isMute2, @NonNull CheckBox isMute3,
      @NonNull TextView save, @NonNull ImageView swap, @NonNull BackToolbar toolbar,
      @NonNull ImageView video1, @NonNull ImageView video2) {
    this.rootView = rootView;
    this.bottomBg = bottomBg;
    this.container = container;
    this.contentFrame = contentFrame;
    this.frameOuter = frameOuter;
    this.isMute1 = isMute1;
    this.isMute2 = isMute2;
    this.isMute3 = isMute3;
    this.save = save;
    this.swap = swap;
    this.video1 = video1;
    this.video2 = video2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HorizontalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HorizontalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false means parent supplies layout params either way. Parent is only
    // touched by addView when attachToParent is true, and a null parent would throw there.
    View root = inflater.inflate(R.layout.activity_horizontal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HorizontalBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    missingId: {
      id = R.id.bottom_bg;
      View bottomBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomBg == null) {
        break missingId;
      }

      // The cast happens here, before the later checks, so a root that is not a ConstraintLayout
      // fails with ClassCastException even when every child id exists. No id is recorded for this
      // step because it needs no lookup.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.content_frame;
      View contentFrame = ViewBindings.findChildViewById(rootView, id);
      if (contentFrame == null) {
        break missingId;
      }

      id = R.id.frame_outer;
      View frameOuter = ViewBindings.findChildViewById(rootView, id);
      if (frameOuter == null) {
        break missingId;
      }

      id = R.id.is_mute1;
      CheckBox isMute1 = ViewBindings.findChildViewById(rootView, id);
      if (isMute1 == null) {
        break missingId;
      }

      id = R.id.is_mute2;
      CheckBox isMute2 = ViewBindings.findChildViewById(rootView, id);
      if (isMute2 == null) {
        break missingId;
      }

      id = R.id.is_mute3;
      CheckBox isMute3 = ViewBindings.findChildViewById(rootView, id);
      if (isMute3 == null) {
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

      // The toolbar must be found for bind to succeed, so a layout without R.id.toolbar is
      // rejected at this step.
      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.video1;
      ImageView video1 = ViewBindings.findChildViewById(rootView, id);
      if (video1 == null) {
        break missingId;
      }

      id = R.id.video2;
      ImageView video2 = ViewBindings.findChildViewById(rootView, id);
      if (video2 == null) {
        break missingId;
      }

      return new HorizontalBinding((ConstraintLayout) rootView, bottomBg, container, contentFrame,
          frameOuter, isMute1, isMute2, isMute3, save, swap, toolbar, video1, video2);
    }
    // id holds the last id assigned before the break. For instance, a missing is_mute2 leaves
    // R.id.is_mute2 here, and getResourceName turns it into the readable resource name used in the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
