package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.config.LayoutRes;
import app.config.ViewIds;

public final class FriendListSortBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton close;

  @NonNull
  public final TextView friendListTotalCount;

  @NonNull
  public final ToggleButton friendTotalPositionShareBtn;

  @NonNull
  public final RecyclerView friendlist;

  private FriendListSortBinding(@NonNull LinearLayout rootView, @NonNull ImageButton close,
      @NonNull TextView friendListTotalCount, @NonNull ToggleButton friendTotalPositionShareBtn,
      @NonNull RecyclerView friendlist) {
    this.rootView = rootView;
    this.close = close;
    this.friendListTotalCount = friendListTotalCount;
    this.friendTotalPositionShareBtn = friendTotalPositionShareBtn;
    this.friendlist = friendlist;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FriendListSortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FriendListSortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.friend_list_sort, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FriendListSortBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    missingId: {
      id = ViewIds.close;
      ImageButton close = (ImageButton) ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = ViewIds.friend_list_total_count;
      TextView friendListTotalCount = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (friendListTotalCount == null) {
        break missingId;
      }

      id = ViewIds.friend_total_position_share_btn;
      ToggleButton friendTotalPositionShareBtn = (ToggleButton) ViewBindings.findChildViewById(rootView, id);
      if (friendTotalPositionShareBtn == null) {
        break missingId;
      }

      id = ViewIds.friendlist;
      RecyclerView friendlist = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (friendlist == null) {
        break missingId;
      }

      return new FriendListSortBinding((LinearLayout) rootView, close, friendListTotalCount,
          friendTotalPositionShareBtn, friendlist);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
