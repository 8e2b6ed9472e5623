package permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.config.LayoutRes;
import app.config.ViewIds;

public final class ActivityEmergencyScreenBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView centerMessage;

  @NonNull
  public final Button emergencyCall;

  @NonNull
  public final Button emergencyCancel;

  private ActivityEmergencyScreenBinding(@NonNull LinearLayout rootView,
      @NonNull TextView centerMessage, @NonNull Button emergencyCall,
      @NonNull Button emergencyCancel) {
    this.rootView = rootView;
    this.centerMessage = centerMessage;
    this.emergencyCall = emergencyCall;
    this.emergencyCancel = emergencyCancel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmergencyScreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmergencyScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(LayoutRes.activity_emergency_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmergencyScreenBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    missingId: {
      id = ViewIds.center_message;
      TextView centerMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (centerMessage == null) {
        break missingId;
      }

      id = ViewIds.emergency_call;
      Button emergencyCall = (Button) ViewBindings.findChildViewById(rootView, id);
      if (emergencyCall == null) {
        break missingId;
      }

      id = ViewIds.emergency_cancel;
      Button emergencyCancel = (Button) ViewBindings.findChildViewById(rootView, id);
      if (emergencyCancel == null) {
        break missingId;
      }

      return new ActivityEmergencyScreenBinding((LinearLayout) rootView, centerMessage,
          emergencyCall, emergencyCancel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
