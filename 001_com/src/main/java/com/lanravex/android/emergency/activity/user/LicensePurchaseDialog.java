/*
 * Shows a purchase dialog in which the user picks a quantity for one of four license kinds and, on
 * Next, receives a product id through a callback. The caller must call setType before the dialog
 * is created, because onCreateDialog picks labels, spinner values, prices and product ids from
 * that type. setOnSelectedListener must also be set before Next is tapped. onCreateDialog loads
 * the saved subscription list from preferences, fills the spinner from a string array and shows a
 * currency-formatted price on each selection. The Next handler repeats the same type-and-value
 * switch to turn the chosen value into a product id.
 */
package com.lanravex.android.emergency.activity.user;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lanravex.android.emergency.ui.ItemDividerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.config.ArrayResourceIds;
import app.config.LayoutRes;
import app.config.ViewIds;

import app.util.DialogUtils;
import app.util.PrefUtils;

import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LicensePurchaseDialog extends DialogFragment {

    private static final Logger logger = Logger.getLogger(LicensePurchaseDialog.class);

    /**
     * Receives the product id chosen when Next is tapped; it is called only when the type and
     * value matched a known product.
     */
    public interface SelectionListener {

        void onSelected(String productId);
    }

    /**
     * Chooses which labels, spinner values, prices and product ids the dialog uses; the unit
     * labels show Date in months, Space in GB, Receiver in persons and SubscribeSpace in MB.
     */
    public static enum LicenseType {
        Date, Space, Receiver, SubscribeSpace;
    }

    private FragmentActivity activity;
    private ItemDividerView itemView;
    private TextView unitText;
    private TextView amountText;
    private TextView statusText;
    private Spinner itemSpinner;
    private LicenseType type;
    private SelectionListener listener;
    /**
     * Raw list of UserLicenseActivity.LicenseSubsData decoded by Gson in onCreateDialog; it stays
     * null until then, so hasProduct only works after the dialog is created.
     */
    private List licenseSubsList;

    /**
     * Linear scan of the saved subscriptions that returns true on the first entry whose product id
     * equals the given one; with the default "[]" preference the list is empty and the result is
     * false.
     */
    private boolean hasProduct(String productId) {
        for (UserLicenseActivity.LicenseSubsData data : (List<UserLicenseActivity.LicenseSubsData>) licenseSubsList) {
            if (data.getProductId().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the header text and unit label for the current type; if type is null no branch matches
     * and both views keep their layout text.
     */
    private void updateLabels() {
        if (type == LicenseType.Date) {
            itemView.setText("Extended period");
            unitText.setText("months");
        } else if (type == LicenseType.Space) {
            itemView.setText("Select : Extended space");
            unitText.setText("GB");
        } else if (type == LicenseType.Receiver) {
            itemView.setText("Add receiver");
            unitText.setText("person");
        } else if (type == LicenseType.SubscribeSpace) {
            itemView.setText("Automatic payment 1 month");
            unitText.setText("MB");
        }
    }

    public SelectionListener getOnSelectedListener() {
        return listener;
    }

    public LicenseType getType() {
        return type;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        activity = getActivity();
        View view = activity.getLayoutInflater().inflate(LayoutRes.fragment_user_license_select, null);

        // Reads the saved subscription list as JSON; a missing key gives "[]", which Gson turns
        // into an empty ArrayList.
        String json = PrefUtils.get(activity).getString("licenseSubsDatas", "[]");
        // The anonymous TypeToken subclass carries the generic element type, so Gson builds
        // LicenseSubsData objects rather than generic maps.
        Type listType = new TypeToken<ArrayList<UserLicenseActivity.LicenseSubsData>>() {}.getType();
        licenseSubsList = new Gson().fromJson(json, listType);

        itemView = (ItemDividerView) view.findViewById(ViewIds.itemView);
        itemSpinner = (Spinner) view.findViewById(ViewIds.valueSpinner);
        unitText = (TextView) view.findViewById(ViewIds.unitText);
        amountText = (TextView) view.findViewById(ViewIds.amountText);
        statusText = (TextView) view.findViewById(ViewIds.statusText);
        updateLabels();
        // Spinner entries are strings from the array for the current type; both listeners parse
        // them with Integer.parseInt, so each entry must be a plain integer or selection throws
        // NumberFormatException.
        List itemValues = new ArrayList();
        if (type == LicenseType.Date) {
            for (String item : getResources().getStringArray(ArrayResourceIds.licenseDateItemValues)) {
                itemValues.add(item);
            }
        } else if (type == LicenseType.Space) {
            for (String item : getResources().getStringArray(ArrayResourceIds.licenseSpaceItemValues)) {
                itemValues.add(item);
            }
        } else if (type == LicenseType.Receiver) {
            for (String item : getResources().getStringArray(ArrayResourceIds.licenseReceiverItemValues)) {
                itemValues.add(item);
            }
        } else if (type == LicenseType.SubscribeSpace) {
            for (String item : getResources().getStringArray(ArrayResourceIds.licenseSubscribeSpaceItemValues)) {
                itemValues.add(item);
            }
        }

        itemSpinner.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, itemValues));
        itemSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection recomputes the displayed price from the parsed value; a value
                // with no matching case leaves amount at 0, so the price shows zero.
                String selected = (String) itemSpinner.getItemAtPosition(position);
                if (selected == null) return;

                int v = Integer.parseInt(selected);
                int amount = 0;
                if (type == LicenseType.Date) {
                    switch (v) {
                        case 1:
                            amount = 1000;
                            break;
                        case 6:
                            amount = 6000;
                            break;
                        case 12:
                            amount = 12000;
                            break;
                    }
                } else if (type == LicenseType.Space) {
                    switch (v) {
                        case 1:
                            amount = 3000;
                            break;
                        case 2:
                            amount = 6000;
                            break;
                    }
                } else if (type == LicenseType.Receiver) {
                    switch (v) {
                        case 1:
                            amount = 3000;
                            break;
                    }
                } else if (type == LicenseType.SubscribeSpace) {
                    // Only SubscribeSpace touches statusText: it shows "subscription" when the
                    // matching product id is already in the saved list and is cleared otherwise,
                    // so switching between 10 and 50 refreshes it.
                    switch (v) {
                        case 10:
                            if (hasProduct("test_test_test_subscribe_1month_space_10mb")) {
                                statusText.setText("subscription");
                            } else {
                                statusText.setText(null);
                            }
                            amount = 5000;
                            break;
                        case 50:
                            if (hasProduct("test_test_test_subscribe_1month_space_50mb")) {
                                statusText.setText("subscription");
                            } else {
                                statusText.setText(null);
                            }
                            amount = 10000;
                            break;
                    }
                }
                // getCurrencyInstance uses the default locale's currency symbol and fraction
                // digits, so the same amount can display differently on other devices.
                NumberFormat nf = NumberFormat.getCurrencyInstance();
                amountText.setText(nf.format(amount));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // The inflated view is placed inside the layout container of the builder from DialogUtils,
        // and that builder's AlertDialog builder creates the dialog.
        DialogUtils.CustomDialogBuilder customAlertDialogBuilder = DialogUtils.getCustomAlertDialogBuilder(activity);
        customAlertDialogBuilder.layout.addView(view);

        Dialog dlg = customAlertDialogBuilder.builder.setCancelable(false).setTitle("Purchase License")
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                }).setPositiveButton("Next", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the spinner's current item instead of a value kept from the
                        // selection listener, then maps type and value to a product id using the
                        // same cases as the price switch; a value without a case leaves productId
                        // null.
                        String selected = (String) itemSpinner.getSelectedItem();
                        if (selected == null) return;

                        int v = Integer.parseInt(selected);
                        logger.debug("type=" + type + " v=" + v);
                        String productId = null;
                        if (type == LicenseType.Date) {
                            switch (v) {
                                case 1:
                                    productId = "test_test_test_999";
                                    break;
                                case 6:
                                    productId = "test_test_test_997";
                                    break;
                                case 12:
                                    productId = "test_test_test_996";
                                    break;
                            }
                        } else if (type == LicenseType.Space) {
                            switch (v) {
                                case 1:
                                    productId = "test_test_test_998";
                                    break;
                                case 2:
                                    productId = "test_test_test_995";
                                    break;
                            }
                        } else if (type == LicenseType.Receiver) {
                            switch (v) {
                                case 1:
                                    productId = "add_receiver_1";
                                    break;
                            }
                        } else if (type == LicenseType.SubscribeSpace) {
                            switch (v) {
                                case 10:
                                    productId = "test_test_test_subscribe_1month_space_10mb";
                                    break;
                                case 50:
                                    productId = "test_test_test_subscribe_1month_space_50mb";
                                    break;
                            }
                        }

                        // No callback happens for an unmatched value; the listener is called
                        // without a null check, so it must be set before the user can press Next.
                        if (productId != null) {
                            listener.onSelected(productId);
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();

        return dlg;
    }

    /**
     * Must be called before the user can tap Next; the Next handler calls this listener directly.
     */
    public void setOnSelectedListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Must be set before onCreateDialog runs, since labels, spinner values, prices and product ids
     * all branch on it.
     */
    public void setType(LicenseType type) {
        this.type = type;
    }
}
