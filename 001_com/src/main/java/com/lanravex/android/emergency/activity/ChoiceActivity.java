/*
 * Lets the user pick one of two service types and then opens the matching screen. updateUi finds
 * the views and attaches the listeners. onClick records the choice in selectedService and shows
 * that option's selected marker. The next button starts UserMainActivity for 1 or
 * ReceiverLoginActivity for 2, then finishes this screen.
 */
package com.lanravex.android.emergency.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import app.config.LayoutRes;
import app.config.ViewIds;

import com.lanravex.android.emergency.activity.user.UserMainActivity;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverLoginActivity;
import com.lanravex.android.emergency.ui.SelectorImageView;

/*
 *
 * 이 클래스는 서비스타입을 선택하는 화면을 위한 Activity 이다.
 *
 */
public class ChoiceActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView userButton;
	private ImageView receiverButton;
	
	private ImageView userSelectedImage;
	private ImageView receiverSelectedImage;
	
	private SelectorImageView nextButton;
	
	/**
	 * Stays 0 until a choice is made; 1 is the user option and 2 the receiver option. While it is
	 * 0, the next button's switch matches no case and does nothing.
	 */
	private int selectedService = 0;
	
	@Override 
	protected void activityResult(int requestCode, int resultCode, Intent intent) {
		
	}
	@Override
	protected void begin() {
		
	}
		
	@Override
	protected void create() {	
		setContentView(LayoutRes.activity_choice); 
	}
	
	@Override
	public void destroy() {
		
	}
	
	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		
	}
	
	@Override
	protected void handleMessage(Message message) {
		
	}
	
	
	/**
	 * Any click enables the next button. Only two views register this listener, so any view that
	 * is not the user button is treated as the receiver button.
	 */
	@Override
	public void onClick(View view) {
		
		// 다음버튼 활성화 처리
		nextButton.setEnabled(true);
		
		if (view.getId() == ViewIds.serviceTypeUserBtn) {

			userSelectedImage.setVisibility(View.VISIBLE);
			receiverSelectedImage.setVisibility(View.GONE);

			// Read later by the next button's switch to decide which screen to open.
			selectedService = 1;
			
		} else {
			
			userSelectedImage.setVisibility(View.GONE);
			receiverSelectedImage.setVisibility(View.VISIBLE);
			
			selectedService = 2;
			
		}
		
	}
	@Override
	protected void pause() {
		
	}
	
	@Override
	protected void register() {
		
	}
	@Override
	protected void resume() {
		
	}
	
	@Override
	protected void updateUi() {
		nextButton = (SelectorImageView) findViewById(ViewIds.nextBtn);	
		userButton = (ImageView) findViewById(ViewIds.serviceTypeUserBtn);
		userSelectedImage = (ImageView) findViewById(ViewIds.serviceTypeUserSelectedImage);
		
		receiverButton = (ImageView) findViewById(ViewIds.serviceTypeReceiverBtn);
		receiverSelectedImage = (ImageView) findViewById(ViewIds.serviceTypeReceiverSelectedImage);
		
		userButton.setOnClickListener(this);
		receiverButton.setOnClickListener(this);

		nextButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				Intent intent;
				
				switch (selectedService) {
				case 1 :
					intent = new Intent(context, UserMainActivity.class);
					startActivity(intent);
					// Finishes after starting the next screen, so back does not return to this
					// choice.
					finish();
					break;
					
				case 2 :
					intent = new Intent(context, ReceiverLoginActivity.class);
					startActivity(intent);
					finish();
					break;
				}
			}
		});

	}

}
