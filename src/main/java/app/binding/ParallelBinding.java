/*
 * Gives typed access to the views of the activity_parallel layout. inflate builds the view tree
 * and passes its root to bind. bind looks up each required child by id in a fixed order and then
 * calls the private constructor, which stores the results in final fields that callers read
 * directly. If any lookup fails, the first missing id becomes a NullPointerException that names
 * it. The root must be a ConstraintLayout, and that same object is returned by getRoot() and held
 * in the container field.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;
import com.mimevan.videomerger.widget.ThumbnailView;

public final class ParallelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View bottomBg;

  /**
   * Same object as the root returned by getRoot(), because bind casts the root itself instead of
   * finding a child by id.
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
  public final View isMute1View;

  @NonNull
  public final CheckBox isMute2;

  @NonNull
  public final View isMute2View;

  @NonNull
  public final CheckBox isMute3;

  @NonNull
  public final View isMute3View;

  @NonNull
  public final RadioButton modeHorizontal;

  @NonNull
  public final RadioGroup modeSelector;

  @NonNull
  public final RadioButton modeVertical;

  @NonNull
  public final TextView save;

  @NonNull
  public final ImageView swap;

  @NonNull
  public final BackToolbar toolbar;

  @NonNull
  public final ThumbnailView video1;

  @NonNull
  public final ThumbnailView video2;

  /**
   * Private, so every instance comes from bind. The arguments arrive in bind's lookup order, and
   * each one has already been checked as non-null.
   */
  private ParallelBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
      @NonNull View bottomBg, @NonNull ConstraintLayout container, @NonNull View contentFrame,
      @NonNull View frameOuter, @NonNull CheckBox isMute1, @NonNull Group isMute1Group,
      @NonNull View isMute1View, @NonNull CheckBox isMute2, @NonNull Group isMute2Group,
      @NonNull View isMute2View, @NonNull CheckBox isMute3, @NonNull Group isMute3Group,
      @NonNull View isMute3View, @NonNull ImageView mirrorIcon, @NonNull RadioButton modeHorizontal,
      @NonNull RadioGroup modeSelector, @NonNull RadioButton modeVertical, @NonNull TextView save,
      @NonNull ImageView swap, @NonNull BackToolbar toolbar, @NonNull ThumbnailView video1,
      @NonNull ThumbnailView video2) {
    this.rootView = rootView;
    this.bottomBg = bottomBg;
    this.container = container;
    this.contentFrame = contentFrame;
    this.frameOuter = frameOuter;
    this.isMute1 = isMute1;
    this.isMute1View = isMute1View;
    this.isMute2 = isMute2;
    this.isMute2View = isMute2View;
    this.isMute3 = isMute3;
    this.isMute3View = isMute3View;
    this.modeHorizontal = modeHorizontal;
    this.modeSelector = modeSelector;
    this.modeVertical = modeVertical;
    this.save = save;
    this.swap = swap;
    this.toolbar = toolbar;
    this.video1 = video1;
    this.video2 = video2;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParallelBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the layout_* params on the XML root are not resolved against any
    // container. Use the three-argument form when the eventual parent is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParallelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes attach as false. inflate with attach set to true would return parent instead
    // of the new root, and bind needs the root itself. parent is still passed so the root's layout
    // params are built for it.
    View root = inflater.inflate(R.layout.activity_parallel, parent, false);
    // A true attachToParent requires a non-null parent. The one-argument inflate always passes
    // false, so parent is never touched on that path.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParallelBinding bind(@NonNull View rootView) {
    // id holds the id of the view being looked up, for the error below.
    int id;
    // Labeled block. Each failed lookup breaks out with id still set to the missing view's id,
    // while full success returns from inside the block. The code after the block therefore runs
    // only on failure.
    missingId: {
      id = R.id.barrier;
      // findChildViewById searches rootView's descendants and yields null when no view has that
      // id. Checks run top to bottom, so when several views are missing only the first in this
      // list is reported.
      Barrier barrier = ViewBindings.<Barrier>findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.bottom_bg;
      View bottomBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomBg == null) {
        break missingId;
      }

      // No lookup here: the root itself serves as container. A root that is not a ConstraintLayout
      // fails with a ClassCastException rather than the missing-view error.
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

      id = R.id.is_mute1_group;
      Group isMute1Group = ViewBindings.findChildViewById(rootView, id);
      if (isMute1Group == null) {
        break missingId;
      }

      id = R.id.is_mute1_view;
      View isMute1View = ViewBindings.findChildViewById(rootView, id);
      if (isMute1View == null) {
        break missingId;
      }

      id = R.id.is_mute2;
      CheckBox isMute2 = ViewBindings.findChildViewById(rootView, id);
      if (isMute2 == null) {
        break missingId;
      }

      id = R.id.is_mute2_group;
      Group isMute2Group = ViewBindings.findChildViewById(rootView, id);
      if (isMute2Group == null) {
        break missingId;
      }

      id = R.id.is_mute2_view;
      View isMute2View = ViewBindings.findChildViewById(rootView, id);
      if (isMute2View == null) {
        break missingId;
      }

      id = R.id.is_mute3;
      CheckBox isMute3 = ViewBindings.findChildViewById(rootView, id);
      if (isMute3 == null) {
        break missingId;
      }

      id = R.id.is_mute3_group;
      Group isMute3Group = ViewBindings.findChildViewById(rootView, id);
      if (isMute3Group == null) {
        break missingId;
      }

      id = R.id.is_mute3_view;
      View isMute3View = ViewBindings.findChildViewById(rootView, id);
      if (isMute3View == null) {
        break missingId;
      }

      id = R.id.mirror_icon;
      ImageView mirrorIcon = ViewBindings.findChildViewById(rootView, id);
      if (mirrorIcon == null) {
        break missingId;
      }

      id = R.id.mode_horizontal;
      RadioButton modeHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (modeHorizontal == null) {
        break missingId;
      }

      id = R.id.mode_selector;
      RadioGroup modeSelector = ViewBindings.findChildViewById(rootView, id);
      if (modeSelector == null) {
        break missingId;
      }

      id = R.id.mode_vertical;
      RadioButton modeVertical = ViewBindings.findChildViewById(rootView, id);
      if (modeVertical == null) {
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

      id = R.id.video1;
      ThumbnailView video1 = ViewBindings.findChildViewById(rootView, id);
      if (video1 == null) {
        break missingId;
      }

      id = R.id.video2;
      ThumbnailView video2 = ViewBindings.findChildViewById(rootView, id);
      if (video2 == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, which is what lets each field be
      // declared NonNull.
      return new ParallelBinding((ConstraintLayout) rootView, barrier, bottomBg, container,
          contentFrame, frameOuter, isMute1, isMute1Group, isMute1View, isMute2, isMute2Group,
          isMute2View, isMute3, isMute3Group, isMute3View, mirrorIcon, modeHorizontal, modeSelector,
          modeVertical, save, swap, toolbar, video1, video2);
    }
    // Example: if frame_outer is absent, id still holds that id. getResourceName turns it into its
    // package:id/frame_outer form, and the exception message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
