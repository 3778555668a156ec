/*
 * Binds the six named views of dialog_resolution to final fields, so callers reach them without
 * lookups. Both inflate overloads build the view tree and hand its root to bind. bind finds each
 * child by id in a fixed order and either returns a filled binding or throws, naming the first id
 * it could not find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mimevan.videomerger.R;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Binding for dialog_resolution, the resolution and quality choice before a merge.
 */
public final class ResolutionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView confirm;

  @NonNull
  public final TextView resolution;

  @NonNull
  public final RadioGroup resolutionGroup;

  @NonNull
  public final TextView quality;

  @NonNull
  public final RadioGroup qualityGroup;

  /**
   * Only bind calls this, after every child has been found, so each field is non-null once a
   * binding exists.
   */
  private ResolutionBinding(@NonNull LinearLayout rootView, @NonNull TextView cancel,
      @NonNull TextView confirm, @NonNull TextView resolution, @NonNull RadioGroup resolutionGroup,
      @NonNull TextView quality, @NonNull RadioGroup qualityGroup) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.confirm = confirm;
    this.resolution = resolution;
    this.resolutionGroup = resolutionGroup;
    this.quality = quality;
    this.qualityGroup = qualityGroup;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ResolutionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ResolutionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the inflated layout itself rather than the
    // parent; when attaching is asked for, it is done by hand on the next lines.
    View root = inflater.inflate(R.layout.dialog_resolution, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ResolutionBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup being tried, so after a break it names the view that was missing.
    int id;
    // Each failed lookup breaks out of this labelled block, skipping the return and falling
    // through to the throw below; the return is reached only when all six views were found.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.confirm;
      TextView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.resolution;
      TextView resolution = ViewBindings.findChildViewById(rootView, id);
      if (resolution == null) {
        break missingId;
      }

      id = R.id.resolution_group;
      RadioGroup resolutionGroup = ViewBindings.findChildViewById(rootView, id);
      if (resolutionGroup == null) {
        break missingId;
      }

      id = R.id.quality;
      TextView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.quality_group;
      RadioGroup qualityGroup = ViewBindings.findChildViewById(rootView, id);
      if (qualityGroup == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose top view has another type fails here
      // with a ClassCastException.
      return new ResolutionBinding((LinearLayout) rootView, cancel, confirm, resolution,
          resolutionGroup, quality, qualityGroup);
    }
    // Turns the numeric id into its resource name, so the message shows which layout entry is
    // absent rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
