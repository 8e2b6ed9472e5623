/*
 * Shows the emergency-call chat as a bubble list and lets the user send text. It must be hosted by
 * ReceiverControlEmergencyCallActivity, which onCreateView casts to. Outgoing text goes to that
 * activity's sendChatMessage, and messages to display come in through addMessage. addMessage uses
 * the adapter created in initViews, so it works only after onCreateView has run.
 */
package com.lanravex.android.emergency.activity.user.receiver;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.ui.BubbleListView;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.ViewIds;

import app.util.DateUtils;
import app.util.DeviceSession;

import app.util.SoftKeyboardHelper;

import java.util.ArrayList;
import java.util.Date;

public class ChatFragment extends Fragment {
	private ReceiverControlEmergencyCallActivity activity;
	private ChatAdapter adapter;
	private BubbleListView listView;

	private EditText chatText;
	private Button btnSend;

	private SoftKeyboardHelper keyboardHelper;

	/**
	 * Raw ArrayAdapter of ChatMessage items; its view fields are overwritten on every getView call
	 * and refer only to the row being bound at that moment.
	 */
	private class ChatAdapter extends ArrayAdapter {
		private TextView timeText;
		private TextView messageText;
		private TextView peerText;
		private LinearLayout messageLayout;
		private LinearLayout wrapperLayout;
		private final int greenColor = Color.parseColor("#008000");
		
		private final int itemLayoutRes;

		public ChatAdapter(Context context, int itemLayoutRes) {
			super(context, itemLayoutRes, new ArrayList());
			this.itemLayoutRes = itemLayoutRes;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parentView) {
			View row = convertView;
			// A row is inflated only when the list offers no recycled view, so every per-message
			// setting below has to be reapplied on each bind.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(this.itemLayoutRes, parentView, false);
			}

			ChatMessage chat = (ChatMessage) this.getItem(position);

			wrapperLayout = (LinearLayout) row
					.findViewById(ViewIds.wrapperLayout);
			messageLayout = (LinearLayout) row
					.findViewById(ViewIds.messageLayout);
			messageText = (TextView) row.findViewById(ViewIds.messageText);
			peerText = (TextView) row.findViewById(ViewIds.peerText);
			timeText = (TextView) row.findViewById(ViewIds.timeText);

			// A message counts as own when its device id equals the receiver id stored in
			// DeviceSession; own messages sit right on bubble_right, others left on bubble_left.
			String selfId = DeviceSession.getReceiverId(activity);
			boolean selfMessage = chat.getDeviceId().equals(selfId);

			if (selfMessage) {
				peerText.setText(null);
			} else {
				peerText.setText(null);
			}
					
			String msgBodyText = chat.getText();
			// A message without a date shows the current time; the "a h:mm" pattern puts the AM/PM
			// marker first, so 15:07 shows as that marker followed by 3:07.
			String dateStr = DateUtils.getDateTime("a h:mm", chat.getDate() != null ? chat.getDate() : new Date());
			messageText.setText(msgBodyText);
			timeText.setText(dateStr);
			
			boolean leftSide = (!chat.getDeviceId().equals(selfId)); // From other to self
			messageText.setBackgroundResource(leftSide ? DrawableRes.bubble_left
					: DrawableRes.bubble_right);
			
			wrapperLayout
					.setGravity(leftSide ? Gravity.LEFT : Gravity.RIGHT);
			applyGravity(peerText, (leftSide) ? Gravity.LEFT : Gravity.RIGHT);

			// Puts the time label before the bubble for own messages and after it for others; it
			// is removed first because a recycled row may hold it at the other end.
			if (!leftSide) {
				messageLayout.removeView(timeText);
				messageLayout.addView(timeText, 0);
			} else {
				messageLayout.removeView(timeText);
				messageLayout.addView(timeText, messageLayout.getChildCount());
			}
			timeText.setTextColor(Color.GRAY);
			
			messageText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			return row;
		}
	}

	void addMessage(ChatMessage m) {
		// Appends to the end of the list; notifyDataSetChanged makes the list redraw its visible
		// rows.
		adapter.add(m);
		adapter.notifyDataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (ReceiverControlEmergencyCallActivity) getActivity();
		View view = inflater.inflate(
				LayoutRes.fragment_receiver_control_emergency_call_chat, container, false);
		initViews(view);
		
		return view;
	}

	private void initViews(View view) {
		listView = (BubbleListView) view.findViewById(ViewIds.listView);
		adapter = new ChatAdapter(activity, LayoutRes.activity_chat_list_item);
		listView.setAdapter(adapter);

		chatText = (EditText) view.findViewById(ViewIds.inputText);
		btnSend = (Button) view.findViewById(ViewIds.sendBtn);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String message = chatText.getText().toString();
				// Empty input is ignored; the field is cleared only after the text was handed to
				// the activity, and nothing is added to the list here.
				if (!TextUtils.isEmpty(message)) {
					activity.sendChatMessage(message);
					chatText.setText(null);
				}
			}
		});
		
		LinearLayout linearRoot = (LinearLayout) view.findViewById(ViewIds.linear_root);
		setupKeyboard(linearRoot);
	}
	
	private void setupKeyboard(final LinearLayout rootLayout) {
		// The helper gets the root layout and the system input method service; both of its
		// callbacks post to the main looper.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboardHelper = new SoftKeyboardHelper(rootLayout, inputMethodManager);
		keyboardHelper.setSoftKeyboardCallback(new SoftKeyboardHelper.OnSoftKeyboardListener() {
			@Override
			public void onSoftKeyboardShow() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}

			@Override
			public void onSoftKeyboardHide() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override public void run() {}
				});
			}
		});
		
	}
	
	/**
	 * Gravity changes only when the view's params are LinearLayout params; otherwise the view is
	 * left as is. setLayoutParams hands the edited params back so the view is laid out again.
	 */
	private void applyGravity(View view, int gravity) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		if (layoutParams instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) layoutParams;
			llp.gravity = gravity;
			view.setLayoutParams(llp);
		}
	}

}
