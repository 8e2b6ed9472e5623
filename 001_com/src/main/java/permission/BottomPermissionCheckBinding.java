/*
 * Builds typed references to the views of the permission-check layout so callers can use them
 * without repeated lookups. The two `inflate` overloads create the layout and pass its root to
 * `bind`. `bind` looks up each required child by resource id and hands them all to the private
 * constructor. If any child is missing, `bind` stops at the first one it cannot find and throws an
 * exception naming that id. The layout has six permission rows (camera, file, location, mic, noti
 * and phone), each with an image, a switch, two texts and a group, plus one shared description
 * text.
 */
package permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.config.LayoutRes;
import app.config.ViewIds;

/**
 * Immutable holder: every field is final and set once in the constructor, and the only way to get
 * an instance is through `bind`, directly or via `inflate`.
 */
public final class BottomPermissionCheckBinding implements ViewBinding {
  /**
   * Returned by `getRoot`; `bind` passes the same object here and to `mainLayout`.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Not looked up by id: `bind` casts the inflated root itself, so this is the same view as the
   * root.
   */
  @NonNull
  public final ConstraintLayout mainLayout;

  @NonNull
  public final ImageView permissionCameraCheck;

  /**
   * One switch per permission row; the camera, file, location, mic, noti and phone rows each have
   * their own `...Checked` field of this type.
   */
  @NonNull
  public final SwitchCompat permissionCameraChecked;

  @NonNull
  public final TextView permissionCameraDecText;

  /**
   * A ConstraintLayout `Group` has no drawing of its own; it applies changes such as visibility to
   * the views it references, so a row can be shown or hidden through this one field.
   */
  @NonNull
  public final Group permissionCameraGroup;

  @NonNull
  public final TextView permissionCameraText;

  /**
   * The only text view that is not part of one of the six permission rows.
   */
  @NonNull
  public final TextView permissionDescText;

  @NonNull
  public final ImageView permissionFileCheck;

  @NonNull
  public final SwitchCompat permissionFileChecked;

  @NonNull
  public final TextView permissionFileDecText;

  @NonNull
  public final Group permissionFileGroup;

  @NonNull
  public final TextView permissionFileText;

  @NonNull
  public final ImageView permissionLocationCheck;

  @NonNull
  public final SwitchCompat permissionLocationChecked;

  @NonNull
  public final TextView permissionLocationDecText;

  @NonNull
  public final Group permissionLocationGroup;

  @NonNull
  public final TextView permissionLocationText;

  @NonNull
  public final ImageView permissionMicCheck;

  @NonNull
  public final SwitchCompat permissionMicChecked;

  @NonNull
  public final TextView permissionMicDecText;

  @NonNull
  public final Group permissionMicGroup;

  @NonNull
  public final TextView permissionMicText;

  @NonNull
  public final ImageView permissionNotiCheck;

  @NonNull
  public final SwitchCompat permissionNotiChecked;

  @NonNull
  public final TextView permissionNotiDecText;

  @NonNull
  public final Group permissionNotiGroup;

  @NonNull
  public final TextView permissionNotiText;

  @NonNull
  public final ImageView permissionPhoneCheck;

  @NonNull
  public final SwitchCompat permissionPhoneChecked;

  @NonNull
  public final TextView permissionPhoneDecText;

  @NonNull
  public final Group permissionPhoneGroup;

  @NonNull
  public final TextView permissionPhoneText;

