/*
 * Lists the devices registered to a user, received as a serialized array in the launching Intent,
 * and lets the user mark rows and delete the marked devices on the server. updateUi builds the
 * list and its adapter, then parseUserDeviceList fills it from the Intent extras and numbers the
 * rows from 1. Tapping a row flips that device's selected flag and adjusts selectedCount, which
 * onPrepareOptionsMenu uses to show the delete item and the action bar subtitle. Confirming a
 * delete posts the comma-joined device ids with the link credentials from the Intent, and a
 * "success" reply removes those devices from the adapter's list.
 */
package com.lanravex.android.emergency.activity.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.google.gson.JsonObject;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.widget.LoadingDialog;
import app.http.HttpRequest;
import app.http.HttpRequestOptions.HttpMethod;
import app.http.HttpRequestOptions.HttpResponseListener;
import app.http.HttpRequestOptions.ResponseType;
import app.util.DateUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDeviceManageActivity extends BaseActivity {
	/**
	 * Serializable so an array of these can travel as an Intent extra; seq and selected are set by
	 * this activity for row numbering and marking, while the other fields describe one registered
	 * device.
	 */
	public static class UserDeviceVo implements Serializable {
		private String deviceId;
		private String userId;
		private int type; // 1 : android, otherwise ios
		private String orgId;
		private String os;
		private String lineNumber;
		private String model;
		/**
		 * Epoch milliseconds, since the adapter wraps it in a Date for display.
		 */
		private long regDate;
		private boolean online;

		private int seq;
		private boolean selected;

		public String getDeviceId() {
			return this.deviceId;
		}

		public String getLineNumber() {
			return this.lineNumber;
		}

		public String getModel() {
			return this.model;
		}

		public String getOrgId() {
			return this.orgId;
		}

		public String getOs() {
			return this.os;
		}

		public long getRegDate() {
			return this.regDate;
		}

		public int getSeq() {
			return this.seq;
		}

		public int getType() {
			return this.type;
		}

		public String getUserId() {
			return this.userId;
		}

		public boolean isOnline() {
			return this.online;
		}

		public boolean isSelected() {
			return this.selected;
		}

		public void setDeviceId(String deviceId) {
			this.deviceId = deviceId;
		}

		public void setLineNumber(String lineNumber) {
			this.lineNumber = lineNumber;
		}

		public void setModel(String model) {
			this.model = model;
		}

		public void setOnline(boolean online) {
			this.online = online;
		}

		public void setOrgId(String orgId) {
			this.orgId = orgId;
		}

		public void setOs(String os) {
			this.os = os;
		}

		public void setRegDate(long regDate) {
			this.regDate = regDate;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public void setSeq(int seq) {
			this.seq = seq;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	/**
	 * Keeps its own reference to the backing list so the delete path can remove devices from it
	 * directly; ArrayAdapter works on that same list object, so removals show up after
	 * notifyDataSetChanged.
	 */
	private class DeviceListAdapter extends ArrayAdapter {
		private final int layoutResId;
		private final List list;

		public DeviceListAdapter(int layoutResId, List<UserDeviceVo> list) {
			super(UserDeviceManageActivity.this.context, layoutResId, list);
			this.layoutResId = layoutResId;
			this.list = list;
		}

		@Override
		public void clear() {
			super.clear();
		}

		public List<UserDeviceVo> getList() {
			return this.list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds because every row this adapter creates is a DeviceRowView, so a
			// recycled convertView is always one.
			DeviceRowView view = (DeviceRowView) convertView;

			if (view == null) {
				view = new DeviceRowView(this.layoutResId);
			}

			UserDeviceVo vo = (UserDeviceVo) getItem(position);

			// Type 1 gets the Android icon and any other value gets the iOS one.
			if (vo.getType() == 1) {
				view.deviceTypeImage.setImageResource(DrawableRes.device_type_android);
			} else {
				view.deviceTypeImage.setImageResource(DrawableRes.device_type_ios);
			}

			view.seqText.setText(String.valueOf(vo.getSeq()));
			view.modelText.setText(vo.getModel());
			view.lineNumberText.setText(vo.getLineNumber());
			view.osText.setText(vo.getOs());
			view.regDateText.setText(DateUtils.getDateTime(2, new Date(vo.getRegDate())));

			// A selected row gets a fixed highlight colour and bold model text; the else branch
			// must reset both, because a recycled row may still carry the selected look.
			if (vo.isSelected()) {
				view.setBackgroundColor(Color.parseColor("#c1c1c1"));
				view.modelText.setTypeface(null, Typeface.BOLD);
			} else {
				DeviceUtils.setBackground(view, null);
				view.modelText.setTypeface(null, Typeface.NORMAL);
			}

			return view;
		}
	}

	/**
	 * Inflates the row layout into itself with attachToRoot true, so the returned view is this
	 * LinearLayout; the fields cache the children so getView does not search for them on every
	 * bind.
	 */
	private class DeviceRowView extends LinearLayout {
		private final LinearLayout topLayout;
		private final ImageView deviceTypeImage;
		private final TextView seqText;
		private final TextView modelText;
		private final TextView lineNumberText;
		private final TextView osText;
		private final TextView regDateText;

		public DeviceRowView(int layoutResId) {
			super(UserDeviceManageActivity.this.context);

			LayoutInflater inflater = (LayoutInflater) UserDeviceManageActivity.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(layoutResId, this, true);

			this.topLayout = (LinearLayout) rowView.findViewById(ViewIds.topLayout);
			this.deviceTypeImage = (ImageView) rowView.findViewById(ViewIds.deviceTypeImage);
			this.seqText = (TextView) rowView.findViewById(ViewIds.seqText);
			this.modelText = (TextView) rowView.findViewById(ViewIds.modelText);
			this.lineNumberText = (TextView) rowView.findViewById(ViewIds.lineNumberText);
			this.osText = (TextView) rowView.findViewById(ViewIds.osText);
			this.regDateText = (TextView) rowView.findViewById(ViewIds.regDateText);
		}
	}

	private TextView emptyText, countText;
	private ListView listView;
	private DeviceListAdapter itemAdapter;
	private LoadingDialog progressView;
	/**
	 * Number of devices currently marked: row taps raise and lower it, and each device removed
	 * after a successful delete lowers it again. It decides whether the delete item is visible.
	 */
	private int selectedCount;
	/**
	 * linkType, linkAuthToken, id and password are copied from the Intent in parseUserDeviceList
	 * and sent back unchanged with the delete request.
	 */
	private String linkType;
	private String linkAuthToken;
	private String id;
	private String password;

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void begin() {

	}

	@Override
	protected void create() {
		setContentView(LayoutRes.activity_user_device_manage);
	}

	@Override
	public void destroy() {

	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {

	}

	@Override
	protected void handleMessage(Message msg) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(MenuRes.activity_user_device_manage, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		else if (item.getItemId() == ViewIds.deleteAction) {
			// With nothing marked, the delete action does nothing; the count is inserted into the
			// confirmation text.
			if (this.selectedCount > 0) {
				AlertDialog dialog = new AlertDialog.Builder(UserDeviceManageActivity.this)
						.setMessage(String.format(getString(StringRes.src_a_udm_confirm_delete), this.selectedCount))
						.setPositiveButton(StringRes.src_a_udm_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Collects the marked devices by scanning the whole adapter list
								// when the user confirms.
								List<UserDeviceVo> selectedDevices = new ArrayList<UserDeviceManageActivity.UserDeviceVo>();

								for (UserDeviceVo vo : UserDeviceManageActivity.this.itemAdapter.getList()) {
									if (vo.isSelected()) {
										selectedDevices.add(vo);
									}
								}

								// only delete when the tracked count matches the actual selection
								if (UserDeviceManageActivity.this.selectedCount == selectedDevices.size()) {
									requestUserDeviceDelete(selectedDevices);
								}
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create();

				DialogUtils.show(this, dialog);
			}
		}

		// Every item, including the two handled above, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem deleteItem = menu.findItem(ViewIds.deleteAction);

		// Example: with 2 of 5 devices marked, the subtitle reads "2 / 5"; with none marked, the
		// delete item is hidden and the subtitle cleared.
		if (this.selectedCount > 0) {
			deleteItem.setVisible(true);

			this.getSupportActionBar().setSubtitle(this.selectedCount + " / " + this.itemAdapter.getCount());
		}
		else {
			deleteItem.setVisible(false);

			this.getSupportActionBar().setSubtitle(null);
		}

		return super.onPrepareOptionsMenu(menu);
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
		this.getSupportActionBar().setTitle(StringRes.src_a_udm_user_device_management);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.progressView = new LoadingDialog(this);

		this.emptyText = (TextView) findViewById(ViewIds.emptyText);
		this.listView = (ListView) findViewById(ViewIds.listView);
		this.countText = (TextView) findViewById(ViewIds.countText);

		// The adapter must exist before parseUserDeviceList runs, because that method adds the
		// devices into it.
		this.itemAdapter = new DeviceListAdapter(LayoutRes.activity_user_device_manage_list_row, new ArrayList<UserDeviceVo>());
		this.listView.setAdapter(this.itemAdapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserDeviceVo item = (UserDeviceVo) UserDeviceManageActivity.this.itemAdapter.getItem(position);

				// The flag and the counter change together, going up when the device becomes
				// selected and down when it is unselected, so selectedCount stays equal to the
				// number of marked rows.
				item.setSelected(!item.isSelected());

				if (item.isSelected()) {
					UserDeviceManageActivity.this.selectedCount++;
				}
				else {
					UserDeviceManageActivity.this.selectedCount--;
				}

				// Redraws the rows for the new highlight, then has onPrepareOptionsMenu run again
				// so the delete item and subtitle follow the new count.
				UserDeviceManageActivity.this.itemAdapter.notifyDataSetChanged();
				UserDeviceManageActivity.this.supportInvalidateOptionsMenu();
			}
		});

		// 정보 기입
		parseUserDeviceList();
	}

	private void parseUserDeviceList() {
		// A missing extra gives 0, which is what countText then shows.
		int maxDeviceCount = getIntent().getIntExtra("maxDeviceCount", 0);

		this.countText.setText(String.valueOf(maxDeviceCount));
		this.linkType = getIntent().getStringExtra("linkType");
		this.linkAuthToken = getIntent().getStringExtra("linkAuthToken");
		this.id = getIntent().getStringExtra("id");
		this.password = getIntent().getStringExtra("password");

		UserDeviceVo[] devices = (UserDeviceVo[]) getIntent().getSerializableExtra("devices");

		log.debug("devices >> " + devices.length);

		// seq is pre-incremented, so the devices are numbered 1, 2, 3 and so on in array order.
		int seq = 0;

		for (UserDeviceVo vo : devices) {
			vo.setSeq(++seq);
			this.itemAdapter.add(vo);
		}
	}

	private void requestUserDeviceDelete(final List<UserDeviceVo> selectedDevices) {
		this.progressView.show();

		// Joins the ids with commas and no trailing comma: ids a and b give "a,b", because the
		// separator is added only once ids is non-empty.
		String ids = "";

		for (UserDeviceVo vo : selectedDevices) {
			if ( ! ids.isEmpty()) {
				ids += ",";
			}

			ids += vo.getDeviceId();
		}

		new HttpRequest()
		.setUrl(app.getConfig().getHttpUrl(this, "/device/user/device/delete.do"))
		.setMethod(HttpMethod.POST)
		.setResponseBody(ResponseType.GSON)
		.setUseUiThread(true)
		.addParameter("linkType", this.linkType)
		.addParameter("linkAuthToken", this.linkAuthToken)
		.addParameter("id", this.id)
		.addParameter("password", this.password)
		.addParameter("ids", ids)
		.setListener(new HttpResponseListener() {
			@Override
			public void onFailure(HttpRequest request) {
				progressView.hide();

				DialogUtils.showDialog(context, getString(StringRes.src_a_udm_failed_delete));
			}

			@Override
			public void onSuccess(final HttpRequest request, Object response) {
				progressView.hide();

				try {
					JsonObject resBody = (JsonObject) response;
					String result = resBody.get("result").getAsString();

					// Devices are removed only on "success"; "failure" shows the error dialog, and
					// any other result value shows nothing.
					if (result.equals("success")) {
						int deletedCount = 0;

						// remove(vo) compares with equals, which UserDeviceVo does not override,
						// so it matches the very objects taken from this list; each removal lowers
						// both deletedCount and selectedCount.
						for (UserDeviceVo vo : selectedDevices) {
							if (itemAdapter.getList().remove(vo)) {
								deletedCount++;

								selectedCount--;
							}
						}

						itemAdapter.notifyDataSetChanged();

						// Shows the empty-state text once the last device has been removed.
						if (itemAdapter.isEmpty()) {
							emptyText.setVisibility(View.VISIBLE);
						}

						supportInvalidateOptionsMenu();

						DialogUtils.showDialog(context, String.format(getString(StringRes.src_a_udm_deleted), deletedCount));
					}
					else if (result.equals("failure")) {
						DialogUtils.showDialog(context, getString(StringRes.src_a_udm_failed_delete));
					}
				}
				catch (Exception e) {
					// A body that is not a JSON object or has no "result" field throws, and is
					// reported through onFailure with the same message as a network failure.
					log.error("", e);

					onFailure(request);
				}
			}
		})
		.execute(this);
	}
}
