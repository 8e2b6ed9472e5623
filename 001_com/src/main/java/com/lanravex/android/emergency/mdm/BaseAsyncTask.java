/*
 * Adapts the raw AsyncTask so that subclasses implement doInBackgroundWork, which returns a
 * Boolean. On completion that Boolean is passed to an optional OnFinishedListener on the thread
 * that runs onPostExecute.
 */
package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask {

	public static final String DATA_TYPE_USE_TIME = "syncUseTime";
	public static final String DATA_TYPE_INSTALLED_APP = "syncInstalledApp";
	public static interface OnFinishedListener {
		void onFinished(BaseAsyncTask task, boolean isSuccess);
	}
	protected Context context;
	protected OnFinishedListener listener;

	public BaseAsyncTask(Context context) {
		this(context, null);
	}

	public BaseAsyncTask(Context context, OnFinishedListener listener) {
		this.context = context;
		this.listener = listener;
	}

	protected abstract Boolean doInBackgroundWork(Void ... params);
	protected void notifyFinished(Boolean isSuccess) {
		// If the result is null or there is no listener, nothing is called, so a subclass can
		// return null to finish without notifying anyone.
		if (listener != null && isSuccess != null) {
			listener.onFinished(this, isSuccess);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return doInBackgroundWork((Void[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		notifyFinished((Boolean) result);
	}

}
