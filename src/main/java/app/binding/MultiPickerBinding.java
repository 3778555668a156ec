/*
 * Binds the activity_multi_picker layout, rooted in a RelativeLayout, to typed references for a
 * confirm image, a PickerDirView, a picker text, a RecyclerView, two LinearLayouts
 * (select_container and selected) and a toolbar. Both inflate overloads pass their root to bind.
 * bind finds the seven children in a fixed order and either returns a fully populated binding or
 * throws, naming the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;
import com.mimevan.videomerger.picker.PickerDirView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MultiPickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView confirm;

  /**
   * The lookup result is cast to PickerDirView, so the layout must declare that class, or a
   * subclass, under dir_recycler_view.
   */
  @NonNull
  public final PickerDirView dirRecyclerView;

  @NonNull
  public final TextView picker;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final LinearLayout selectContainer;

  @NonNull
  public final LinearLayout selected;

  @NonNull
  public final BackToolbar toolbar;

  private MultiPickerBinding(@NonNull RelativeLayout rootView, @NonNull ImageView confirm,
      @NonNull PickerDirView dirRecyclerView, @NonNull TextView picker,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout selectContainer,
      @NonNull LinearLayout selected, @NonNull BackToolbar toolbar) {
    this.rootView = rootView;
    this.confirm = confirm;
    this.dirRecyclerView = dirRecyclerView;
    this.picker = picker;
    this.recyclerView = recyclerView;
    this.selectContainer = selectContainer;
    this.selected = selected;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MultiPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MultiPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the check below, and parent only supplies layout params to the
    // inflater. A true attachToParent with a null parent throws in addView.
    View root = inflater.inflate(R.layout.activity_multi_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MultiPickerBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Checks run in the order confirm, dir_recycler_view, picker, recycler_view, select_container,
    // selected, toolbar. With picker and selected both absent, picker is reported.
    missingId: {
      id = R.id.confirm;
      ImageView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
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

      id = R.id.select_container;
      LinearLayout selectContainer = ViewBindings.findChildViewById(rootView, id);
      if (selectContainer == null) {
        break missingId;
      }

      // selected and select_container are distinct ids and both must exist; finding one does not
      // satisfy the other.
      id = R.id.selected;
      LinearLayout selected = ViewBindings.findChildViewById(rootView, id);
      if (selected == null) {
        break missingId;
      }

      id = R.id.toolbar;
      BackToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout last, after every child was found; any other root type
      // throws ClassCastException here.
      return new MultiPickerBinding((RelativeLayout) rootView, confirm, dirRecyclerView, picker,
          recyclerView, selectContainer, selected, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
