/*
 * Abstract fragment base that makes each subclass build its own view and react to emergency call
 * status updates. The logger is created with getClass(), so its name is the concrete subclass
 * rather than this base.
 */
package com.lanravex.android.emergency.activity.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanravex.android.emergency.service.UserNotificationCenter;

import org.apache.log4j.Logger;

public abstract class BaseUserFragment extends Fragment implements EmergencyCallStatusListener {

	protected final Logger logger = Logger.getLogger(getClass());

	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	@Override
	public abstract void updateEmergencyCallStatus(UserNotificationCenter.NotificationStatus emergencyCallStatus);
	
}
