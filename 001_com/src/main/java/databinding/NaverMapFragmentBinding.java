package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.naver.maps.map.widget.LocationButtonView;

import app.config.LayoutRes;
import app.config.ViewIds;

public final class NaverMapFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LocationButtonView naverLocationButton;

  @NonNull
  public final FrameLayout naverMapFragment;

  private NaverMapFragmentBinding(@NonNull FrameLayout rootView,
      @NonNull LocationButtonView naverLocationButton, @NonNull FrameLayout naverMapFragment) {
    this.rootView = rootView;
    this.naverLocationButton = naverLocationButton;
    this.naverMapFragment = naverMapFragment;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NaverMapFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NaverMapFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.naver_map_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NaverMapFragmentBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    missingId: {
      id = ViewIds.naver_location_button;
      LocationButtonView naverLocationButton = (LocationButtonView) ViewBindings.findChildViewById(rootView, id);
      if (naverLocationButton == null) {
        break missingId;
      }

      id = ViewIds.naver_map_fragment;
      FrameLayout naverMapFragment = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (naverMapFragment == null) {
        break missingId;
      }

      return new NaverMapFragmentBinding((FrameLayout) rootView, naverLocationButton,
          naverMapFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
