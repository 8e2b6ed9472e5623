// Stand-in for places-compat's PlaceAutocompleteFragment: a search field; the text entered is handed on to
// Android's Geocoder, and its first address goes to the listener as the place (none found: onError).
package com.google.android.libraries.places.compat.ui;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class PlaceAutocompleteFragment extends Fragment {
    private CharSequence hint;
    private EditText input;
    private PlaceSelectionListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        input = new EditText(inflater.getContext());
        input.setSingleLine();
        input.setHint(hint);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        return input;
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (input != null) {
            input.setHint(hint);
        }
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    private void search(String query) {
        if (listener == null) {
            return;
        }
        try {
            List<Address> found = new Geocoder(getActivity()).getFromLocationName(query, 1);
            if (found != null && !found.isEmpty()) {
                LatLng latLng = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
                listener.onPlaceSelected(() -> latLng);
                return;
            }
        } catch (IOException e) {
            // 검색 실패: onError
        }
        listener.onError(new Status(CommonStatusCodes.ERROR));
    }
}
