/*
 * Binds the activity_main layout, rooted in a ConstraintLayout, to typed references for an ad
 * FrameLayout, five MainButtonView mode buttons and a MainToolbar. bind, reached from both inflate
 * overloads, also requires an ad_cutter button, a barrier, two guidelines and a title container to
 * be present. A layout lacking any of the twelve ids is rejected with an exception naming the
 * first one missing in lookup order. A successful bind yields only non-null references.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.mimevan.videomerger.R;
import com.mimevan.videomerger.main.MainToolbar;
import com.mimevan.videomerger.widget.MainButtonView;
import com.mimevan.videomerger.widget.MainButtonViewAd;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final MainButtonView modeHorizontal;

  @NonNull
  public final MainButtonView modeMirror;

  @NonNull
  public final MainButtonView modePictureInPicture;

  @NonNull
  public final MainButtonView modeSequence;

  @NonNull
  public final MainButtonView modeVertical;

  @NonNull
  public final MainToolbar toolbar;

  private MainBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout adContainer,
      @NonNull MainButtonViewAd adCutter, @NonNull Barrier barrier,
      @NonNull MainButtonView modeHorizontal, @NonNull MainButtonView modeMirror,
      @NonNull MainButtonView modePictureInPicture, @NonNull MainButtonView modeSequence,
      @NonNull MainButtonView modeVertical, @NonNull Guideline percentLine,
      @NonNull LinearLayout titleContainer, @NonNull MainToolbar toolbar,
      @NonNull Guideline valueLine) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.modeHorizontal = modeHorizontal;
    this.modeMirror = modeMirror;
    this.modePictureInPicture = modePictureInPicture;
    this.modeSequence = modeSequence;
    this.modeVertical = modeVertical;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // parent is given to the inflater only for layout params. The view joins parent solely through
    // the addView below, which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Checks follow the order of the ids below, from ad_container to value_line. With both barrier
    // and toolbar absent, the message names barrier because it is tried first.
    missingId: {
      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.ad_cutter;
      MainButtonViewAd adCutter = ViewBindings.findChildViewById(rootView, id);
      if (adCutter == null) {
        break missingId;
      }

      // The Barrier and the two Guideline lookups below use ConstraintLayout library classes. They
      // still count as required, so removing one from the layout makes bind throw.
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.mode_horizontal;
      MainButtonView modeHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (modeHorizontal == null) {
        break missingId;
      }

      id = R.id.mode_mirror;
      MainButtonView modeMirror = ViewBindings.findChildViewById(rootView, id);
      if (modeMirror == null) {
        break missingId;
      }

      id = R.id.mode_picture_in_picture;
      MainButtonView modePictureInPicture = ViewBindings.findChildViewById(rootView, id);
      if (modePictureInPicture == null) {
        break missingId;
      }

      id = R.id.mode_sequence;
      MainButtonView modeSequence = ViewBindings.findChildViewById(rootView, id);
      if (modeSequence == null) {
        break missingId;
      }

      id = R.id.mode_vertical;
      MainButtonView modeVertical = ViewBindings.findChildViewById(rootView, id);
      if (modeVertical == null) {
        break missingId;
      }

      id = R.id.percent_line;
      Guideline percentLine = ViewBindings.findChildViewById(rootView, id);
      if (percentLine == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // The lookup's generic result is cast to MainToolbar on assignment, so a view of a different
      // class under this id fails with ClassCastException rather than returning null.
      id = R.id.toolbar;
      MainToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.value_line;
      Guideline valueLine = ViewBindings.findChildViewById(rootView, id);
      if (valueLine == null) {
        break missingId;
      }

      // The root is cast only here, after all twelve lookups succeed. A root that is not a
      // ConstraintLayout therefore surfaces as ClassCastException only for layouts that are
      // otherwise complete.
      return new MainBinding((ConstraintLayout) rootView, adContainer, adCutter, barrier,
          modeHorizontal, modeMirror, modePictureInPicture, modeSequence, modeVertical, percentLine,
          titleContainer, toolbar, valueLine);
    }
    // getResourceName converts the numeric id into its resource name so that the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
