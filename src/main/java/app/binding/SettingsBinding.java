/*
 * Gives typed access to the views of the activity_settings layout, whose root is a LinearLayout.
 * inflate produces the tree and calls bind. bind looks up six required children by id, one after
 * another. The binding is built only if every lookup succeeds; otherwise the first absent id is
 * named in a NullPointerException.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;

public final class SettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView about;

  @NonNull
  public final FrameLayout adContainer;

  @NonNull
  public final TextView feedback;

  @NonNull
  public final TextView productList;

  @NonNull
  public final TextView share;

  /**
   * Private and reached only through bind, so each argument has already been found non-null under
   * its id.
   */
  private SettingsBinding(@NonNull LinearLayout rootView, @NonNull TextView about,
      @NonNull FrameLayout adContainer, @NonNull TextView feedback, @NonNull TextView productList,
      @NonNull TextView share, @NonNull BackToolbar toolbar) {
    this.rootView = rootView;
    this.about = about;
    this.adContainer = adContainer;
    this.feedback = feedback;
    this.productList = productList;
    this.share = share;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the value handed to bind is always the new root.
    // Attaching, when asked, happens next and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsBinding bind(@NonNull View rootView) {
    // id holds the id of the view being looked up, for the error below.
    int id;
    missingId: {
      // about is checked first. If about and share are both missing, only about appears in the
      // error.
      id = R.id.about;
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.ad_container;
      FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.feedback;
      TextView feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.product_list;
      TextView productList = ViewBindings.findChildViewById(rootView, id);
      if (productList == null) {
        break missingId;
      }

      id = R.id.share;
      TextView share = ViewBindings.findChildViewById(rootView, id);
      if (share == null) {
        break missingId;
      }

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; any other root type throws a
      // ClassCastException after the lookups succeed.
      return new SettingsBinding((LinearLayout) rootView, about, adContainer, feedback,
          productList, share, toolbar);
    }
    // Example: if feedback is absent, id still holds that id. The message then ends with its
    // package:id/feedback name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
