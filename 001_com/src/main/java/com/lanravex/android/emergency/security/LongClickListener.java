package com.lanravex.android.emergency.security;

import android.view.View;

/** dismisses the force-stop dialog on a long click and refreshes the lock view for the current app */
class LongClickListener implements View.OnLongClickListener
{
	final PasswordLockView passwordLockView;
	
	LongClickListener(PasswordLockView view)
	{
		passwordLockView = view;
	}
	
	@Override
	public boolean onLongClick(View view)
	{
		PasswordLockView.getFakeForceStopDialog(passwordLockView).dismiss();
		PasswordLockView.setForceStopDismissed(passwordLockView, true);
		
		passwordLockView.updateUi(PasswordLockView.getAppLockInfo(passwordLockView).getPackageName(),
				PasswordLockView.getAppLockInfo(passwordLockView).getClassName());
		
		return false;
	}
}
