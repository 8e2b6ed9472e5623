package com.lanravex.android.emergency.activity.friendalarm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.model.DeviceMessageSync;
import app.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DistanceFormatter;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.TaskExecutor;

/**
 * Acts as the host activity's ListViewProvider by exposing the list view and its backing list, and
 * as its own LoadListener: notifyLoadFinished calls onLoaded or onRefreshed on this same object.
 */
public class FriendSafeReturnFragment
	extends Fragment
	implements FriendAlarmMainActivity.ListViewProvider, FriendAlarmMainActivity.LoadListener
{
	private static final Logger logger = Logger.getLogger(FriendSafeReturnFragment.class);

	/**
	 * Assigned by a cast in onCreateView; the background tasks test isFinishing on it before they
	 * touch any view.
	 */
	private FriendAlarmReceiverMainActivity activity;

	private Spinner sessionSpinner;
	/**
	 * Backed by sessionInfoList, so it displays the labels, while sessionIdList holds the matching
	 * ids at the same indexes.
	 */
	private ArrayAdapter sessionAdapter;
	
	private ShareLocationAdapter messageAdapter;
	/**
	 * Passed to ShareLocationAdapter as its backing list, so the adapter's addAll and clear change
	 * this list directly; getItemList hands out the same instance.
	 */
	private final List itemList = new CopyOnWriteArrayList();

	/**
	 * The row last clicked; its selected flag is cleared before another row is marked.
	 */
	private ReceiverMainFragment.SafeReturnData selectedItem;
	/**
	 * Adapter position 0 once a load has finished; since the query orders rows by identity
	 * descending, this is the row with the highest identity.
	 */
	private ReceiverMainFragment.SafeReturnData firstItem;
	/**
	 * Set during loading for each type-1 row, so the last type-1 row in cursor order wins, which
	 * is the one with the lowest identity; it is reset to null before each load.
	 */
	private ReceiverMainFragment.SafeReturnData primaryItem;
	/**
	 * Set to -1 before each message load, then folded with each row's type through
	 * AppHelper.getLastShareLocationType; refreshShareStatus reads the result.
	 */
	private int shareLocationType;
	/**
	 * False until the first load completes after creation or reload, which decides whether
	 * notifyLoadFinished calls onLoaded or onRefreshed.
	 */
	private boolean loaded;
	private boolean reloading;

	
	/**
	 * Fields of the expanded detail table; refreshDetailViews reads their text back to build the
	 * four lines of the collapsed panel.
	 */
	private TextView currentStatusText;
	private TextView startAddressText;
	private TextView destAddressText;
	private TextView destAddressText2;
	private TextView durationText;
	private TextView totalDistanceText;
	private TextView movedDistanceText;

	/**
	 * Collapsed panel; only one of it and dataExpandLayout is visible at a time, as set by
	 * setDetailsExpanded.
	 */
	private LinearLayout dataCollapseLayout;
	private TextView statusText;
	private TextView startText;
	private TextView destText;
	private TextView summaryText;

	private LinearLayout dataLayout;
	private TableLayout dataExpandLayout;
	private ImageView expandImage;
	private ListView listView;

	private ImageButton syncButton;
	
	/**
	 * Spinner labels and session ids, kept at the same indexes; when no session exists they hold
	 * one placeholder label and the id "empty".
	 */
	private final List sessionInfoList = new ArrayList();
	private final List sessionIdList = new ArrayList();
	
	private String friendDeviceId;
	private String friendName;
	
	private LoadingDialog progressIndicator;
	
	private ActionBar actionBar;
	
	/**
	 * Created with argument 2 in onCreateView, cleared at the start of every message load and shut
	 * down in onDestroyView.
	 */
	private TaskExecutor executor;

	/**
	 * Each new GeoAddressTask takes the next value as its priority, so tasks are numbered in the
	 * order they are created.
	 */
	private final AtomicInteger taskCounter = new AtomicInteger(0);
	/**
	 * Maps a message's seq, as a String, to its queued GeoAddressTask; the task adds itself in its
	 * constructor and removes itself when it starts running.
	 */
	private final Map pendingTasks = new ConcurrentHashMap();
	
	private final Handler handler = new UiHandler(this);
	
	/**
	 * Holds the fragment weakly so that queued messages don't keep it alive; what 1 redraws the
	 * message list and what 2 shows the sync button again.
	 */
	private static class UiHandler
		extends Handler
	{
		private final WeakReference hostRef;

		private UiHandler(FriendSafeReturnFragment host)
		{
			this.hostRef = new WeakReference(host);
		}

		public void handleMessage(Message msg)
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) hostRef.get();
			// Drops the message when the fragment is gone or its activity is finishing.
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;
			Logger logger = FriendSafeReturnFragment.getLogger();
			logger.debug("handleMessage() >> " + getClass() + " >> " + msg.what);

			switch (msg.what)
			{
				case 1:
					FriendSafeReturnFragment.getMessageAdapter(host).notifyDataSetChanged();
					break;
				case 2:
					FriendSafeReturnFragment.getSyncButton(host).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reads every row of one session on a worker thread and builds SafeReturnData objects; the
	 * results reach the adapter only in onPostExecute, on the UI thread.
	 */
	private static class LoadMessagesTask
		extends AsyncTask<Void, Void, Void>
	{
		WeakReference hostRef;
		String sessionId;
		int count;
		
		List messages = new ArrayList();

		private LoadMessagesTask(FriendSafeReturnFragment host, String sessionId)
		{
			this.hostRef = new WeakReference(host);
			this.sessionId = sessionId;
		}

		protected void onPreExecute()
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;
			// Clearing the executor drops geocoding jobs for the previous session;
			// resetDetailViews also empties the adapter, and the type is reset so the fold
			// restarts from -1.
			FriendSafeReturnFragment.getExecutor(host).clear();
			FriendSafeReturnFragment.resetDetailViews(host);
			FriendSafeReturnFragment.setShareLocationType(host, -1);

			// Cancels any delayed re-show of the sync button left over from an earlier sync tap.
			FriendSafeReturnFragment.getHandler(host).removeMessages(2);

			Logger localLogger = FriendSafeReturnFragment.getLogger();
			localLogger.debug("list data ================ "
				+ FriendSafeReturnFragment.getItems(host).size()
				+ " / "
				+ FriendSafeReturnFragment.getMessageAdapter(host).getCount());

			FriendSafeReturnFragment.getProgressIndicator(host).show();
		}

		protected Void doInBackground(Void[] params)
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return null;
			// Sync record for channel 1 of this friend's device; the loop below compares it
			// against each row's id.
			DeviceMessageSync messageSync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(
				FriendSafeReturnFragment.getHostActivity(host),
				FriendSafeReturnFragment.getFriendDeviceId(host),
				1);
			
			SQLiteDatabase db = new SmartCityDatabaseHelper(FriendSafeReturnFragment
				.getHostActivity(host)).getWritableDatabase();
			Cursor cursor = null;
			try
			{
				// Ordering by identity descending puts the highest identity at adapter position 0,
				// which later becomes firstItem.
				cursor = db
					.query(
					"receiver_safe_return_message",
					new String[] { "seq", "session_id", "type", "provider",
					"identity", "start_loc_latitude",
					"start_loc_longitude", "start_loc_address",
					"start_loc_accuracy", "current_loc_latitude",
					"current_loc_longitude", "current_loc_address",
					"current_loc_accuracy", "dest_loc_latitude",
					"dest_loc_longitude", "dest_loc_address",
					"dest_loc_accuracy", "start_timestamp",
					"duration, show" }, "session_id = ?",
					new String[] { this.sessionId }, null,
					null, "identity desc");
				
				FriendSafeReturnFragment.getLogger().info(
					"[sf] fetch message datas ... ["
					+ cursor.getCount() + "]");
				
				while (cursor.moveToNext())
				{
					// Counts the rows read.
					this.count += 1;
					long seq = cursor.getLong(cursor.getColumnIndex("seq"));
					String sessionId = cursor.getString(cursor
						.getColumnIndex("session_id"));
					int type = cursor.getInt(cursor
						.getColumnIndex("type"));
					int provider = cursor.getInt(cursor
						.getColumnIndex("provider"));
					int identity = cursor.getInt(cursor
						.getColumnIndex("identity"));
					// NULL coordinates are read as 0.0 and NULL addresses as null; later a
					// latitude of 0.0 is treated as no location.
					double startLatitude = cursor.isNull(cursor
						.getColumnIndex("start_loc_latitude")) ? 0.0
						: cursor
						.getDouble(cursor
						.getColumnIndex("start_loc_latitude"));

					double startLongitude = cursor.isNull(cursor
						.getColumnIndex("start_loc_longitude")) ? 0.0
						: cursor
						.getDouble(cursor
						.getColumnIndex("start_loc_longitude"));

					String startAddress = cursor.isNull(cursor
						.getColumnIndex("start_loc_address")) ? null
						: cursor
						.getString(cursor
						.getColumnIndex("start_loc_address"));

					float startAccuracy = cursor.isNull(cursor
						.getColumnIndex("start_loc_accuracy")) ? 0.0F
						: cursor
						.getFloat(cursor
						.getColumnIndex("start_loc_accuracy"));

					double currentLatitude = cursor.isNull(cursor
						.getColumnIndex("current_loc_latitude")) ? 0.0
						: cursor
						.getDouble(cursor
						.getColumnIndex("current_loc_latitude"));
					double currentLongitude = cursor.isNull(cursor
						.getColumnIndex("current_loc_longitude")) ? 0.0
						: cursor
						.getDouble(cursor
						.getColumnIndex("current_loc_longitude"));

					String currentAddress = cursor.isNull(cursor
						.getColumnIndex("current_loc_address")) ? null
						: cursor.getString(cursor
						.getColumnIndex("current_loc_address"));

					float currentAccuracy = cursor.isNull(cursor
						.getColumnIndex("current_loc_accuracy")) ? 0.0F
						: cursor
						.getFloat(cursor
						.getColumnIndex("current_loc_accuracy"));

					double destLatitude = cursor.isNull(cursor
						.getColumnIndex("dest_loc_latitude")) ? 0.0
						: cursor.getDouble(cursor
						.getColumnIndex("dest_loc_latitude"));
					double destLongitude = cursor.isNull(cursor
						.getColumnIndex("dest_loc_longitude")) ? 0.0
						: cursor.getDouble(cursor
						.getColumnIndex("dest_loc_longitude"));
					String destAddress = cursor.isNull(cursor
						.getColumnIndex("dest_loc_address")) ? null
						: cursor.getString(cursor
						.getColumnIndex("dest_loc_address"));
					float destAccuracy = cursor.isNull(cursor
						.getColumnIndex("dest_loc_accuracy")) ? 0.0F
						: cursor.getFloat(cursor
						.getColumnIndex("dest_loc_accuracy"));

					long startTimestamp = cursor.getLong(cursor
						.getColumnIndex("start_timestamp"));
					long duration = cursor.getLong(cursor
						.getColumnIndex("duration"));

					// The show column is stored as an integer, and only the value 1 counts as
					// true.
					boolean show = cursor.getInt(cursor
						.getColumnIndex("show")) == 1;
					// Marks the pending sync message as loaded once its row is reached
					if ((messageSync != null)
						&& (!messageSync.isSync()))
					{
						// The id takes the form deviceId_1_seq; for example, device "abc" and seq
						// 42 give "abc_1_42".
						String dbSyncId = FriendSafeReturnFragment.getFriendDeviceId(host) + "_"
							+ 1 + "_" + seq;

						if (dbSyncId.equals(messageSync.getDbSyncMessageId()))
						{
							FriendSafeReturnFragment.getLogger().debug(
								"db sync message loaded. >> "
								+ dbSyncId);
							EmergencyDatabaseDao
								.inserOrUpdateReceiverDeviceMessageSync(
								FriendSafeReturnFragment
								.getHostActivity(host),
								FriendSafeReturnFragment
								.getFriendDeviceId(host),
								1,
								dbSyncId,
								dbSyncId,
								null);
							// Clearing the local record means at most one row per load is matched
							// and written back, and later rows skip the comparison.
							messageSync = null;
						}
					}

					ReceiverMainFragment.SafeReturnData data = new ReceiverMainFragment.SafeReturnData(
						FriendSafeReturnFragment.getFriendDeviceId(host));
					
					data.setSeq(seq);
					data.setSessionId(sessionId);
					data.setType(type);
					data.setProvider(provider);
					data.setIdentity(identity);
					data.setShow(show);

					// A start latitude of exactly 0.0, whether from NULL or real data, leaves the
					// start location unset; the same rule applies to the destination and current
					// locations below.
					if (startLatitude != 0.0)
					{
						ReceiverMessage.LocationInfo location = new ReceiverMessage.LocationInfo();
						location.setLatitude(startLatitude);
						location.setLongitude(startLongitude);
						// The stored address is shortened by MapHelper.getLocaleSimpleAddress
						// before it is displayed.
						location.setAddress(MapHelper
							.getLocaleSimpleAddress(startAddress));

						location.setAccuracy(startAccuracy);

						data.setStartLocation(location);
					}

					if (destLatitude != 0.0)
					{
						ReceiverMessage.LocationInfo location = new ReceiverMessage.LocationInfo();
						
						location.setLatitude(destLatitude);
						location.setLongitude(destLongitude);
						
						location.setAddress(MapHelper
							.getLocaleSimpleAddress(destAddress));
						
						location.setAccuracy(destAccuracy);
						
						data.setDestLocation(location);
					}

					if (currentLatitude != 0.0)
					{
						ReceiverMessage.LocationInfo location = new ReceiverMessage.LocationInfo();
						location.setLatitude(currentLatitude);
						location.setLongitude(currentLongitude);
						location.setAddress(MapHelper
							.getLocaleSimpleAddress(currentAddress));

						location.setAccuracy(currentAccuracy);

						data.setCurrentLocation(location);

					}

					data.setStartTimestamp(startTimestamp);
					data.setDuration(duration);

					if (type == 1)
					{
						// Runs on the worker thread and writes the fragment's field directly;
						// loadSessionData has already set it to null for this load.
						FriendSafeReturnFragment.setPrimaryItem(host, data);
					}
					// The fold also runs on the worker thread, row by row, in identity-descending
					// order.
					FriendSafeReturnFragment.updateShareLocationType(host, type);
					
					this.messages.add(data);
				}
			}
			catch (Exception e)
			{
				// Errors are logged and loading carries on; rows read before the failure still
				// reach the adapter.
				FriendSafeReturnFragment.getLogger().error("", e);
			}
			finally
			{
				// The cursor is closed before the database that produced it.
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(db);
			}

			FriendSafeReturnFragment.getLogger().debug("finish load datas.");
			
			return null;
		}

		protected void onPostExecute(Void result)
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;
			
			// Appends to itemList through the adapter, on the UI thread.
			FriendSafeReturnFragment.getMessageAdapter(host).addAll(this.messages);
			
			// Updates the sync button and status text from the type folded during loading.
			FriendSafeReturnFragment.triggerStatusRefresh(host);

			// firstItem must be set before triggerDetailRefresh, which reads it for the elapsed
			// time and the moved distance.
			if (!FriendSafeReturnFragment.getMessageAdapter(host).isEmpty())
				FriendSafeReturnFragment.setFirstItem(host, (ReceiverMainFragment.SafeReturnData) FriendSafeReturnFragment.getMessageAdapter(host)
					.getItem(0));

			FriendSafeReturnFragment.triggerDetailRefresh(host);

			FriendSafeReturnFragment.getProgressIndicator(host).hide();
			// The data panel is hidden when the session produced no rows.
			if (FriendSafeReturnFragment.getMessageAdapter(host).isEmpty())
				FriendSafeReturnFragment.getDataLayout(host).setVisibility(View.GONE);
			else
				FriendSafeReturnFragment.getDataLayout(host).setVisibility(View.VISIBLE);
			// Fast scrolling is turned on only for lists longer than 100 rows.
			if (FriendSafeReturnFragment.getMessageAdapter(host).getCount() > 100)
				FriendSafeReturnFragment.getListWidget(host).setFastScrollEnabled(true);

			// Reports that loading is done, as onLoaded the first time and as onRefreshed after
			// that.
			FriendSafeReturnFragment.triggerLoadCallback(host);
		}
	}

	/**
	 * Reads the list of sessions for the friend's device and builds numbered spinner labels, in
	 * the same order as their ids.
	 */
	private static class LoadSessionIdsTask
		extends AsyncTask<Void, Void, Void>
	{
		WeakReference hostRef;
		int count = 0;
		List<String> infos = new ArrayList<String>();
		List<String> ids = new ArrayList<String>();

		private LoadSessionIdsTask(FriendSafeReturnFragment host)
		{
			this.hostRef = new WeakReference(host);
		}

		protected void onPreExecute()
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;
			// Everything from the last session is cleared and the data panel is hidden before the
			// new list arrives.
			FriendSafeReturnFragment.getProgressIndicator(host).show();
			FriendSafeReturnFragment.getSessionInfoList(host).clear();
			FriendSafeReturnFragment.getSessionIdList(host).clear();
			FriendSafeReturnFragment.getMessageAdapter(host).clear();
			FriendSafeReturnFragment.getSessionAdapter(host).clear();
			FriendSafeReturnFragment.getMessageAdapter(host).notifyDataSetChanged();
			FriendSafeReturnFragment.getSessionAdapter(host).notifyDataSetChanged();

			FriendSafeReturnFragment.getDataLayout(host).setVisibility(View.GONE);
		}

		protected Void doInBackground(Void[] params)
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return null;
			SQLiteDatabase db = new SmartCityDatabaseHelper(FriendSafeReturnFragment
				.getHostActivity(host)).getWritableDatabase();
			Cursor cursor = null;
			try
			{
				FriendSafeReturnFragment.getLogger().debug(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> context.deviceId :" + FriendSafeReturnFragment.getFriendDeviceId(host));

				// Grouping by session_id returns one row per session, and the rows are ordered by
				// seq descending.
				cursor = db.query("receiver_safe_return_message", new String[] { "session_id", "start_timestamp" }, "device_id = ?", new String[] { FriendSafeReturnFragment.getFriendDeviceId(host) }, "session_id", null, "seq desc");
				
				FriendSafeReturnFragment.getLogger().info(
					"[sf] fetch message session id datas ... ["
					+ cursor.getCount() + "]");
				// Labels count down from the number of sessions; with three sessions the first row
				// is labelled "3." and the last "1.".
				int i = cursor.getCount();
				while (cursor.moveToNext())
				{
					this.count += 1;
					String sessionId = cursor.getString(cursor
						.getColumnIndex("session_id"));
					long startTimestamp = cursor.getLong(cursor
						.getColumnIndex("start_timestamp"));
					String time = DateUtils.getDateTime(2, 2, new Date(
						startTimestamp));

					infos.add(i + ". " + time);

					ids.add(sessionId);

					i--;
				}
				// With no sessions, a placeholder label and the sentinel id "empty" are added;
				// loadSessionData and getSessionIdCount both check for that id.
				if (infos.isEmpty())
				{
					infos.add(host.getString(StringRes.src_f_rms_no_safereturn_message));
					ids.add("empty");
				}
			}
			catch (Exception e)
			{
				FriendSafeReturnFragment.getLogger().error("", e);
			}
			finally
			{
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(db);
			}

			return null;
		}

		protected void onPostExecute(Void result)
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;

			// The lists are filled on the UI thread; the message load itself is started from the
			// spinner's selection listener.
			FriendSafeReturnFragment.getSessionInfoList(host).addAll(infos);
			FriendSafeReturnFragment.getSessionIdList(host).addAll(ids);
			FriendSafeReturnFragment.getSessionAdapter(host).notifyDataSetChanged();
			// When no labels arrived, no selection can start a message load, so completion is
			// reported here.
			if (FriendSafeReturnFragment.getSessionAdapter(host).isEmpty())
				FriendSafeReturnFragment.triggerLoadCallback(host);
			FriendSafeReturnFragment.getProgressIndicator(host).hide();
		}
	}

	/**
	 * Binds itemList rows to ShareLocationRowView instances, reusing convertView when one is
	 * passed in.
	 */
	private class ShareLocationAdapter
		extends ArrayAdapter
	{
		private final int layoutResId;

		public ShareLocationAdapter(int textViewResourceId)
		{
			super(FriendSafeReturnFragment.getHostActivity(FriendSafeReturnFragment.this), textViewResourceId,
				FriendSafeReturnFragment.getItems(FriendSafeReturnFragment.this));

			this.layoutResId = textViewResourceId;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuse depends on every recycled view having been created by this adapter as a
			// ShareLocationRowView.
			FriendSafeReturnFragment.ShareLocationRowView view = (FriendSafeReturnFragment.ShareLocationRowView) convertView;
			if (view == null)
			{
				view = new FriendSafeReturnFragment.ShareLocationRowView(this.layoutResId);
			}

			ReceiverMainFragment.SafeReturnData item = (ReceiverMainFragment.SafeReturnData) getItem(position);
			
			// The row time is the start time plus the duration; for example, a start of 1,000,000
			// ms and a duration of 60,000 ms show the moment one minute later.
			view.currentTimeText.setText(DateUtils.getDateTime("a h:mm:ss", new Date(item.getStartTimestamp() + item.getDuration())));
			
			// Empty until a GeoAddressTask fills in the current location's address.
			view.addressText.setText(item.getCurrentLocation() == null ? null : item.getCurrentLocation().getAddress());

			view.typeText.setText(EmergencyUtils.getSafeReturnType(this.getContext(), item.getType()));
			// Provider 1 gets the first icon, and any other value gets the second.
			view.providerImage.setImageResource(item.getProvider() == 1 ? DrawableRes.icons_provider1 : DrawableRes.icons_provider2);

			// The identity value is shown as the row number.
			view.seqText.setText(String.valueOf(item.getIdentity()));
			
			view.setSelected(item.isSelected());
			
			view.typeBackLayout.setBackgroundResource(EmergencyUtils.getShareLocationTypeResourceId(item.getType()));
			
			return view;
		}
	}

	/**
	 * Looks up an address for a message's current location on the executor; the constructor puts
	 * the task into pendingTasks under the message's seq.
	 */
	private static class GeoAddressTask
		extends TaskExecutor.PriorityTask
	{
		WeakReference hostRef;
		ReceiverMainFragment.SafeReturnData message;

		private GeoAddressTask(int priority, FriendSafeReturnFragment host, ReceiverMainFragment.SafeReturnData message)
		{
			super(priority);

			this.hostRef = new WeakReference(host);
			this.message = message;
			FriendSafeReturnFragment.getPendingTasks(host).put(String.valueOf(message.getSeq()), this);
		}

		private int resolveAddress()
		{
			// Returns 1 only when the address was found and the database update changed at least
			// one row, and 0 in every other case.
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef
				.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
			{
				return 0;
			}
			int nRet = 0;
			// Only messages that are not type 1, have a current location and have no address yet
			// are looked up.
			if ((this.message.getType() != 1)
				&& (this.message.getCurrentLocation() != null)
				&& (this.message.getCurrentLocation().getAddress() == null))
			{
				GeoUtils.GeoAddress geoAddress = GeoUtils.getGeoLocationAddress(
					FriendSafeReturnFragment.getHostActivity(host), this.message.getCurrentLocation()
					.getLatitude(), this.message.getCurrentLocation()
					.getLongitude());
				
				if (geoAddress.address != null)
				{
					FriendSafeReturnFragment.getLogger().debug("get geo location data[" + this.message.getSeq() + "] addr = " + geoAddress.address);

					// The in-memory copy gets the shortened address, while the database stores the
					// raw address returned by the lookup.
					this.message.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(geoAddress.address));
					if (EmergencyDatabaseDao.updateReceiverSafeReturnMessageCurrentLocationAddress(FriendSafeReturnFragment.getHostActivity(host), geoAddress.address, this.message.getSeq()) > 0)
					{
						nRet = 1;
					}
				}
			}
			return nRet;
		}

		public void run()
		{
			FriendSafeReturnFragment host = (FriendSafeReturnFragment) this.hostRef.get();
			if ((host == null) || (FriendSafeReturnFragment.getHostActivity(host) == null) || (FriendSafeReturnFragment.getHostActivity(host).isFinishing()))
				return;

			// The entry is removed before the lookup starts, so a scroll during the lookup queues
			// a new task for this seq instead of moving this one to the front.
			FriendSafeReturnFragment.getPendingTasks(host).remove(String.valueOf(this.message.getSeq()));

			resolveAddress();

			// Redraws the list whether or not an address was found.
			FriendSafeReturnFragment.getHandler(host).sendEmptyMessage(1);
		}
	}

	/**
	 * Combines the type folded so far with the new row's type through AppHelper.
	 */
	private void applyShareLocationType(int newType)
	{
		this.shareLocationType = AppHelper.getLastShareLocationType(this.shareLocationType, newType);
	}

	/**
	 * Blanks both detail panels and puts "-" in the duration; clearing the adapter also empties
	 * itemList.
	 */
	private void clearDetailViews()
	{
		this.currentStatusText.setText(null);
		this.startAddressText.setText(null);
		this.destAddressText.setText(null);
		this.destAddressText2.setText(null);
		this.durationText.setText("-");

		this.totalDistanceText.setText(null);
		this.movedDistanceText.setText(null);

		this.statusText.setText(null);
		this.startText.setText(null);
		this.destText.setText(null);
		this.summaryText.setText(null);

		if (!this.messageAdapter.isEmpty())
			this.messageAdapter.clear();
	}
	
	private void setDetailsExpanded(boolean expanded)
	{
		// Does nothing until initViews has found the expand image.
		if (this.expandImage == null)
			return;

		if (expanded)
		{
			this.expandImage.setImageResource(DrawableRes.icons_fold_up);

			this.dataExpandLayout.setVisibility(View.VISIBLE);
			this.dataCollapseLayout.setVisibility(View.GONE);
		}
		else
		{
			this.expandImage
				.setImageResource(DrawableRes.icons_fold_down);

			this.dataExpandLayout.setVisibility(View.GONE);
			this.dataCollapseLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The sentinel id "empty" means there are no sessions, so completion is reported without a
	 * query; otherwise the items derived from the last load are reset before the task starts.
	 */
	private synchronized void loadSessionData(String sessionId)
	{
		if (sessionId.equals("empty"))
		{
			notifyLoadFinished();
			return;
		}
		this.primaryItem = null;
		this.firstItem = null;

		BackgroundExecutor.execute(new LoadMessagesTask(this, sessionId));
	}

	private void loadSessionIds()
	{
		// Does nothing before initViews has found the data layout.
		if (this.dataLayout == null)
			return;

		BackgroundExecutor.execute(new LoadSessionIdsTask(this));
	}

	private void notifyLoadFinished()
	{
		// The first completion after creation or reload goes to onLoaded, and later ones go to
		// onRefreshed.
		if (!this.loaded)
			onLoaded(this);
		else
			onRefreshed(this);
		this.loaded = true;
	}

	private void refreshShareStatus()
	{
		// When the folded type counts as finished, the sync button is hidden and the status reads
		// as ended; otherwise the button shows and the status reads as in progress.
		boolean shareFinished = AppHelper.isShareLocationFinished(this.shareLocationType);
		if (shareFinished)
			this.syncButton.setVisibility(View.GONE);
		else
			this.syncButton.setVisibility(View.VISIBLE);

		this.currentStatusText
			.setText(getString(shareFinished ? StringRes.end : StringRes.src_f_rms_ing));
	}

	/**
	 * Fills the expanded panel from primaryItem and firstItem, then builds the collapsed lines
	 * from the expanded panel's text, so those fields must be set first.
	 */
	private void refreshDetailViews()
	{
		if (this.messageAdapter.isEmpty())
		{
			clearDetailViews();
		}
		else
		{
			if (this.primaryItem != null)
			{
				// When start and destination have the same non-null address, the start is replaced
				// by the current location; for example, start "Station" and destination "Station"
				// make the current location the start.
				if ((this.primaryItem.getDestLocation().getAddress() != null)
					&& (this.primaryItem.getStartLocation().getAddress() != null)
					&& (this.primaryItem.getStartLocation().getAddress()
					.equals(this.primaryItem.getDestLocation()
					.getAddress())))
				{
					this.primaryItem
						.setStartLocation(this.primaryItem.getCurrentLocation());
				}

				this.startAddressText.setText(this.primaryItem.getStartLocation()
					.getAddress());
				this.destAddressText.setText(this.primaryItem.getDestLocation()
					.getAddress());
				this.destAddressText2.setText(this.primaryItem.getDestLocation()
					.getAddress());

				// The total distance runs from the start to the destination of the primary item.
				double distance = GeoUtils
					.distance(this.primaryItem.getStartLocation().getLatitude(),
					this.primaryItem.getStartLocation()
					.getLongitude(), this.primaryItem
					.getDestLocation().getLatitude(),
					this.primaryItem.getDestLocation()
					.getLongitude());

				this.totalDistanceText.setText(DistanceFormatter
					.formatDistance((float) distance));

				if (this.firstItem != null)
				{
					// The elapsed time comes from the item with the highest identity.
					this.durationText.setText(DateUtils
						.getDurationFormat(this.firstItem.getDuration()));

					// The moved distance is computed only when the newest item is a different
					// object from the primary one and has a current location; otherwise the field
					// keeps its earlier text.
					if ((!this.primaryItem.equals(this.firstItem))
						&& (this.firstItem.getCurrentLocation() != null))
					{
						distance = GeoUtils.distance(this.primaryItem
							.getStartLocation().getLatitude(), this.primaryItem
							.getStartLocation().getLongitude(),
							this.firstItem.getCurrentLocation()
							.getLatitude(), this.firstItem
							.getCurrentLocation()
							.getLongitude());

						this.movedDistanceText
							.setText(DistanceFormatter.formatDistance(distance));
					}

				}
			}

			// The strings are passed through Html.fromHtml, so &nbsp; puts spaces between the two
			// values on each line.
			this.statusText
				.setText(Html
				.fromHtml(String
				.format(getString(StringRes.layout_f_rms_current_status)
				+ " %s&nbsp;&nbsp;"
				+ getString(StringRes.layout_f_rms_elapsed_time)
				+ " %s",
				new Object[] { this.currentStatusText
				.getText().toString(),
				this.durationText.getText()
				.toString() })));
			this.startText.setText(Html.fromHtml(String.format(
				getString(StringRes.layout_f_rms_start) + " %s",
				new Object[] { this.startAddressText.getText()
				.toString() })));

			this.destText
				.setText(Html.fromHtml(String.format(
				getString(StringRes.layout_f_rms_dest) + " %s",
				new Object[] { this.destAddressText.getText()
				.toString() })));
			
			this.summaryText
				.setText(Html
				.fromHtml(String
				.format(getString(StringRes.layout_f_rms_total_distance)
				+ " %s&nbsp;&nbsp;"
				+ getString(StringRes.layout_f_rms_moving_distance)
				+ " %s",
				new Object[] { this.totalDistanceText
				.getText().toString(),
				this.movedDistanceText.getText()
				.toString() })));
		}
	}

	/**
	 * Builds the dialog, adapters and listeners first; loadSessionIds comes last because its tasks
	 * use all of them.
	 */
	private void initViews(View v)
	{
		this.progressIndicator = new LoadingDialog(this.activity);

		this.dataLayout = ((LinearLayout) v.findViewById(ViewIds.dataLayout));
		
		this.syncButton = ((ImageButton) v.findViewById(ViewIds.locationSyncBtn));
		
		this.syncButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int position = FriendSafeReturnFragment.getSessionSpinner(FriendSafeReturnFragment.this).getSelectedItemPosition();
				// Position -1 means nothing is selected.
				if (position == -1)
					return;
				// The button is hidden while the sync runs, and handler message 2 shows it again
				// after 5000 ms; removing the pending message first means each tap restarts the
				// wait.
				FriendSafeReturnFragment.getSyncButton(FriendSafeReturnFragment.this).setVisibility(View.INVISIBLE);

				String sessionId = (String) FriendSafeReturnFragment.getSessionIdList(FriendSafeReturnFragment.this).get(position);

				// Sent through LocalBroadcastManager, so only receivers in this process see it;
				// the extras carry type 1, the device id and the selected session id.
				Intent intent = new Intent(
					"com.lanravex.android.emergency.service.receiver.ACTION_SHARE_LOCATION_SYNC");
				intent.putExtra("type", 1);
				intent.putExtra("deviceId",
					FriendSafeReturnFragment.getFriendDeviceId(FriendSafeReturnFragment.this));
				intent.putExtra("sessionId", sessionId);
				LocalBroadcastManager.getInstance(FriendSafeReturnFragment.getHostActivity(FriendSafeReturnFragment.this))
					.sendBroadcast(intent);

				FriendSafeReturnFragment.getHandler(FriendSafeReturnFragment.this).removeMessages(2);
				FriendSafeReturnFragment.getHandler(FriendSafeReturnFragment.this).sendEmptyMessageDelayed(2,
					5000L);
			}
		});
		
		this.sessionSpinner = ((Spinner) v.findViewById(ViewIds.sessionIdSpinner));
		
		this.sessionAdapter = new ArrayAdapter(this.activity,
			android.R.layout.simple_spinner_item,
			FriendSafeReturnFragment.getSessionInfoList(this));
		
		this.sessionSpinner.setAdapter(this.sessionAdapter);
		this.sessionAdapter
			.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		this.sessionSpinner
			.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id)
			{
				// The spinner position indexes sessionIdList, which runs parallel to the labels.
				String sessionId = (String) FriendSafeReturnFragment.getSessionIdList(FriendSafeReturnFragment.this).get(position);
				
				FriendSafeReturnFragment.getLogger().debug("session id >> " + sessionId);

				FriendSafeReturnFragment.requestSessionLoad(FriendSafeReturnFragment.this, sessionId);
			}

			public void onNothingSelected(AdapterView<?> view)
			{
			}
		});
		
		
		this.listView = ((ListView) v.findViewById(ViewIds.listView));
		this.messageAdapter = new ShareLocationAdapter(LayoutRes.fragment_receiver_main_share_location_list_row);
		
		this.listView.setAdapter(this.messageAdapter);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				switch (scrollState)
				{
					// State 0 is AbsListView's idle state; lookups are queued only when scrolling
					// stops.
					case 0:
						if (FriendSafeReturnFragment.getMessageAdapter(FriendSafeReturnFragment.this).isEmpty())
							return;
						int startIndex = view.getFirstVisiblePosition();
						
						// A fixed window of 15 positions starts at the first visible row; for
						// example, first visible 20 with 30 items checks positions 20 to 29 and
						// stops at 30.
						final int stop = 15;
						int itemCount = FriendSafeReturnFragment.getMessageAdapter(FriendSafeReturnFragment.this).getCount();
						FriendSafeReturnFragment.getLogger().debug(
							"os firstVisibleItem=" + startIndex
							+ " visibleItemCount=" + stop
							+ " totalItemCount="
							+ itemCount);
						
						for (int position = startIndex; position < startIndex + 15; position++)
						{
							if (itemCount < position + 1)
							{
								return;
							}
							
							ReceiverMainFragment.SafeReturnData d = (ReceiverMainFragment.SafeReturnData) FriendSafeReturnFragment
								.getMessageAdapter(FriendSafeReturnFragment.this).getItem(position);

							// Rows with no current location, or with an address already set, need
							// no lookup.
							if ((d.getCurrentLocation() == null) || (d.getCurrentLocation().getAddress() != null))
								continue;
							final String seq = String.valueOf(d
								.getSeq());
							FriendSafeReturnFragment.GeoAddressTask task;
							
							// A task already queued for this seq is moved to the front of the
							// executor instead of being queued again.
							if (FriendSafeReturnFragment.getPendingTasks(FriendSafeReturnFragment.this).containsKey(seq))
							{
								task = (FriendSafeReturnFragment.GeoAddressTask) FriendSafeReturnFragment.getPendingTasks(FriendSafeReturnFragment.this).get(seq);
								
								FriendSafeReturnFragment.getExecutor(FriendSafeReturnFragment.this).moveFirst(task);
								FriendSafeReturnFragment.getLogger().debug(
									"\t\t[" + position
									+ "] priority change >> seq = "
									+ seq
									+ "priority="
									+ task.getPriority());
							}
							else
							{
								// The new task registers itself in pendingTasks from its
								// constructor.
								task = new FriendSafeReturnFragment.GeoAddressTask(
									FriendSafeReturnFragment.getTaskCounter(FriendSafeReturnFragment.this).incrementAndGet(),
									FriendSafeReturnFragment.this, d);

								FriendSafeReturnFragment.getLogger().debug(
									"\t\t[" + position
									+ "] new priority task >> seq = "
									+ seq);
								
								FriendSafeReturnFragment.getExecutor(FriendSafeReturnFragment.this).execute(task);
							}
						}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
			{
				// DO NOTHING
			}
		});
		this.listView
			.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
			{
				ReceiverMainFragment.SafeReturnData d = (ReceiverMainFragment.SafeReturnData) FriendSafeReturnFragment.getMessageAdapter(FriendSafeReturnFragment.this)
					.getItem(position);
				
				FriendSafeReturnFragment.getLogger().debug(">>>>>>>>>>>>>>>>>>>> listview onItemClick() " + position + ", ");

				// Clears the flag on the previous row, opens the map for the clicked row, then
				// marks the new row and redraws so the change appears.
				if (FriendSafeReturnFragment.getSelectedItem(FriendSafeReturnFragment.this) != null)
					FriendSafeReturnFragment.getSelectedItem(FriendSafeReturnFragment.this).setSelected(false);

				FriendSafeReturnFragment.getHostActivity(FriendSafeReturnFragment.this).showMap(d);
				
				FriendSafeReturnFragment.setSelectedItem(FriendSafeReturnFragment.this, d);
				FriendSafeReturnFragment.getSelectedItem(FriendSafeReturnFragment.this).setSelected(true);

				FriendSafeReturnFragment.getMessageAdapter(FriendSafeReturnFragment.this).notifyDataSetChanged();
			}
		});
		
		this.currentStatusText = ((TextView) v.findViewById(ViewIds.currentTypeText));
		this.startAddressText = ((TextView) v.findViewById(ViewIds.startLocAddressText));
		
		this.destAddressText = ((TextView) v.findViewById(ViewIds.destLocAddressText));
		this.destAddressText2 = ((TextView) v.findViewById(ViewIds.destLocAddressText2));
		this.durationText = ((TextView) v.findViewById(ViewIds.durationText));
		this.totalDistanceText = ((TextView) v.findViewById(ViewIds.totalDistanceText));
		this.movedDistanceText = ((TextView) v.findViewById(ViewIds.movedDistanceText));
		
		this.statusText = ((TextView) v.findViewById(ViewIds.allText1));
		this.startText = ((TextView) v.findViewById(ViewIds.allText2));
		this.destText = ((TextView) v.findViewById(ViewIds.allText3));
		this.summaryText = ((TextView) v.findViewById(ViewIds.allText4));
		
		this.dataCollapseLayout = ((LinearLayout) v.findViewById(ViewIds.dataCollapseLayout));
		this.dataExpandLayout = ((TableLayout) v.findViewById(ViewIds.dataExpandLayout));
		this.expandImage = ((ImageView) v.findViewById(ViewIds.expandImageView));
		this.expandImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The expanded panel's visibility is taken as the current state, and the stored
				// flag is flipped to match the toggle.
				boolean expanded = FriendSafeReturnFragment.getExpandLayout(FriendSafeReturnFragment.this).getVisibility() == View.VISIBLE;

				FriendSafeReturnFragment.applyExpandedState(FriendSafeReturnFragment.this, !expanded);

				AppHelper.FlagStore.getInstance(FriendSafeReturnFragment.getHostActivity(FriendSafeReturnFragment.this)).flip(
					AppHelper.FlagStore.Flag.ReceiverSafeReturnToggleInfoExpand);
			}
		});
		// Restores the expanded or collapsed state saved by an earlier toggle.
		boolean expand = AppHelper.FlagStore.getInstance(this.activity).is(AppHelper.FlagStore.Flag.ReceiverSafeReturnToggleInfoExpand);
		setDetailsExpanded(expand);
		
		loadSessionIds();
	}

	/**
	 * Package-level static accessors that let the static nested tasks and handler reach private
	 * fields and methods through a host reference.
	 */
	static void triggerLoadCallback(FriendSafeReturnFragment host)
	{
		host.notifyLoadFinished();
	}

	static void triggerStatusRefresh(FriendSafeReturnFragment host)
	{
		host.refreshShareStatus();
	}

	static void triggerDetailRefresh(FriendSafeReturnFragment host)
	{
		host.refreshDetailViews();
	}

	static Logger getLogger()
	{
		return logger;
	}

	static FriendAlarmReceiverMainActivity getHostActivity(FriendSafeReturnFragment host)
	{
		return host.activity;
	}

	static AtomicInteger getTaskCounter(FriendSafeReturnFragment host)
	{
		return host.taskCounter;
	}

	static TableLayout getExpandLayout(FriendSafeReturnFragment host)
	{
		return host.dataExpandLayout;
	}

	static LinearLayout getDataLayout(FriendSafeReturnFragment host)
	{
		return host.dataLayout;
	}

	static String getFriendDeviceId(FriendSafeReturnFragment host)
	{
		return host.friendDeviceId;
	}

	static Handler getHandler(FriendSafeReturnFragment host)
	{
		return host.handler;
	}

	static ShareLocationAdapter getMessageAdapter(FriendSafeReturnFragment host)
	{
		return host.messageAdapter;
	}

	static List getItems(FriendSafeReturnFragment host)
	{
		return host.itemList;
	}

	static ReceiverMainFragment.SafeReturnData getSelectedItem(FriendSafeReturnFragment host)
	{
		return host.selectedItem;
	}

	static ListView getListWidget(FriendSafeReturnFragment host)
	{
		return host.listView;
	}

	static Map getPendingTasks(FriendSafeReturnFragment host)
	{
		return host.pendingTasks;
	}

	static ImageButton getSyncButton(FriendSafeReturnFragment host)
	{
		return host.syncButton;
	}

	static TaskExecutor getExecutor(FriendSafeReturnFragment host)
	{
		return host.executor;
	}

	static LoadingDialog getProgressIndicator(FriendSafeReturnFragment host)
	{
		return host.progressIndicator;
	}

	static ArrayAdapter getSessionAdapter(FriendSafeReturnFragment host)
	{
		return host.sessionAdapter;
	}

	static List getSessionInfoList(FriendSafeReturnFragment host)
	{
		return host.sessionInfoList;
	}

	static Spinner getSessionSpinner(FriendSafeReturnFragment host)
	{
		return host.sessionSpinner;
	}

	static List getSessionIdList(FriendSafeReturnFragment host)
	{
		return host.sessionIdList;
	}

	static void setFirstItem(FriendSafeReturnFragment host, ReceiverMainFragment.SafeReturnData data)
	{
		host.firstItem = data;
	}

	static void setSelectedItem(FriendSafeReturnFragment host, ReceiverMainFragment.SafeReturnData data)
	{
		host.selectedItem = data;
	}

	static void setShareLocationType(FriendSafeReturnFragment host, int type)
	{
		host.shareLocationType = type;
	}

	static void setPrimaryItem(FriendSafeReturnFragment host, ReceiverMainFragment.SafeReturnData data)
	{
		host.primaryItem = data;
	}

	static void updateShareLocationType(FriendSafeReturnFragment host, int type)
	{
		host.applyShareLocationType(type);
	}

	static void resetDetailViews(FriendSafeReturnFragment host)
	{
		host.clearDetailViews();
	}

	static void applyExpandedState(FriendSafeReturnFragment host, boolean expanded)
	{
		host.setDetailsExpanded(expanded);
	}

	static void requestSessionLoad(FriendSafeReturnFragment host, String sessionId)
	{
		host.loadSessionData(sessionId);
	}

	/**
	 * Deletes the selected session's rows from the database and removes its label and id; it
	 * returns true only when a session was selected.
	 */
	public boolean deleteSelectedSessionMessage()
	{
		boolean deleted = false;
		int p = this.sessionSpinner.getSelectedItemPosition();

		if (p != -1)
		{
			String sessionInfo = (String) this.sessionInfoList.remove(p);
			String sessionId = (String) this.sessionIdList.remove(p);
			
			deleted = true;

			logger.debug("delete session " + sessionInfo + " value >> " + sessionId);
			
			EmergencyDatabaseDao.deleteReceiverSafeReturnMessageWithSessionId(this.activity, sessionId);
			
			this.sessionAdapter.remove(sessionId);

			clearDetailViews();

			// When items remain, position 0 is selected; if the removed entry was at position 0,
			// the selection index stays 0, so the load is started here directly.
			if (this.sessionSpinner.getCount() > 0)
			{
				this.sessionSpinner.setSelection(0);

				int current = this.sessionSpinner.getSelectedItemPosition();
				if (p == 0 && current != -1)
				{
					sessionId = (String) this.sessionIdList.get(current);
					loadSessionData(sessionId);
				}
			}
			else
			{
				// With no items left, the session list is read again, which adds the placeholder
				// entry.
				loadSessionIds();
			}
			// The options menu is rebuilt because the session count has changed.
			this.activity.supportInvalidateOptionsMenu();
		}

		return deleted;
	}

	/**
	 * Backing list of the message adapter, exposed to the host activity.
	 */
	public List<?> getItemList()
	{
		return this.itemList;
	}

	public View getListView()
	{
		return this.listView;
	}

	public String getSelectedSessionId()
	{
		int p = this.sessionSpinner.getSelectedItemPosition();
		if (p != -1)
			return (String) this.sessionIdList.get(p);
		return null;
	}
	
	public String getSelectedSessionInfo()
	{
		int p = this.sessionSpinner.getSelectedItemPosition();
		if (p != -1)
			return (String) this.sessionInfoList.get(p);
		return null;
	}
	
	/**
	 * Returns 0 while only the placeholder entry is present or before the spinner exists.
	 */
	public int getSessionIdCount()
	{
		if (!this.sessionIdList.contains("empty"))
		{
			if (this.sessionSpinner != null)
				return this.sessionSpinner.getCount();
		}
		return 0;
	}
	
	public void onAttach(Context context)
	{
		super.onAttach(context);

	}

	/**
	 * Expects arguments holding "friendDeviceID" and "friendName"; the executor is created before
	 * initViews because the loads it starts clear it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		this.activity = ((FriendAlarmReceiverMainActivity) getActivity());
		this.executor = new TaskExecutor(2);

		Bundle args = getArguments();
		this.friendDeviceId = args.getString("friendDeviceID");
		this.friendName = args.getString("friendName");

		View v = inflater.inflate(LayoutRes.fragment_receiver_main_safereturn, container, false);

		this.actionBar = this.activity.getSupportActionBar();
		this.actionBar.setTitle(getString(StringRes.bottom_sheet_menu1));
		this.actionBar.setSubtitle(this.friendName);
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		
		setHasOptionsMenu(true);

		initViews(v);

		return v;
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		
		// Drops queued handler messages, forgets queued lookups and stops the executor when the
		// view goes away.
		this.handler.removeCallbacksAndMessages(null);
		this.pendingTasks.clear();
		if (this.executor != null)
			this.executor.shutdown();
	}

	/**
	 * Only logs.
	 */
	public void onLoaded(FriendAlarmMainActivity.ListViewProvider provider)
	{
		logger.debug(">>>>>>>>>>>>>>>>>>>>>>> onLoaded ");
	}

	public void onRefreshed(FriendAlarmMainActivity.ListViewProvider provider)
	{
		logger.debug(">>>>>>>>>>>>>>>>>>>>>>> onRefreshed ");
	}

	public void reload()
	{
		// Resetting loaded makes the next completion call onLoaded; the details are shown expanded
		// and the session list is read again.
		this.loaded = false;
		this.reloading = true;
		
		setDetailsExpanded(true);

		loadSessionIds();
	}
	
	/**
	 * A list row that inflates the given layout into itself and keeps the child views that getView
	 * fills in.
	 */
	private class ShareLocationRowView
		extends LinearLayout
	{
		private final FrameLayout typeBackLayout;
		private final TextView seqText;
		private final TextView currentTimeText;
		private final TextView typeText;
		private final TextView addressText;
		private final ImageView providerImage;

		public ShareLocationRowView(int resId)
		{
			super(FriendSafeReturnFragment.getHostActivity(FriendSafeReturnFragment.this));

			// The string "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
			LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService("layout_inflater");
			View view = inflater.inflate(resId, this, true);
			
			this.typeBackLayout = ((FrameLayout) view.findViewById(ViewIds.typeBackLayout));
			this.seqText = ((TextView) view.findViewById(ViewIds.seqText));
			this.currentTimeText = ((TextView) view.findViewById(ViewIds.currentTimeText));
			this.typeText = ((TextView) view.findViewById(ViewIds.typeText));
			this.addressText = ((TextView) view.findViewById(ViewIds.currentLocAddressText));
			this.providerImage = ((ImageView) view.findViewById(ViewIds.providerImage));
		}
	}
}
