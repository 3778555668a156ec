/*
 * Binds the activity_convert layout to typed references for its ad container, file info text,
 * progress bar, progress value text and toolbar. Either inflate overload inflates the layout and
 * hands the root to bind. bind looks up the five views in a fixed order and fails on the first
 * absent one, so a returned binding always holds non-null references. The root is kept as a
 * RelativeLayout and returned by getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ConvertBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout adContainer;

  @NonNull
  public final TextView fileInfo;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressValue;

  @NonNull
  public final BackToolbar toolbar;

  private ConvertBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout adContainer,
      @NonNull TextView fileInfo, @NonNull ProgressBar progressBar,
      @NonNull TextView progressValue, @NonNull BackToolbar toolbar) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.fileInfo = fileInfo;
    this.progressBar = progressBar;
    this.progressValue = progressValue;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConvertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ConvertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params. Whether the view is actually added depends
    // on attachToParent below, and a true value then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_convert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ConvertBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookups run in the order ad_container, file_info, progressBar, progress_value, toolbar. If
    // both file_info and toolbar are absent, the exception names file_info, because the block is
    // left at the first miss.
    missingId: {
      id = R.id.ad_container;
      LinearLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.file_info;
      TextView fileInfo = ViewBindings.findChildViewById(rootView, id);
      if (fileInfo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_value;
      TextView progressValue = ViewBindings.findChildViewById(rootView, id);
      if (progressValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout here, otherwise the cast throws ClassCastException.
      return new ConvertBinding((RelativeLayout) rootView, adContainer, fileInfo, progressBar,
          progressValue, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