  /**
   * Private so that instances come only from `bind`, which has already checked every argument for
   * null; the argument order must match the call in `bind` exactly, since many arguments share a
   * type and a swap would still compile.
   */
  private BottomPermissionCheckBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout mainLayout, @NonNull ImageView permissionCameraCheck,
      @NonNull SwitchCompat permissionCameraChecked, @NonNull TextView permissionCameraDecText,
      @NonNull Group permissionCameraGroup, @NonNull TextView permissionCameraText,
      @NonNull TextView permissionDescText, @NonNull ImageView permissionFileCheck,
      @NonNull SwitchCompat permissionFileChecked, @NonNull TextView permissionFileDecText,
      @NonNull Group permissionFileGroup, @NonNull TextView permissionFileText,
      @NonNull ImageView permissionLocationCheck, @NonNull SwitchCompat permissionLocationChecked,
      @NonNull TextView permissionLocationDecText, @NonNull Group permissionLocationGroup,
      @NonNull TextView permissionLocationText, @NonNull ImageView permissionMicCheck,
      @NonNull SwitchCompat permissionMicChecked, @NonNull TextView permissionMicDecText,
      @NonNull Group permissionMicGroup, @NonNull TextView permissionMicText,
      @NonNull ImageView permissionNotiCheck, @NonNull SwitchCompat permissionNotiChecked,
      @NonNull TextView permissionNotiDecText, @NonNull Group permissionNotiGroup,
      @NonNull TextView permissionNotiText, @NonNull ImageView permissionPhoneCheck,
      @NonNull SwitchCompat permissionPhoneChecked, @NonNull TextView permissionPhoneDecText,
      @NonNull Group permissionPhoneGroup, @NonNull TextView permissionPhoneText) {
    // Fields are assigned one-for-one from the arguments, with no copying or checks.
    this.rootView = rootView;
    this.mainLayout = mainLayout;
    this.permissionCameraCheck = permissionCameraCheck;
    this.permissionCameraChecked = permissionCameraChecked;
    this.permissionCameraDecText = permissionCameraDecText;
    this.permissionCameraGroup = permissionCameraGroup;
    this.permissionCameraText = permissionCameraText;
    this.permissionDescText = permissionDescText;
    this.permissionFileCheck = permissionFileCheck;
    this.permissionFileChecked = permissionFileChecked;
    this.permissionFileDecText = permissionFileDecText;
    this.permissionFileGroup = permissionFileGroup;
    this.permissionFileText = permissionFileText;
    this.permissionLocationCheck = permissionLocationCheck;
    this.permissionLocationChecked = permissionLocationChecked;
    this.permissionLocationDecText = permissionLocationDecText;
    this.permissionLocationGroup = permissionLocationGroup;
    this.permissionLocationText = permissionLocationText;
    this.permissionMicCheck = permissionMicCheck;
    this.permissionMicChecked = permissionMicChecked;
    this.permissionMicDecText = permissionMicDecText;
    this.permissionMicGroup = permissionMicGroup;
    this.permissionMicText = permissionMicText;
    this.permissionNotiCheck = permissionNotiCheck;
    this.permissionNotiChecked = permissionNotiChecked;
    this.permissionNotiDecText = permissionNotiDecText;
    this.permissionNotiGroup = permissionNotiGroup;
    this.permissionNotiText = permissionNotiText;
    this.permissionPhoneCheck = permissionPhoneCheck;
    this.permissionPhoneChecked = permissionPhoneChecked;
    this.permissionPhoneDecText = permissionPhoneDecText;
    this.permissionPhoneGroup = permissionPhoneGroup;
    this.permissionPhoneText = permissionPhoneText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Satisfies `ViewBinding`: callers pass this to `setContentView` or return it from a
    // fragment's view creation.
    return rootView;
  }

  @NonNull
  public static BottomPermissionCheckBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no parent from which to build layout params for the root,
    // so the XML layout attributes on the root are not turned into layout params until the view is
    // later added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomPermissionCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. Called with true, `LayoutInflater.inflate` would
    // return the parent instead of the new view, and `bind` needs the layout's own root. Passing
    // the parent still lets the root get layout params that match that parent.
    View root = inflater.inflate(LayoutRes.fragment_bottom_permission_check, parent, false);
    // Adds the view by hand instead, which has the same effect as attaching during inflation; a
    // null parent here with `attachToParent` true would throw at `addView`.
    if (attachToParent) {
      parent.addView(root);
    }
    // Child lookup and the missing-view check happen in `bind`, so inflation and binding fail the
    // same way.
    return bind(root);
  }

  @NonNull
  public static BottomPermissionCheckBinding bind(@NonNull View rootView) {
    // On the first missing child, id holds its resource id for the error message.
    int id;
    // Labeled block: each `break missingId` skips the constructor call and lands on the throw
    // below, with `id` still holding the id that failed.
    missingId: {
      // The root must be a `ConstraintLayout`; any other root type throws `ClassCastException`
      // here, before any child is looked up.
      ConstraintLayout mainLayout = (ConstraintLayout) rootView;

      // Lookups run in this fixed order, and the first null ends the search. For example, if the
      // camera image is found but the camera switch is not, `id` is `permission_camera_checked`
      // when the break happens, and that is the name in the error.
      id = ViewIds.permission_camera_check;
      // `findChildViewById` searches the descendants of the root; a view that exists under this id
      // but has a different type fails the cast with `ClassCastException` rather than the
      // missing-view error.
      ImageView permissionCameraCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_camera_checked;
      SwitchCompat permissionCameraChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_camera_dec_text;
      TextView permissionCameraDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_camera_group;
      // A Group found here has a non-null reference but may reference no views; only its presence
      // is checked.
      Group permissionCameraGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_camera_text;
      TextView permissionCameraText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionCameraText == null) {
        break missingId;
      }

      id = ViewIds.permission_desc_text;
      // The shared description text is checked between the camera row and the file row, so its
      // absence is reported only once every camera view has been found.
      TextView permissionDescText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionDescText == null) {
        break missingId;
      }

      id = ViewIds.permission_file_check;
      ImageView permissionFileCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionFileCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_file_checked;
      SwitchCompat permissionFileChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionFileChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_file_dec_text;
      TextView permissionFileDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionFileDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_file_group;
      Group permissionFileGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionFileGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_file_text;
      TextView permissionFileText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionFileText == null) {
        break missingId;
      }

      // Location row: the same five lookups, in the same image, switch, description, group, title
      // order as each other row.
      id = ViewIds.permission_location_check;
      ImageView permissionLocationCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionLocationCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_location_checked;
      SwitchCompat permissionLocationChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionLocationChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_location_dec_text;
      TextView permissionLocationDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionLocationDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_location_group;
      Group permissionLocationGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionLocationGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_location_text;
      TextView permissionLocationText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionLocationText == null) {
        break missingId;
      }

      // Mic row; any view that is missing stops the search before the later rows are looked up.
      id = ViewIds.permission_mic_check;
      ImageView permissionMicCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionMicCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_mic_checked;
      SwitchCompat permissionMicChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionMicChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_mic_dec_text;
      TextView permissionMicDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionMicDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_mic_group;
      Group permissionMicGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionMicGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_mic_text;
      TextView permissionMicText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionMicText == null) {
        break missingId;
      }

      // Noti row; ids follow the same `permission_<row>_<part>` pattern as the other rows.
      id = ViewIds.permission_noti_check;
      ImageView permissionNotiCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionNotiCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_noti_checked;
      SwitchCompat permissionNotiChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionNotiChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_noti_dec_text;
      TextView permissionNotiDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionNotiDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_noti_group;
      Group permissionNotiGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionNotiGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_noti_text;
      TextView permissionNotiText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionNotiText == null) {
        break missingId;
      }

      // Phone row, the last one; if every earlier view is found, only these five can still cause
      // the error.
      id = ViewIds.permission_phone_check;
      ImageView permissionPhoneCheck = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (permissionPhoneCheck == null) {
        break missingId;
      }

      id = ViewIds.permission_phone_checked;
      SwitchCompat permissionPhoneChecked = (SwitchCompat) ViewBindings.findChildViewById(rootView, id);
      if (permissionPhoneChecked == null) {
        break missingId;
      }

      id = ViewIds.permission_phone_dec_text;
      TextView permissionPhoneDecText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (permissionPhoneDecText == null) {
        break missingId;
      }

      id = ViewIds.permission_phone_group;
      Group permissionPhoneGroup = (Group) ViewBindings.findChildViewById(rootView, id);
      if (permissionPhoneGroup == null) {
        break missingId;
      }

      id = ViewIds.permission_phone_text;
      TextView permissionPhoneText = (TextView) ViewBindings.findChildViewById(rootView, id);
      // Last check: reaching the constructor below means all 31 looked-up views were non-null.
      if (permissionPhoneText == null) {
        break missingId;
      }

      // `rootView` is cast again and passed as the root, and `mainLayout` is the same object from
      // the first cast, so both fields hold one view.
      return new BottomPermissionCheckBinding((ConstraintLayout) rootView, mainLayout,
          permissionCameraCheck, permissionCameraChecked, permissionCameraDecText,
          permissionCameraGroup, permissionCameraText, permissionDescText, permissionFileCheck,
          permissionFileChecked, permissionFileDecText, permissionFileGroup, permissionFileText,
          permissionLocationCheck, permissionLocationChecked, permissionLocationDecText,
          permissionLocationGroup, permissionLocationText, permissionMicCheck,
          permissionMicChecked, permissionMicDecText, permissionMicGroup, permissionMicText,
          permissionNotiCheck, permissionNotiChecked, permissionNotiDecText, permissionNotiGroup,
          permissionNotiText, permissionPhoneCheck, permissionPhoneChecked, permissionPhoneDecText,
          permissionPhoneGroup, permissionPhoneText);
    }
    // Reached only through a break. `getResourceName` turns the int id into its full resource
    // name, such as `package:id/entry`, so the message names the view, not a number. It throws
    // `Resources.NotFoundException` if the id is not known.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child is reported as a `NullPointerException` carrying the name; callers cannot
    // get back a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
