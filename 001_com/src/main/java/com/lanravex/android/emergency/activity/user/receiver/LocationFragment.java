/*
 * Lists location results received during an emergency call and opens each one on a map when
 * tapped. The host must be ReceiverControlEmergencyCallActivity, and results arrive through
 * addLocation, which needs the adapter built in onCreateView. Each row renders the provider and
 * address, and its click handler passes the whole message and the device's display nickname to
 * ReceiverMapViewerActivity.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravex.android.emergency.mqtt.message.LocationAccessResultMessage;
import com.lanravex.android.emergency.ui.BubbleListView;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;

public class LocationFragment extends Fragment {
	private ReceiverControlEmergencyCallActivity activity;
	private LocationAdapter adapter;
	private BubbleListView listView;

	/**
	 * Raw ArrayAdapter of LocationAccessResultMessage items; its view fields refer only to the row
	 * currently being bound.
	 */
	private class LocationAdapter extends ArrayAdapter {
		private TextView timeText;
		private TextView messageText;
		private TextView typeText;
		private LinearLayout messageLayout;
		
		private final int itemLayoutRes;

		public LocationAdapter(Context context, int itemLayoutRes) {
			super(context, itemLayoutRes, new ArrayList());
			this.itemLayoutRes = itemLayoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			View row = convertView;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(this.itemLayoutRes, parentView, false);
			}

			// Declared final so the click listener below captures this row's message; the listener
			// is replaced on each bind, so a recycled row opens the item it now shows.
			final LocationAccessResultMessage message = (LocationAccessResultMessage) this.getItem(position);

			messageLayout = (LinearLayout) row.findViewById(ViewIds.messageLayout);
			messageText = (TextView) row.findViewById(ViewIds.messageText);
			typeText = (TextView) row.findViewById(ViewIds.typeText);
			timeText = (TextView) row.findViewById(ViewIds.timeText);							
					
			String bodyText = getString(StringRes.src_f_rcecl_receive_loc_info);
			// Provider 1 is labelled GPS and any other value NETWORK; the formatted string is
			// parsed as HTML, so markup in the resource or address is rendered.
			String leftText = getString(StringRes.src_f_rcecl_received_user_location_info, 
					(message.getProvider() == 1 ? "GPS" : "NETWORK"),
					message.getAddr());
			
			typeText.setText(bodyText);
			messageText.setText(Html.fromHtml(leftText));
			messageText.setBackgroundResource(DrawableRes.bubble_left);
			
			// The timestamp is read as epoch milliseconds by new Date(long) and shown with
			// seconds, unlike the chat list.
			timeText.setText(DateUtils.getDateTime("a h:mm:ss", new Date(message.getTimestamp())));
			
			messageText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the map viewer for this location
					System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> LocationArrayAdapter goto map Activity");
					// The whole message goes along as an extra, so the map viewer gets the full
					// result; isEmergencyCall is always true from this screen.
					Intent intent = new Intent(activityOf(LocationFragment.this), ReceiverMapViewerActivity.class);
					intent.putExtra("title", getString(StringRes.src_f_rcecl_ctrl_mode_loc_info));
					intent.putExtra("subtitle", activityOf(LocationFragment.this).getReceiverDevice().getDisplayNickname());
					intent.putExtra("message", message);
					intent.putExtra("isEmergencyCall", true);
					startActivity(intent);
				}
				
			});
			
			return row;
		}
	}

	void addLocation(LocationAccessResultMessage m) {
		// Appends to the end of the list and asks the list to redraw.
		adapter.add(m);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (ReceiverControlEmergencyCallActivity) getActivity();
		View view = inflater.inflate(
				LayoutRes.fragment_receiver_control_emergency_call_location, container, false);
		initViews(view);
		
		return view;
	}

	private void initViews(View view) {
		listView = (BubbleListView) view.findViewById(ViewIds.listView);
		adapter = new LocationAdapter(activity,
				LayoutRes.fragment_receiver_control_emergency_call_location_list_row);
		listView.setAdapter(adapter);
	}
	
	private static ReceiverControlEmergencyCallActivity activityOf(LocationFragment fragment) {
		return fragment.activity;
	}

}
