package app.config;

import com.lanravex.android.emergency.R;

/**
 * Array resource identifiers.
 */
public abstract class ArrayResourceIds {

    public static final int emailAddressValues = R.array.emailAddressValues;
    public static final int licenseDateItemValues = R.array.licenseDateItemValues;
    public static final int licenseReceiverItemValues = R.array.licenseReceiverItemValues;
    public static final int licenseSpaceItemValues = R.array.licenseSpaceItemValues;
    public static final int licenseSubscribeSpaceItemValues = R.array.licenseSubscribeSpaceItemValues;
    public static final int newFriendDefaultMarkerColor = R.array.newFriendDefaultMarkerColor;
    public static final int safe_tracking_cycle_entries = R.array.safe_tracking_cycle_entries;
}
