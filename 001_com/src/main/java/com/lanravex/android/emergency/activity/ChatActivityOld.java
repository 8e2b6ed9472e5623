/*
 * Shows a chat conversation as the activity's own content below an action bar. It follows the same
 * message flow as ChatActivity: create sets the window flags, theme and adapter; updateUi binds
 * the list, input field and send button and shows the intent's message; onNewIntent appends later
 * messages; and sent text goes out as a local broadcast. Back, the home arrow, the close menu item
 * and an ACTION_CHAT_SHUTDOWN broadcast all finish the activity. No overlay window is added, so
 * destroy has nothing to remove.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.ColorRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.DrawableRes;
import app.config.ViewIds;
import app.util.DateUtils;
import app.util.DeviceSession;

import com.lanravex.android.emergency.mqtt.message.ChatMessage;
import com.lanravex.android.emergency.ui.BubbleListView;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChatActivityOld extends BaseActivity {
 	private static final Logger logger = Logger.getLogger(ChatActivityOld.class);

	public static final String	ACTION_CHAT_SHUTDOWN = "com.lanravex.android.emergency.ACTION_CHAT_SHUTDOWN";
	
	private String deviceId;
	private BubbleListView listView;
	
	private ArrayAdapter adapter;
    private EditText inputText;

    private Button sendButton;
    
	private void setViewGravity(View view, int gravity) {
    	ViewGroup.LayoutParams params = view.getLayoutParams();
    	
    	if (params instanceof LinearLayout.LayoutParams) {
    		((LinearLayout.LayoutParams)params).gravity = gravity;
    		view.setLayoutParams(params);
    	}
    }
	
    private void showIntentMessage() {
        ChatMessage msg =(ChatMessage) getIntent().getSerializableExtra("msg");
        logger.debug("write messages >> " + msg);

        if (msg != null) {
            adapter.add(msg);
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
	protected void activityResult(int requestCode, int resultCode, Intent intent) {
		
	}
    
    @Override
	protected void begin() {
	}
    
    @Override
	protected void create() {
    	// 추가를 해주는 모듈이므로 addFlags();
        // 디바이스 락이걸려 있더라도 화면을 위의 액티비티 화면을 보여준다.
    	getWindow().addFlags(
    	        WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
    	        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
    	        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
    	        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
    	);
    	
        // Any non-null target applies the app theme and dark action bar colour before the layout
        // is set.
        if (app.getConfig().getTarget() != null) {
			setTheme(StyleIds.AppTheme);

			ColorDrawable colorDrawable = new ColorDrawable( getColor(ColorRes.color_primary_dark));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		}

		// Uses activity_chat directly as the content view, the same layout ChatActivity inflates
		// into its overlay.
		setContentView(LayoutRes.activity_chat);
		
        deviceId = DeviceSession.getDeviceId(this);

		// Starts empty with the application context, and rows are inflated from
		// activity_chat_list_item.
		adapter = new LegacyMessageAdapter(getApplicationContext(), LayoutRes.activity_chat_list_item);
		adapter.registerDataSetObserver(new DataSetObserver() {
	    	@Override
	    	public void onChanged() {
	    		super.onChanged();
	    		// The observer only reads the item count and does not scroll the list.
	    		listView.getCount();
	    	}
		});
    }
    
    @Override
	public void destroy() {
	}
    
    @Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		String action = intent.getAction();

        if (action.equals(ACTION_CHAT_SHUTDOWN))
            finish();
	}
    
    @Override
	protected void handleMessage(Message message) {
		
	}
    
    @Override
    public void onBackPressed() {
    	// Finishes directly instead of running the default back handling.
    	finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(MenuRes.activity_chat, menu);
    	
        // Returning true makes the inflated menu visible.
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);

        // Replaces the stored intent so showIntentMessage reads the new "msg" extra.
        setIntent(intent);
        showIntentMessage();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow and the close menu item both go through onBackPressed, which finishes the
        // activity. Other items fall back to the default handling.
        if (id == android.R.id.home) {
        	onBackPressed();
        	return true;

        } else if (id == ViewIds.closeAction) {
        	onBackPressed();
        	return true;
        } 

        return super.onOptionsItemSelected(item);
        
    }

    @Override
	protected void pause() {
    	
	}
    
    @Override
	protected void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_CHAT_SHUTDOWN);
        registerPrivateBroadcastReceiver(filter);
	}
    
    @Override
	protected void resume() {
    	
	} 
    
    @Override
	protected void updateUi() { 
    	
    	this.getSupportActionBar().setTitle(StringRes.src_a_c_chat);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The layout's own menu bar is hidden because the action bar, given a title and up arrow
		// above, takes its place.
		LinearLayout layout = (LinearLayout)findViewById(ViewIds.menubar_layout);
		layout.setVisibility(View.GONE);
		
    	listView = (BubbleListView) findViewById(ViewIds.listView);
		listView.setAdapter(adapter);
		
		// Unlike ChatActivity, the field keeps whatever text the layout defines and has no
		// back-key listener.
		inputText = (EditText) findViewById(ViewIds.inputText);
		
        sendButton = (Button) findViewById(ViewIds.sendBtn);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputText.getText().toString();
                // Empty text sends nothing. Otherwise a ChatMessage with this device id, the name
                // "Client" and the current time is broadcast locally, and it is not added to the
                // list here.
                if (!TextUtils.isEmpty(text)) {
                    ChatMessage msg = new ChatMessage(DeviceSession.getDeviceId(context));
                    msg.setName("Client");
                    msg.setText(text);
                    msg.setDate(new Date());

                    Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_SEND_CHAT_MESSAGE");
                    intent.putExtra("msg", msg);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    inputText.setText(null);

                }
            }
        });


        // Shows the message passed in the launching intent, if there is one.
        showIntentMessage();
	} 
	
	/**
	 * Binds each ChatMessage into a list row, choosing the bubble drawable, alignment and time
	 * position by comparing the message's device id with this device's.
	 */
	public class LegacyMessageAdapter extends ArrayAdapter {
        private final int layoutResId;
        
        private final int highlightColor = Color.parseColor("#008000");
        
        private LinearLayout wrapperLayout;
        private LinearLayout messageLayout;
        private TextView messageText;
        private TextView peerText;
        private TextView timeText;

        public LegacyMessageAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, new ArrayList());
            layoutResId = layoutResourceId;
        }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            
			View view = convertView;
            // A new row is inflated only when no recycled row is supplied.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(layoutResId, parent, false);
            }

            ChatMessage msg = (ChatMessage) getItem(position);

            wrapperLayout = (LinearLayout) view.findViewById(ViewIds.wrapperLayout);
            messageLayout = (LinearLayout) view.findViewById(ViewIds.messageLayout);
            messageText = (TextView) view.findViewById(ViewIds.messageText);
            peerText = (TextView) view.findViewById(ViewIds.peerText);
            timeText = (TextView) view.findViewById(ViewIds.timeText);

            // Both branches clear the peer label, so no sender name is shown.
            if (msg.getDeviceId().equals(deviceId))
            	peerText.setText(null);
            else
                peerText.setText(null);
            
            messageText.setText(msg.getText());
            timeText.setText(DateUtils.getDateTime("a h:mm", msg.getDate()));

            // True when the message's device id differs from this device's. Those rows get the
            // left bubble and left gravity, and this device's own rows go right.
            boolean isMe = !msg.getDeviceId().equals(deviceId);
            
            messageText.setBackgroundResource(isMe ? DrawableRes.bubble_left : DrawableRes.bubble_right);
            wrapperLayout.setGravity(isMe ? Gravity.LEFT : Gravity.RIGHT);
            setViewGravity(peerText, isMe ? Gravity.LEFT : Gravity.RIGHT);
                        
            // The time view is removed and re-added on every bind because recycled rows keep their
            // earlier order. It sits first for this device's messages and last for others.
            if (!isMe) { 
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
           
            return view;
		}

    }



}
