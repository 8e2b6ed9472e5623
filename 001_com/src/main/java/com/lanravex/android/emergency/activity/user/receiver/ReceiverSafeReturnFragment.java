/*
 * Lists the safe-return location-sharing sessions stored locally for the current device and shows
 * the messages of the selected session, together with a summary of start, destination, distances
 * and elapsed time. SessionIdLoadTask reads the sessions into the spinner, and the spinner's
 * selection listener starts MessageLoadTask for the chosen session; both tasks query the
 * receiver_safe_return_message table off the main thread and touch the views only in onPreExecute
 * and onPostExecute. Missing street addresses are resolved by GeoAddressTask on geoExecutor,
 * tracked in geoTasks by seq, and each finished lookup posts message 1 to the handler to redraw
 * the rows. Live messages enter through insertIfSelected, and the host is told through
 * ListViewListener when a load finishes and receives the selected row for its map.
 */
package com.lanravex.android.emergency.activity.user.receiver;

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

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.AppHelper;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DistanceFormatter;
import app.util.EmergencyUtils;
import app.util.GeoUtils;
import app.util.MapHelper;
import app.util.TaskExecutor;

import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ListViewListener;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.ListViewProvider;
import com.lanravex.android.emergency.activity.user.receiver.ReceiverMainFragment.SafeReturnData;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.mqtt.message.ReceiverMessage;

import app.widget.LoadingDialog;
import app.model.DeviceMessageSync;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Safe return fragment.
 */
public class ReceiverSafeReturnFragment extends Fragment implements ListViewProvider
{

	private final static Logger logger = Logger.getLogger(ReceiverSafeReturnFragment.class);

	/**
	 * Row view for one message: it inflates the given layout into itself and keeps its child
	 * views, so getView can refill a recycled row without looking them up again.
	 */
	private class ItemView extends LinearLayout
	{

		private final TextView seqText;
		private final TextView timeText;
		private final TextView addressText;
		private final TextView typeText;
		private final FrameLayout typeBackLayout;
		private final ImageView providerImage;

