/*
 * Binds the activity_media_result layout, rooted in a ConstraintLayout, to typed references for an
 * AdContainer, the delete, rename and share text views, and a JzvdStdCompat video player. bind is
 * the single path from either inflate overload. It also insists that media_info, operations,
 * pic_player and toolbar exist, checking nine ids in order and throwing for the first absent one.
 * The instance exposes the root through getRoot and the five views as public final fields.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.library.common.widget.BackToolbar;
import com.mimevan.videomerger.R;
import com.mimevan.videomerger.widget.AdContainer;
import com.mimevan.videomerger.widget.JzvdStdCompat;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MediaResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AdContainer adContainer;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView rename;

  @NonNull
  public final TextView share;

  @NonNull
  public final JzvdStdCompat videoPlayer;

  private MediaResultBinding(@NonNull ConstraintLayout rootView, @NonNull AdContainer adContainer,
      @NonNull TextView delete, @NonNull TextView mediaInfo, @NonNull LinearLayout operations,
      @NonNull ImageView picPlayer, @NonNull TextView rename, @NonNull TextView share,
      @NonNull BackToolbar toolbar, @NonNull JzvdStdCompat videoPlayer) {
    this.rootView = rootView;
    this.adContainer = adContainer;
    this.delete = delete;
    this.rename = rename;
    this.share = share;
    this.videoPlayer = videoPlayer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediaResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediaResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends layout params to the inflated root without adopting it. addView below attaches
    // the root only when attachToParent is true, so parent may be null only when that flag is
    // false.
    View root = inflater.inflate(R.layout.activity_media_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediaResultBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Nine lookups run from ad_container to video_player. Because the block is abandoned at the
    // first null, a layout missing both rename and video_player is reported for rename.
    missingId: {
      id = R.id.ad_container;
      AdContainer adContainer = ViewBindings.findChildViewById(rootView, id);
      if (adContainer == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.media_info;
      TextView mediaInfo = ViewBindings.findChildViewById(rootView, id);
      if (mediaInfo == null) {
        break missingId;
      }

      id = R.id.operations;
      LinearLayout operations = ViewBindings.findChildViewById(rootView, id);
      if (operations == null) {
        break missingId;
      }

      id = R.id.pic_player;
      ImageView picPlayer = ViewBindings.findChildViewById(rootView, id);
      if (picPlayer == null) {
        break missingId;
      }

      id = R.id.rename;
      TextView rename = ViewBindings.findChildViewById(rootView, id);
      if (rename == null) {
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

      id = R.id.video_player;
      // The lookup result is cast to the variable's type, so a view of another class under
      // video_player fails with ClassCastException rather than returning null.
      JzvdStdCompat videoPlayer = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayer == null) {
        break missingId;
      }

      return new MediaResultBinding((ConstraintLayout) rootView, adContainer, delete, mediaInfo,
          operations, picPlayer, rename, share, toolbar, videoPlayer);
    }
    // This line is reached only through a break, so id is the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
