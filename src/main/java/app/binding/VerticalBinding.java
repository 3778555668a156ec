/*
 * Gives typed access to the views of the activity_vertical layout, whose root must be a
 * ConstraintLayout. inflate creates the tree and passes its root to bind. bind looks up each
 * required child in a fixed order and builds the binding only when all are present. The root
 * itself is also kept as the container field, so getRoot() and container return the same object. A
 * missing child stops the lookups and raises a NullPointerException naming its id.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;

public final class VerticalBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomBg;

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

  /**
   * Typed here as an ImageView, so code reading video1 gets only ImageView methods from this
   * binding.
   */
  @NonNull
  public final ImageView video1;

  @NonNull
  public final ImageView video2;

  /**
   * Private, so instances come only from bind. Every argument has passed a non-null check, and
   * container is the same object as rootView.
   */
  private VerticalBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomBg,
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
  public static VerticalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VerticalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so bind receives the new root, not parent. A true attachToParent
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_vertical, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VerticalBinding bind(@NonNull View rootView) {
    // id holds the id of the view being looked up, for the error below.
    int id;
    // Each failed check breaks out of the block with id naming the view just tried. Success
    // returns from inside the block, so the throw below runs only on failure.
    missingId: {
      id = R.id.bottom_bg;
      View bottomBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomBg == null) {
        break missingId;
      }

      // The root is reused as container without a lookup. A non-ConstraintLayout root throws a
      // ClassCastException here, before any later id is checked.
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

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // findChildViewById takes its type from the assignment, so a view with this id that is not
      // an ImageView throws a ClassCastException here.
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

      // Reached only when every lookup above returned non-null, which backs the NonNull on each
      // field.
      return new VerticalBinding((ConstraintLayout) rootView, bottomBg, container, contentFrame,
          frameOuter, isMute1, isMute2, isMute3, save, swap, toolbar, video1, video2);
    }
    // Example: if video2 is the only missing view, every earlier check passes, id ends as video2's
    // id, and the message ends with its package:id/video2 name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