		public ItemView(int layoutResource)
		{
			// Uses the fragment's activity field, so rows can only be built after onCreateView has
			// set it.
			super(activity);
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layoutResource, this, true);
			typeBackLayout = (FrameLayout) view.findViewById(ViewIds.typeBackLayout);
			seqText = (TextView) view.findViewById(ViewIds.seqText);
			timeText = (TextView) view.findViewById(ViewIds.currentTimeText);
			typeText = (TextView) view.findViewById(ViewIds.typeText);
			addressText = (TextView) view.findViewById(ViewIds.currentLocAddressText);
			providerImage = (ImageView) view.findViewById(ViewIds.providerImage);
		}

	}

	private ReceiverMainActivity activity;
	private String deviceId;

	/**
	 * sessionInfos and sessionIds are parallel lists: index i of each describes the same spinner
	 * entry, so every add or remove must change both. sessionInfos is also the backing list of
	 * sessionAdapter.
	 */
	private final List<String> sessionInfos = new ArrayList<String>();
	private final List<String> sessionIds = new ArrayList<String>();
	/**
	 * Backing list of itemAdapter, so getItemList hands out the same rows the list view shows.
	 */
	private final List<SafeReturnData> itemList = new CopyOnWriteArrayList<SafeReturnData>();

	private ListViewListener listener;
	private TaskExecutor geoExecutor;

	private ArrayAdapter<String> sessionAdapter;
	private ItemListAdapter itemAdapter;
	private Spinner sessionSpinner;
	private ListView listView;

	private ImageButton syncButton;

	private TextView currentTypeText;
	private TextView startAddressText;
	private TextView destAddressText;
	private TextView destAddressText2;
	private TextView totalDistanceText;
	private TextView movedDistanceText;
	private TextView durationText;
	private TextView statusText;
	private TextView startLine;
	private TextView destLine;
	private TextView distanceLine;

	private LinearLayout dataLayout;
	private LinearLayout dataCollapseLayout;
	private TableLayout dataExpandLayout;
	private ImageView expandImage;

	private LoadingDialog progressDialog;

	/**
	 * Share state built up by updateShareType over every row of the session; MessageLoadTask
	 * resets it to -1 before each load.
	 */
	private int shareType;
	private boolean reloading;
	/**
	 * False until the first notifyLoadFinished after creation or reload; it decides between
	 * onLoaded and onRefreshed.
	 */
	private boolean loaded;

	/**
	 * latestItem is the newest row, firstItem the row whose type is 1, and selectedItem the
	 * highlighted row last passed to the activity's map.
	 */
	private SafeReturnData latestItem;
	private SafeReturnData firstItem;
	private SafeReturnData selectedItem;

	/**
	 * Gives every new GeoAddressTask a larger number, used as its priority in geoExecutor.
	 */
	private final AtomicInteger taskCounter = new AtomicInteger(0);
	/**
	 * Address lookups that are queued but not yet started, keyed by the row's seq as a string. A
	 * task adds itself when it is built and removes itself when it starts running.
	 */
	private final Map<String, GeoAddressTask> geoTasks = new ConcurrentHashMap<String, GeoAddressTask>();
	private final Handler handler = new SafeReturnHandler(this);

	/**
	 * Handler holding the fragment only weakly, so queued messages do not keep a destroyed
	 * fragment alive. Message 1 redraws the list, and message 2 shows the sync button again.
	 */
	private static class SafeReturnHandler extends Handler
	{

		// using weak reference for handler
		private final WeakReference<ReceiverSafeReturnFragment> owner;

		private SafeReturnHandler(ReceiverSafeReturnFragment fragment)
		{
			this.owner = new WeakReference<ReceiverSafeReturnFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ReceiverSafeReturnFragment fragment = owner.get();

			// Drops the message once the fragment has been collected or its activity is finishing.
			if (fragment == null || fragment.activity.isFinishing())
			{
				// ignore message
				return;
			}

			logger.debug("handleMessage() >> " + this.getClass() + " >> " + msg.what);

			switch (msg.what)
			{
				// Sent by GeoAddressTask.run after each lookup, so rows pick up newly resolved
				// addresses.
				case 1:
					fragment.itemAdapter.notifyDataSetChanged();
					break;
				// Posted 5 seconds after a sync tap. onDestroyView and
				// MessageLoadTask.onPreExecute remove it.
				case 2:
					fragment.syncButton.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}

	}

	/**
	 * Merges a row's type into shareType through AppHelper. It is called for every loaded row and
	 * every inserted row, so the result depends on the whole session and not only the last row.
	 */
	private void updateShareType(int newType)
	{
		shareType = AppHelper.getLastShareLocationType(shareType, newType);
	}

	/**
	 * Blanks the summary fields, with "-" as the duration placeholder, and empties the adapter,
	 * which also empties itemList because that list backs it.
	 */
	private void clearInfo()
	{
		currentTypeText.setText(null);
		startAddressText.setText(null);
		destAddressText.setText(null);
		destAddressText2.setText(null);
		durationText.setText("-");
		totalDistanceText.setText(null);
		movedDistanceText.setText(null);
		statusText.setText(null);
		startLine.setText(null);
		destLine.setText(null);
		distanceLine.setText(null);

		if (itemAdapter.isEmpty() == false)
		{
			itemAdapter.clear();
		}
	}

	/**
	 * Switches between the full table and the one-line summary and sets the matching fold icon.
	 */
	private void setInfoExpanded(boolean isExpand)
	{
		if (isExpand)
		{
			expandImage.setImageResource(DrawableRes.icons_fold_up);
			dataExpandLayout.setVisibility(View.VISIBLE);
			dataCollapseLayout.setVisibility(View.GONE);
		}
		else
		{
			expandImage.setImageResource(DrawableRes.icons_fold_down);
			dataExpandLayout.setVisibility(View.GONE);
			dataCollapseLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * "empty" is the placeholder id that SessionIdLoadTask adds when the device has no session, so
	 * nothing is queried and the load is reported as finished at once. firstItem and latestItem
	 * are reset because MessageLoadTask sets them again from the new rows.
	 */
	private void loadSessionData(String sessionId)
	{
		synchronized (this)
		{
			if (sessionId.equals("empty"))
			{
				notifyLoadFinished();
				return;
			}

			firstItem = null;
			latestItem = null;

			BackgroundExecutor.execute(new MessageLoadTask(this, sessionId));
		}
	}

	private void loadSessionIds()
	{
		logger.debug("load safe return deviceId >>>>>>>>>>>>>>>>>>>>>>>> " + deviceId);
		BackgroundExecutor.execute(new SessionIdLoadTask(this));
	}

	/**
	 * Reports onLoaded for the first finished load after creation or reload and onRefreshed
	 * afterwards, then puts the top row on the map.
	 */
	private void notifyLoadFinished()
	{
		if (loaded == false)
		{
			listener.onLoaded(this);
		}
		else
		{
			listener.onRefreshed(this);
		}

		loaded = true;

		showLatestOnMap();
	}

	/**
	 * When the activity shows its map, the top row becomes the selected row: it is handed to
	 * addSessionData and marked selected, and the previous selection is cleared. Loaded rows are
	 * ordered by descending identity and live rows are inserted at position 0.
	 */
	private void showLatestOnMap()
	{
		logger.debug(">>>>>>>>>>>>>>>> showSafeReturnMap >>>>>>>>>> " + activity.isShowMap());

		if (activity.isShowMap())
		{
			int lastIndex = itemAdapter.getCount() - 1;

			logger.debug(">>>>>>>>>>>>>>>> showSafeReturnMap item adapter  " + lastIndex + ", context: " );

			if (lastIndex >= 0)
			{
				SafeReturnData shareItem = itemAdapter.getItem(0);

				if (selectedItem != null)
				{
					selectedItem.setSelected(false);
				}

				activity.addSessionData(shareItem);

				selectedItem = shareItem;
				selectedItem.setSelected(true);

				itemAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hides the sync button once AppHelper reports the share finished. It also fills
	 * currentTypeText, which updateDetailInfo reads back into the status line, so it must run
	 * before updateDetailInfo.
	 */
	private void updateShareStatus()
	{
		boolean shareLocationFinished = AppHelper.isShareLocationFinished(shareType);

		if (shareLocationFinished == true)
		{
			syncButton.setVisibility(View.GONE);
		}
		else
		{
			syncButton.setVisibility(View.VISIBLE);
		}

		currentTypeText.setText(getString(shareLocationFinished == true ? StringRes.end : StringRes.src_f_rms_ing));
	}

	/**
	 * Builds the summary from firstItem (start and destination) and latestItem (duration and
	 * current position), then writes four combined lines by reading those text views back. An
	 * empty list clears everything instead.
	 */
	private void updateDetailInfo()
	{
		if (itemAdapter.isEmpty() == false)
		{
			if (firstItem != null)
			{
				// When the start and destination addresses are equal, the start is replaced by the
				// first row's current location, so the trip does not show the same place twice.
				if (firstItem.getDestLocation().getAddress() != null
						&& firstItem.getStartLocation().getAddress() != null
						&& firstItem.getStartLocation().getAddress().equals(firstItem.getDestLocation().getAddress()))
				{
					firstItem.setStartLocation(firstItem.getCurrentLocation());
				}

				startAddressText.setText(firstItem.getStartLocation().getAddress());
				destAddressText.setText(firstItem.getDestLocation().getAddress());
				destAddressText2.setText(firstItem.getDestLocation().getAddress());

				// Total distance is the straight-line GeoUtils distance from the start to the
				// destination, not the path travelled.
				double distance = GeoUtils.distance(firstItem.getStartLocation().getLatitude(),
						firstItem.getStartLocation().getLongitude(), firstItem.getDestLocation().getLatitude(),
						firstItem.getDestLocation().getLongitude());
				totalDistanceText.setText(DistanceFormatter.formatDistance((float) distance));

				if (latestItem != null)
				{
					durationText.setText(DateUtils.getDurationFormat(latestItem.getDuration()));

					// Moved distance is the straight-line distance from the start to the latest
					// current position. It is only recomputed when the latest row differs from the
					// first one and has a position, and otherwise keeps its previous text.
					if (firstItem.equals(latestItem) == false && latestItem.getCurrentLocation() != null)
					{
						double distanceTrip = GeoUtils.distance(firstItem.getStartLocation().getLatitude(),
								firstItem.getStartLocation().getLongitude(), latestItem.getCurrentLocation()
								.getLatitude(), latestItem.getCurrentLocation().getLongitude());
						movedDistanceText.setText(DistanceFormatter.formatDistance(distanceTrip));
					}
				}
			}

			// The label and value pairs are joined with &nbsp; and rendered by Html.fromHtml,
			// giving for example "<status label> <type>  <elapsed label> <duration>" on one line.
			String statusString = String.format(getString(StringRes.layout_f_rms_current_status) + " %s&nbsp;&nbsp;"
					+ getString(StringRes.layout_f_rms_elapsed_time) + " %s", new Object[] {
					currentTypeText.getText().toString(), durationText.getText().toString()
					});
			statusText.setText(Html.fromHtml(statusString));

			String startLineString = String.format(getString(StringRes.layout_f_rms_start) + " %s",
					new Object[] { startAddressText.getText().toString() });
			startLine.setText(Html.fromHtml(startLineString));

			String destLineString = String.format(getString(StringRes.layout_f_rms_dest) + " %s",
					new Object[] { destAddressText.getText().toString() });
			destLine.setText(Html.fromHtml(destLineString));

			String distanceString = String.format(getString(StringRes.layout_f_rms_total_distance) + " %s&nbsp;&nbsp;"
					+ getString(StringRes.layout_f_rms_moving_distance) + " %s", new Object[] {
					totalDistanceText.getText().toString(), movedDistanceText.getText().toString()
					});
			distanceLine.setText(Html.fromHtml(distanceString));
		}
		else
		{
			clearInfo();
		}
	}

	/**
	 * Finds and wires every view, restores the saved expand state and ends by loading the session
	 * ids, so the first load starts as soon as the view exists.
	 */
	private void initViews(View v)
	{
		this.progressDialog = new LoadingDialog(activity);
		this.dataLayout = (LinearLayout) v.findViewById(ViewIds.dataLayout);
		this.syncButton = (ImageButton) v.findViewById(ViewIds.locationSyncBtn);
		this.syncButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the sync service, by local broadcast, to sync the selected session. The
				// button is set INVISIBLE, which keeps its layout space, and message 2 shows it
				// again after 5000 ms. The earlier message 2 is removed first, so repeated taps
				// leave only one timer pending.
				int selectedItem = sessionSpinner.getSelectedItemPosition();
				if (selectedItem == Spinner.INVALID_POSITION)
				{
					return;
				}

				syncButton.setVisibility(View.INVISIBLE);
				String sessionId = sessionIds.get(selectedItem);

				Intent intent = new Intent("com.lanravex.android.emergency.service.receiver.ACTION_SHARE_LOCATION_SYNC");
				intent.putExtra("type", 1);
				intent.putExtra("deviceId", deviceId);
				intent.putExtra("sessionId", sessionId);
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 5000);
			}
		});

		this.sessionSpinner = (Spinner) v.findViewById(ViewIds.sessionIdSpinner);
		this.sessionAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, sessionInfos);
		this.sessionSpinner.setAdapter(sessionAdapter);
		this.sessionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.sessionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				String sessionId = sessionIds.get(pos);

				logger.debug("session id >> " + sessionId);

				loadSessionData(sessionId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}

		});

		this.listView = (ListView) v.findViewById(ViewIds.listView);
		this.itemAdapter = new ItemListAdapter(LayoutRes.fragment_receiver_main_share_location_list_row);
		this.listView.setAdapter(this.itemAdapter);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}

			// Runs only when scrolling stops. It takes a fixed window of 15 rows from the first
			// visible position and stops at the end of the list; for example, with firstVisible 40
			// and 50 rows, i runs 40 to 49 and breaks at 50. Each row that has a position but no
			// address either has its queued task moved to the front or gets a new task with a
			// fresh priority.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				logger.debug("sc " + scrollState);

				if (scrollState != SCROLL_STATE_IDLE)
				{
					return;
				}

				int firstVisibleItem = view.getFirstVisiblePosition();
				int size = itemAdapter.getCount();

				// move the address lookups of the visible rows to the front of the queue
				if (geoTasks.isEmpty() == false)
				{
					logger.debug("os firstVisibleItem=" + firstVisibleItem + " visibleItemCount=" + 15 + " totalItemCount=" + size);
					for (int i = firstVisibleItem; i < (firstVisibleItem + 15); i++)
					{
						if (size < (i + 1))
						{
							break;
						}

						SafeReturnData item = itemAdapter.getItem(i);

						if (item.getCurrentLocation() != null && item.getCurrentLocation().getAddress() == null)
						{
							String key = String.valueOf(item.getSeq());
							if (geoTasks.containsKey(key) == true)
							{
								GeoAddressTask t = geoTasks.get(key);
								geoExecutor.moveFirst(t);
								logger.debug("\t\t[" + i + "] priority change >> seq = " + key + "priority=" + t.getPriority());
							}
							else
							{
								logger.debug("\t\t[" + i + "] new priority task >> seq = " + key);
								geoExecutor.execute(new GeoAddressTask(taskCounter.incrementAndGet(), ReceiverSafeReturnFragment.this, item));
							}
						}
					}
				}
			}

		});
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			// Same selection steps as showLatestOnMap, but for the tapped row.
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				logger.error(">>>>>>>>>>>> listView click: " + position + ", id : " + id);
				SafeReturnData shareItem = itemAdapter.getItem(position);

				if (selectedItem != null)
				{
					selectedItem.setSelected(false);
				}

				activity.addSessionData(shareItem);

				selectedItem = shareItem;
				selectedItem.setSelected(true);

				itemAdapter.notifyDataSetChanged();
			}
		});

		/** current / detail info **/
		this.currentTypeText = (TextView) v.findViewById(ViewIds.currentTypeText);
		this.startAddressText = (TextView) v.findViewById(ViewIds.startLocAddressText);
		this.destAddressText = (TextView) v.findViewById(ViewIds.destLocAddressText);
		this.destAddressText2 = (TextView) v.findViewById(ViewIds.destLocAddressText2);
		this.durationText = (TextView) v.findViewById(ViewIds.durationText);
		this.totalDistanceText = (TextView) v.findViewById(ViewIds.totalDistanceText);
		this.movedDistanceText = (TextView) v.findViewById(ViewIds.movedDistanceText);
		this.statusText = (TextView) v.findViewById(ViewIds.allText1);
		this.startLine = (TextView) v.findViewById(ViewIds.allText2);
		this.destLine = (TextView) v.findViewById(ViewIds.allText3);
		this.distanceLine = (TextView) v.findViewById(ViewIds.allText4);

		/** collapse / expand **/
		this.dataCollapseLayout = (LinearLayout) v.findViewById(ViewIds.dataCollapseLayout);
		this.dataExpandLayout = (TableLayout) v.findViewById(ViewIds.dataExpandLayout);
		this.expandImage = (ImageView) v.findViewById(ViewIds.expandImageView);
		this.expandImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean expand = dataExpandLayout.getVisibility() == View.VISIBLE;
				setInfoExpanded(!expand); // flip

				AppHelper.FlagStore.getInstance(activity).flip(AppHelper.FlagStore.Flag.ReceiverSafeReturnToggleInfoExpand);
			}
		});

		setInfoExpanded(AppHelper.FlagStore.getInstance(activity).is(AppHelper.FlagStore.Flag.ReceiverSafeReturnToggleInfoExpand));

		loadSessionIds();
	}

	/**
	 * Adds a live message only when its session is known and is the one selected in the spinner,
	 * and returns whether it was added. The row goes to the top, the share status and summary are
	 * refreshed, and it becomes latestItem. The code dereferences data.getCurrentLocation(), so
	 * the message must carry a current location.
	 */
	boolean insertIfSelected(SafeReturnData data)
	{
		logger.debug("selectedSessionId:" + sessionIds + " data.getSessionId():" + data.getSessionId());
		if (sessionIds.contains(data.getSessionId()) == false)
		{
			return false;
		}

		int position = sessionSpinner.getSelectedItemPosition();
		if (position == Spinner.INVALID_POSITION)
		{
			return false;
		}

		String selectedSessionId = this.sessionIds.get(position);
		logger.debug("selectedSessionId:" + selectedSessionId + " data.getSessionId():" + data.getSessionId());

		if (selectedSessionId.equals(data.getSessionId()) == false)
		{
			return false;
		}

		this.itemAdapter.insert(data, 0);
		this.updateShareType(data.getType());
		this.updateShareStatus();

		this.latestItem = data;
		this.updateDetailInfo();

		// Without an address, the row is queued for a lookup. With one, the address is shortened
		// through MapHelper, the same way loaded rows are.
		if (data.getCurrentLocation().getAddress() == null)
		{
			geoExecutor.execute(new GeoAddressTask(taskCounter.incrementAndGet(), this, data));
		}
		else
		{
			data.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(data.getCurrentLocation().getAddress()));
		}

		return true;
	}

	/**
	 * Removes the selected session from both parallel lists and deletes its rows from the
	 * database, then clears the summary. Returns false only when nothing is selected.
	 */
	public boolean deleteSelectedSessionMessage()
	{
		int pos = sessionSpinner.getSelectedItemPosition();

		if (pos != Spinner.INVALID_POSITION)
		{
			String sessionInfo = this.sessionInfos.remove(pos);
			String sessionId = this.sessionIds.remove(pos);

			logger.debug("delete session " + sessionInfo + " value >> " + sessionId);

			EmergencyDatabaseDao.deleteReceiverSafeReturnMessageWithSessionId(activity, sessionId);

			sessionAdapter.remove(sessionId);

			clearInfo();

			// setSelection(0) does not change the position when the deleted entry was already at
			// 0, so in that case the new first session is loaded directly. When no entry is left,
			// the ids are reloaded, which yields the "empty" placeholder.
			if (sessionSpinner.getCount() > 0)
			{
				sessionSpinner.setSelection(0);
				int currentPos = sessionSpinner.getSelectedItemPosition();
				if (pos == 0 && currentPos != Spinner.INVALID_POSITION)
				{
					loadSessionData((String) sessionIds.get(currentPos));
				}
			}
			else
			{
				loadSessionIds();
			}

			activity.supportInvalidateOptionsMenu();
			return true;
		}

		return false;
	}

	public List<?> getItemList()
	{
		return this.itemList;
	}

	@Override
	public View getListView()
	{
		return listView;
	}

	public String getSelectedSessionId()
	{
		int pos = sessionSpinner.getSelectedItemPosition();
		if (pos != Spinner.INVALID_POSITION)
		{
			String sessionId = this.sessionIds.get(pos);
			return sessionId;
		}
		return null;
	}

	public String getSelectedSessionInfo()
	{
		int pos = sessionSpinner.getSelectedItemPosition();
		if (pos != Spinner.INVALID_POSITION)
		{
			String info = this.sessionInfos.get(pos);
			return info;
		}
		return null;
	}

	/**
	 * Returns 0 while only the "empty" placeholder is listed or before the spinner exists.
	 */
	public int getSessionIdCount()
	{
		if (sessionIds.contains("empty") == false && sessionSpinner != null)
		{
			return sessionSpinner.getCount();
		}
		return 0;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host context must implement ListViewListener; otherwise the cast throws
		// ClassCastException.
		listener = (ListViewListener) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// activity and deviceId must be set before initViews, because initViews starts
		// SessionIdLoadTask, which reads both. geoExecutor is created here for each view and shut
		// down in onDestroyView.
		this.activity = (ReceiverMainActivity) getActivity();
		this.geoExecutor = new TaskExecutor(2);
		this.deviceId = activity.getCurrentDeviceId();

		View layout = inflater.inflate(LayoutRes.fragment_receiver_main_safereturn, container, false);
		initViews(layout);
		return layout;
	}

	/**
	 * Drops pending handler messages, forgets queued lookups and stops the lookup executor, so no
	 * work outlives the view.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		handler.removeCallbacksAndMessages(null);

		geoTasks.clear();

		if (geoExecutor != null)
		{
			geoExecutor.shutdown();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		showLatestOnMap();
	}

	/**
	 * Resets loaded so the next finish reports onLoaded, rereads the device id, forces the summary
	 * open and reloads the sessions.
	 */
	public void reload()
	{
		loaded = false;
		reloading = true;

		deviceId = activity.getCurrentDeviceId();

		setInfoExpanded(true);
		loadSessionIds();
	}

	/**
	 * Loads one session's rows. onPreExecute clears the screen on the main thread, doInBackground
	 * builds SafeReturnData rows into messages, and onPostExecute adds them to the adapter.
	 * firstItem and shareType are written during the background query.
	 */
	private static class MessageLoadTask extends AsyncTask<Void, Void, Void>
	{
		int count;
		String sessionId;
		List<SafeReturnData> messages = new ArrayList<SafeReturnData>();

		WeakReference<ReceiverSafeReturnFragment> owner;

		private MessageLoadTask(ReceiverSafeReturnFragment fragment, String sessionId)
		{
			this.owner = new WeakReference<ReceiverSafeReturnFragment>(fragment);
			this.sessionId = sessionId;
		}

		protected Void queryMessages(Void... v)
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return null;
			}

			DeviceMessageSync sync = EmergencyDatabaseDao.getReceiverDeviceMessageSync(fragment.activity, fragment.deviceId,
					1);

			Cursor cursor = null;
			// A new helper and database are opened for each run and closed in the finally block
			// together with the cursor.
			SQLiteDatabase database = new SmartCityDatabaseHelper(fragment.activity).getWritableDatabase();
			try
			{
				String[] projection = new String[] { "seq",
						"session_id",
						"type",
						"provider",
						"identity",
						"start_loc_latitude",
						"start_loc_longitude",
						"start_loc_address",
						"start_loc_accuracy",
						"current_loc_latitude",
						"current_loc_longitude",
						"current_loc_address",
						"current_loc_accuracy",
						"dest_loc_latitude",
						"dest_loc_longitude",
						"dest_loc_address",
						"dest_loc_accuracy",
						"start_timestamp",
						"duration, show" };

				// Rows of this session only, ordered by descending identity, so the adapter's row
				// 0 is the highest identity.
				cursor = database.query("receiver_safe_return_message", projection,
						"session_id = ?", new String[] { sessionId },
						null, null, "identity desc");

				logger.info("[sf] fetch message datas ... [" + cursor.getCount() + "]");

				while (cursor.moveToNext())
				{
					count++;
					long seq = cursor.getLong(cursor.getColumnIndex("seq"));
					String sessionId = cursor.getString(cursor
							.getColumnIndex("session_id"));
					int type = cursor.getInt(cursor
							.getColumnIndex("type"));
					int provider = cursor.getInt(cursor
							.getColumnIndex("provider"));
					int identity = cursor.getInt(cursor
							.getColumnIndex("identity"));

					// A NULL coordinate reads as 0, and a location is attached below only when its
					// latitude is non-zero, so a missing start, destination or current position
					// stays unset.
					double startLatitude = cursor.isNull(cursor
							.getColumnIndex("start_loc_latitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("start_loc_latitude"));
					double startLongitude = cursor.isNull(cursor
							.getColumnIndex("start_loc_longitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("start_loc_longitude"));
					String startAddress = cursor.isNull(cursor
							.getColumnIndex("start_loc_address")) ? null
									: cursor.getString(cursor
											.getColumnIndex("start_loc_address"));
					float startAccuracy = cursor.isNull(cursor
							.getColumnIndex("start_loc_accuracy")) ? 0f
									: cursor.getFloat(cursor
											.getColumnIndex("start_loc_accuracy"));

					double currentLatitude = cursor.isNull(cursor
							.getColumnIndex("current_loc_latitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("current_loc_latitude"));
					double currentLongitude = cursor.isNull(cursor
							.getColumnIndex("current_loc_longitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("current_loc_longitude"));
					String currentAddress = cursor.isNull(cursor
							.getColumnIndex("current_loc_address")) ? null
									: cursor.getString(cursor
											.getColumnIndex("current_loc_address"));
					float currentAccuracy = cursor.isNull(cursor
							.getColumnIndex("current_loc_accuracy")) ? 0f
									: cursor.getFloat(cursor
											.getColumnIndex("current_loc_accuracy"));

					double destLatitude = cursor.isNull(cursor
							.getColumnIndex("dest_loc_latitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("dest_loc_latitude"));
					double destLongitude = cursor.isNull(cursor
							.getColumnIndex("dest_loc_longitude")) ? 0.
									: cursor.getDouble(cursor
											.getColumnIndex("dest_loc_longitude"));
					String destAddress = cursor.isNull(cursor
							.getColumnIndex("dest_loc_address")) ? null
									: cursor.getString(cursor
											.getColumnIndex("dest_loc_address"));
					float destAccuracy = cursor.isNull(cursor
							.getColumnIndex("dest_loc_accuracy")) ? 0f
									: cursor.getFloat(cursor
											.getColumnIndex("dest_loc_accuracy"));

					long startTimestamp = cursor.getLong(cursor
							.getColumnIndex("start_timestamp"));
					long duration = cursor.getLong(cursor
							.getColumnIndex("duration"));
					boolean show = cursor.getInt(cursor
							.getColumnIndex("show")) == 1;

					// mark the pending db sync message as loaded
					if (sync != null && sync.isSync() == false)
					{
						// The sync id has the form deviceId_1_seq; for example, device "d" with
						// seq 42 gives "d_1_42". On a match the record is saved and sync is set to
						// null, so later rows skip the check.
						String message = fragment.deviceId + "_" + 1 + "_" + seq;
						if (message.equals(sync.getDbSyncMessageId()) == true)
						{
							logger.debug("db sync message loaded. >> " + message);
							EmergencyDatabaseDao.inserOrUpdateReceiverDeviceMessageSync(fragment.activity, fragment.deviceId,
									1, message, message, null);

							sync = null;
						}
					}

					SafeReturnData data = new SafeReturnData(fragment.activity.getCurrentDeviceId());
					data.setSeq(seq);
					data.setSessionId(sessionId);
					data.setType(type);
					data.setProvider(provider);
					data.setIdentity(identity);
					data.setShow(show);

					if (startLatitude != 0)
					{
						ReceiverMessage.LocationInfo loc = new ReceiverMessage.LocationInfo();
						loc.setLatitude(startLatitude);
						loc.setLongitude(startLongitude);
						loc.setAddress(MapHelper.getLocaleSimpleAddress(startAddress));
						loc.setAccuracy(startAccuracy);
						data.setStartLocation(loc);
					}

					if (destLatitude != 0)
					{
						ReceiverMessage.LocationInfo loc = new ReceiverMessage.LocationInfo();
						loc.setLatitude(destLatitude);
						loc.setLongitude(destLongitude);
						loc.setAddress(MapHelper.getLocaleSimpleAddress(destAddress));
						loc.setAccuracy(destAccuracy);
						data.setDestLocation(loc);
					}

					if (currentLatitude != 0)
					{
						ReceiverMessage.LocationInfo loc = new ReceiverMessage.LocationInfo();
						loc.setLatitude(currentLatitude);
						loc.setLongitude(currentLongitude);
						loc.setAddress(MapHelper.getLocaleSimpleAddress(currentAddress));
						loc.setAccuracy(currentAccuracy);
						data.setCurrentLocation(loc);
					}

					data.setStartTimestamp(startTimestamp);
					data.setDuration(duration);

					// With the descending identity order, the last row of type 1 read here becomes
					// firstItem.
					if (type == 1)
					{
						fragment.firstItem = data;
					}

					fragment.updateShareType(type);
					messages.add(data);
				}
			}
			catch (Exception e)
			{
				// Errors are only logged, and the rows read so far are still shown by
				// onPostExecute.
				logger.error("", e);
			}
			finally
			{
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(database);
			}

			logger.debug("safe return finish load datas.");
			return null;
		}

		/**
		 * On the main thread, adds the loaded rows, takes row 0 as latestItem, refreshes the
		 * status and summary, hides the progress dialog, shows the data layout only when there are
		 * rows, and enables fast scroll above 100 rows before reporting the load finished.
		 */
		protected void showMessages(Void v)
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return;
			}

			fragment.itemAdapter.addAll(messages);
			fragment.updateShareStatus();

			if (fragment.itemAdapter.isEmpty() == false)
			{
				fragment.latestItem = fragment.itemAdapter.getItem(0);
			}

			fragment.updateDetailInfo();
			fragment.progressDialog.hide();

			if (fragment.itemAdapter.isEmpty())
			{
				fragment.dataLayout.setVisibility(View.GONE);
			}
			else
			{
				fragment.dataLayout.setVisibility(View.VISIBLE);
			}

			if (fragment.itemAdapter.getCount() > 100)
			{
				fragment.listView.setFastScrollEnabled(true);
			}

			fragment.notifyLoadFinished();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			return queryMessages(voids);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showMessages(result);
		}

		/**
		 * Stops queued lookups, clears the summary and list, resets shareType so the new rows
		 * rebuild it, cancels the sync-button timer and tells the activity before showing the
		 * progress dialog.
		 */
		@Override
		protected void onPreExecute()
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return;
			}
			fragment.geoExecutor.clear();
			fragment.clearInfo();
			fragment.shareType = -1;
			fragment.handler.removeMessages(2);

			logger.debug("list data ================ " + fragment.itemList.size() + " / " + fragment.itemAdapter.getCount());

			fragment.activity.onTourReady();

			fragment.progressDialog.show();
		}

	}

	/**
	 * Fills the spinner. onPreExecute empties both parallel lists, doInBackground reads one entry
	 * per session into local lists, and onPostExecute appends them, after which the spinner's
	 * selection starts MessageLoadTask.
	 */
	private static class SessionIdLoadTask extends AsyncTask<Void, Void, Void>
	{

		int count = 0;

		final List<String> loadedInfos = new ArrayList<String>();
		final List<String> loadedIds = new ArrayList<String>();

		private WeakReference<ReceiverSafeReturnFragment> owner;

		private SessionIdLoadTask(ReceiverSafeReturnFragment fragment)
		{
			this.owner = new WeakReference<ReceiverSafeReturnFragment>(fragment);
		}

		protected Void queryMessages(Void... v)
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return null;
			}

			Cursor cursor = null;
			SQLiteDatabase database = new SmartCityDatabaseHelper(fragment.activity).getWritableDatabase();
			try
			{
				String[] projection = new String[] { "session_id",
						"start_timestamp" };

				// One row per session_id for this device, ordered by descending seq.
				cursor = database.query("receiver_safe_return_message", projection,
						"device_id = ?", new String[] { fragment.deviceId },
						"session_id", null,
						"seq desc");

				logger.info("[sf] fetch message session id datas ... [" + cursor.getCount() + "]");

				int size = cursor.getCount();
				while (cursor.moveToNext())
				{
					count++;
					String sessionId = cursor.getString(cursor
							.getColumnIndex("session_id"));
					long startTimestamp = cursor.getLong(cursor
							.getColumnIndex("start_timestamp"));
					Date date = new Date(startTimestamp);
					String startDt = DateUtils.getDateTime(2, 2, date);
					// Labels count down from the number of sessions; with 3 sessions they read "3.
					// <date>", "2. <date>" and "1. <date>".
					String sessionLabel = size + ". " + startDt;

					loadedInfos.add(sessionLabel);
					loadedIds.add(sessionId);
					--size;
				}

				// With no sessions, a message label and the "empty" id are listed, so
				// loadSessionData reports finished without querying.
				if (loadedInfos.isEmpty())
				{
					loadedInfos.add(fragment.getString(StringRes.src_f_rms_no_safereturn_message));
					loadedIds.add("empty");
				}

			}
			catch (Exception e)
			{
				logger.error("", e);
			}
			finally
			{
				SmartCityDatabaseHelper.close(cursor);
				SmartCityDatabaseHelper.close(database);
			}

			return null;
		}

		/**
		 * sessionAdapter is backed by sessionInfos, so appending and notifying shows the new
		 * entries. The lists stay empty only when the query threw before anything was added; then
		 * no selection will follow, so the load is reported finished here.
		 */
		protected void showSessionIds(Void v)
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return;
			}

			fragment.sessionIds.addAll(loadedIds);
			fragment.sessionInfos.addAll(loadedInfos);
			fragment.sessionAdapter.notifyDataSetChanged();
			if (fragment.sessionAdapter.isEmpty())
			{
				fragment.notifyLoadFinished();
			}

			fragment.progressDialog.hide();
		}

		@Override
		protected Void doInBackground(Void... voids)
		{
			return queryMessages(voids);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			showSessionIds(result);
		}

		@Override
		protected void onPreExecute()
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return;
			}

			fragment.progressDialog.show();

			fragment.sessionInfos.clear();
			fragment.sessionIds.clear();
			fragment.itemAdapter.clear();
			fragment.sessionAdapter.clear();
			fragment.itemAdapter.notifyDataSetChanged();
			fragment.sessionAdapter.notifyDataSetChanged();
			fragment.dataLayout.setVisibility(View.GONE);
		}

	}

	/**
	 * Adapter over itemList that draws each row as an ItemView.
	 */
	private class ItemListAdapter extends ArrayAdapter<SafeReturnData>
	{

		private final int layoutResId;

		public ItemListAdapter(int resId)
		{
			super(activity, resId, itemList);
			layoutResId = resId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// convertView can be cast because this adapter only ever creates ItemView rows.
			ItemView view = (ItemView) convertView;
			if (view == null)
			{
				view = new ItemView(layoutResId);
			}

			SafeReturnData item = (SafeReturnData) getItem(position);
			// Shows the time of this message as start plus duration; for example, a start at
			// 10:00:00 with a duration of 90000 ms shows 10:01:30 in "a h:mm:ss" form.
			view.timeText.setText(DateUtils.getDateTime("a h:mm:ss", new Date(item.getStartTimestamp() + item.getDuration())));
			view.addressText.setText(item.getCurrentLocation() == null ? null : item.getCurrentLocation().getAddress());
			view.typeText.setText(EmergencyUtils.getSafeReturnType(getContext(), item.getType()));
			view.providerImage
					.setImageResource(item.getProvider() == 1 ? DrawableRes.icons_provider1
							: DrawableRes.icons_provider2);
			// The number shown is the row's identity, not its seq.
			view.seqText.setText(String.valueOf(item.getIdentity()));
			view.setSelected(item.isSelected());
			view.typeBackLayout.setBackgroundResource(EmergencyUtils.getShareLocationTypeResourceId(item.getType()));
			return view;
		}

	}

	/**
	 * Looks up the street address of one row's current position. The constructor registers the
	 * task in geoTasks, so the scroll listener can find it before it runs.
	 */
	private static class GeoAddressTask extends TaskExecutor.PriorityTask
	{

		WeakReference<ReceiverSafeReturnFragment> owner;
		SafeReturnData item;

		private GeoAddressTask(int priority, ReceiverSafeReturnFragment fragment, SafeReturnData item)
		{
			super(priority);
			this.owner = new WeakReference<ReceiverSafeReturnFragment>(fragment);
			this.item = item;
			fragment.geoTasks.put(String.valueOf(item.getSeq()), this);
		}

		/**
		 * Acts only on rows whose type is not 1 and that have a position but no address. It stores
		 * the shortened address on the row and the full address in the database by seq, and
		 * returns 1 only when a database row was updated.
		 */
		private int resolveAddress()
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity.isFinishing())
			{
				return 0;
			}

			if (item.getType() != 1 && item.getCurrentLocation() != null
					&& item.getCurrentLocation().getAddress() == null)
			{
				GeoUtils.GeoAddress addr = GeoUtils.getGeoLocationAddress(fragment.activity, item.getCurrentLocation().getLatitude(), item.getCurrentLocation()
						.getLongitude());

				if (addr.address != null)
				{
					logger.debug("get geo location data[" + item.getSeq() + "] addr = " + addr.address);

					item.getCurrentLocation().setAddress(MapHelper.getLocaleSimpleAddress(addr.address));
					int count = EmergencyDatabaseDao.updateReceiverSafeReturnMessageCurrentLocationAddress(fragment.activity, addr.address,
							item.getSeq());
					if (count > 0)
					{
						return 1;
					}
				}
			}

			return 0;
		}

		@Override
		public void run()
		{
			ReceiverSafeReturnFragment fragment = owner.get();
			if (fragment == null || fragment.activity == null || fragment.activity.isFinishing())
			{
				return;
			}

			// Removes its own entry first, so the scroll listener treats the lookup as started.
			// Message 1 follows whatever the result.
			fragment.geoTasks.remove(String.valueOf(item.getSeq()));

			resolveAddress();
			fragment.handler.sendEmptyMessage(1);
		}

	}

}
