package com.lanravex.android.emergency.security;

import android.view.View;

/** dismisses the force-stop dialog on a long click and refreshes the lock view for the current app */
class LongClickListener implements View.OnLongClickListener
{
	final AbstractPasswordView passwordLockView;
	
	LongClickListener(AbstractPasswordView view)
	{
		passwordLockView = view;
	}
	
	@Override
	public boolean onLongClick(View view)
	{
		AbstractPasswordView.getFakeForceStopDialog(passwordLockView).dismiss();
		AbstractPasswordView.setForceStopDismissed(passwordLockView, true);
		
		passwordLockView.updateUi(AbstractPasswordView.getAppLockInfo(passwordLockView).getPackageName(),
				AbstractPasswordView.getAppLockInfo(passwordLockView).getClassName());
		
		// Returning false leaves the long click unconsumed, so the view's other long-click
		// handling still runs after the dialog is dismissed.
		return false;
	}
}
