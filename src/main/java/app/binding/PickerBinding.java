/*
 * Gives typed access to the views of the activity_picker layout, whose root is a LinearLayout.
 * inflate creates the tree and hands its root to bind. bind finds each required child by id in a
 * fixed order and builds the binding only when all are present. The first missing one ends in a
 * NullPointerException carrying its resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;
import com.mimevan.videomerger.picker.PickerDirView;

public final class PickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final PickerDirView dirRecyclerView;

  @NonNull
  public final TextView picker;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final BackToolbar toolbar;

  private PickerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout adContainer,
      @NonNull PickerDirView dirRecyclerView, @NonNull TextView picker,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout rootLayout,
      @NonNull BackToolbar toolbar) {
    this.rootView = rootView;
    this.dirRecyclerView = dirRecyclerView;
    this.picker = picker;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PickerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach stays false here so the return value is the new root, not parent. When attachToParent
    // is set, parent must be non-null, and the root is added to it afterwards.
    View root = inflater.inflate(R.layout.activity_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PickerBinding bind(@NonNull View rootView) {
    // id holds the id of the view being looked up, for the error below.
    int id;
    missingId: {
      // ad_container is checked first, so a layout lacking it reports that id even if later views
      // are missing too.
      id = R.id.ad_container;
      LinearLayout adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.dir_recycler_view;
      PickerDirView dirRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dirRecyclerView == null) {
        break missingId;
      }

      id = R.id.picker;
      TextView picker = ViewBindings.findChildViewById(rootView, id);
      if (picker == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      // rootLayout is the root itself, cast rather than looked up. A root of any other type throws
      // a ClassCastException here before toolbar is checked.
      LinearLayout rootLayout = (LinearLayout) rootView;

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new PickerBinding((LinearLayout) rootView, adContainer, dirRecyclerView, picker,
          recyclerView, rootLayout, toolbar);
    }
    // id still holds the id whose lookup returned null. getResourceName maps it to a readable
    // package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
