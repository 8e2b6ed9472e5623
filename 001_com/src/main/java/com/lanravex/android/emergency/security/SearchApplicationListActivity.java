/*
 * Shows the installed apps in a checkable list so the user can pick some and store them as
 * app-lock entries. updateUi builds the views and starts LoadAppsTask, which fills appList off the
 * main thread and then sorts it into the adapter. Search text filters the adapter from appList,
 * while taps and the select-all switch flip checked flags and drive the selection count shown in
 * the action bar. The save button runs SaveAppsTask, which writes every checked entry through
 * EmergencyDatabaseDao and finishes with RESULT_OK. appList, selectedCount, searchOpened and
 * showAllApps are the state shared by these paths.
 */
package com.lanravex.android.emergency.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.widget.SearchView;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.bumptech.glide.Glide;
import com.melnykov.fab.FloatingActionButton;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.ViewIds;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.Builder;
import lombok.Data;

import org.apache.log4j.Logger;

import app.util.AppUtils;
import app.util.BackgroundExecutor;
import app.util.DialogUtils;

public class SearchApplicationListActivity extends BaseActivity {
	private static final Logger log = Logger.getLogger(SearchApplicationListActivity.class);

	/**
	 * Running number of checked entries in appList: item taps change it by the size of the toggled
	 * group, and select-all recounts it from scratch; back-press and the action bar read it.
	 */
	private int selectedCount;

	private final ExecutorService executor = Executors.newFixedThreadPool(5);
	private ListView listView;
	private TextView emptyView;
	private LoadingDialog progressDialog;

	/**
	 * Toggled from the options menu; while false, the scan keeps only packages that have a launch
	 * intent.
	 */
	private boolean showAllApps;
	/**
	 * Full loaded list, which is never filtered; the adapter holds either all of it or the entries
	 * matching the current search.
	 */
	private final List<ApplicationListVo> appList = new ArrayList<>();

	private AppListAdapter adapter;
	private FloatingActionButton saveButton;

	private AsyncTask loadTask, saveTask;

	private boolean searchOpened;
	private SearchView searchView;

	/**
	 * Keys are package names that the load scan skips, so apps the caller already has are not
	 * offered again.
	 */
	private Map addedPackages;

	@Override
	protected void begin() {

	}

	@Override
	protected void create() {
		setContentView(LayoutRes.activity_security_search_app);
		// Read before loadData runs in updateUi, so the exclusion set is in place for the first
		// scan.
		addedPackages = (HashMap) getIntent().getSerializableExtra("addPackages");
	}

	@Override
	protected void register() {

	}

	@Override
	protected void updateUi() {
		getSupportActionBar().setTitle(StringRes.src_a_sal_apps);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		progressDialog = new LoadingDialog(this);

		listView = (ListView) findViewById(ViewIds.listView);
		emptyView = (TextView) findViewById(ViewIds.emptyText);

		saveButton = (FloatingActionButton) findViewById(ViewIds.saveBtn);
		saveButton.setOnClickListener(this::onSaveClicked);

		adapter = new AppListAdapter(LayoutRes.activity_security_search_app_list_item_row, new ArrayList<>());
		listView.setAdapter(adapter);
		listView.setFastScrollEnabled(false);
		DialogUtils.attachToViewAutoShow(saveButton, listView, handler);

		listView.setOnItemClickListener(this::onItemClicked);

		// load default apps
		loadData();
	}

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	protected void pause() {
	}

	@Override
	protected void resume() {
	}

	@Override
	public void destroy() {
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	@Override
	protected void handleMessage(Message msg) {
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {

	}

	@Override
	public void onBackPressed() {
		// Order matters: an open search is collapsed first, then unsaved selections trigger a
		// confirm dialog, and only with nothing selected does back leave the screen.
		if (searchView != null && !searchView.isIconified()) {
			searchView.setIconified(true);
		} else if (selectedCount > 0) {
			DialogUtils.show(this, new AlertDialog.Builder(this)
					.setMessage(getString(StringRes.src_a_sal_do_not_saved_exit, selectedCount))
					.setPositiveButton(android.R.string.yes, this::onExitConfirmed)
					.setNegativeButton(android.R.string.no, null)
					.create());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(MenuRes.activity_security_search_app, menu);
		setupSearchMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		log.debug("item >> " + item.getItemId());
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == ViewIds.showAllAppsAction) {
			// Toggling reloads the whole list and invalidates the menu so onPrepareOptionsMenu
			// re-syncs the checked state of this item.
			showAllApps = !showAllApps;
			loadData();
			supportInvalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(ViewIds.showAllAppsAction).setChecked(showAllApps);
		return super.onPrepareOptionsMenu(menu);
	}

	private void setupSearchMenu(Menu menu) {
		Switch allCheck = (Switch) menu.findItem(ViewIds.allCheck).getActionView().findViewById(ViewIds.actionBarSwitch);
		allCheck.setOnCheckedChangeListener(this::onSelectAllChanged);

		MenuItem item = menu.findItem(ViewIds.search);
		searchView = (SearchView) item.getActionView();
		searchView.setQueryHint(getString(StringRes.src_a_sal_search));
		searchView.setOnSearchClickListener(this::onSearchOpened);
		searchView.setOnCloseListener(this::onSearchClosed);

		EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
		if (searchEditText != null) {
			searchEditText.setBackgroundColor(getResources().getColor(ColorRes.White));
			searchEditText.setTextColor(getResources().getColor(ColorRes.Black));
			searchEditText.setHintTextColor(getResources().getColor(ColorRes.LightGrey));

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String s) {
					return false;
				}

				@Override
				public boolean onQueryTextChange(String s) {
					log.debug("s = " + s);
					// Each change rebuilds the adapter from appList: a blank query restores every
					// entry, otherwise an entry stays when its label contains the query
					// case-insensitively, e.g. "set" keeps "Settings".
					adapter.clear();

					if (s.trim().isEmpty()) {
						adapter.addAll(appList);
						return false;
					}

					for (ApplicationListVo appListItem : appList) {
						if (appListItem.getLabel().toLowerCase().contains(s.toLowerCase())) {
							adapter.add(appListItem);
						}
					}

					return false;
				}
			});
		}
	}

	private void onSelectAllChanged(CompoundButton buttonView, boolean isChecked) {
		// Walks the adapter's backing list, so while a search is active only the visible, filtered
		// entries change; the count is then recomputed over all of appList.
		for (ApplicationListVo app : adapter.getList()) {
			app.setChecked(isChecked);
		}

		adapter.notifyDataSetChanged();
		updateActionMode(true);
	}

	private void onSearchOpened(View v) {
		// While searching the up button and save button are hidden; updateActionMode leaves them
		// hidden until onSearchClosed clears this flag.
		searchOpened = true;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		saveButton.setVisibility(View.GONE);
	}

	private boolean onSearchClosed() {
		searchOpened = false;
		refreshActionMode();
		log.debug("close >>>>>>>>>>> ");
		return false;
	}

	private void onExitConfirmed(DialogInterface dialog, int which) {
		finish();
	}

	private void onSaveClicked(View view) {
		saveSelectedApps();
	}

	private void onItemClicked(AdapterView<?> adapterView, View view, int i, long l) {
		log.debug("item click position >> " + i);
		ApplicationListVo app = adapter.getItem(i);
		// addition starts at 1 for the tapped entry; when it carries a class name, every other
		// entry of the same package is forced to the same state and adds 1, so a package with
		// three launcher entries moves selectedCount by 3.
		app.setChecked(!app.isChecked());
		int addition = 1;
		// entries of the same package (several launcher activities) follow the clicked one
		if (!TextUtils.isEmpty(app.getClassName())) {
			for (ApplicationListVo item : appList) {
				if (!item.equals(app) && item.getPackageName().equalsIgnoreCase(app.getPackageName())) {
					addition++;
					item.setChecked(app.isChecked());
				}
			}
		}
		if (app.isChecked()) {
			selectedCount = selectedCount + addition;
		} else {
			selectedCount = selectedCount - addition;
		}
		adapter.notifyDataSetChanged();
		refreshActionMode();
	}

	private void refreshActionMode() {
		updateActionMode(false);
	}

	/**
	 * With isRefresh true the count is rebuilt by scanning appList; with false the running
	 * selectedCount is trusted as is.
	 */
	private void updateActionMode(boolean isRefresh) {
		if (isRefresh) {
			int selectedCount = 0;
			for (ApplicationListVo app : appList) {
				if (app.isChecked()) {
					selectedCount++;
				}
			}
			this.selectedCount = selectedCount;
		}

		// Any selection switches the action bar to a count title and the action-mode colour; the
		// save button only shows when no search is open.
		if (selectedCount > 0) {
			getSupportActionBar().setTitle(getString(StringRes.src_f_al_selected, this.selectedCount));
			ColorDrawable colorDrawable = new ColorDrawable(getColor(ColorRes.action_mode_background_color));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
			if (!searchOpened) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				saveButton.setVisibility(View.VISIBLE);
			}
		} else {
			getSupportActionBar().setTitle(StringRes.src_a_sal_apps);
			ColorDrawable colorDrawable = new ColorDrawable(getColor(DrawableRes.actionbar_background));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			saveButton.setVisibility(View.GONE);
		}
	}

	private void saveSelectedApps() {
		saveTask = new SaveAppsTask(this);
		BackgroundExecutor.execute(saveTask);
	}

	private void updateEmptyState() {
		// Decides on appList, not on the adapter, so an empty search result keeps the list view
		// shown.
		if (appList.isEmpty()) {
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	private void loadData() {
		loadTask = new LoadAppsTask(this);
		BackgroundExecutor.execute(loadTask);
	}

	/**
	 * all installed app list
	 */
	private static class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
		private final WeakReference<SearchApplicationListActivity> activityRef;

		private LoadAppsTask(SearchApplicationListActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.progressDialog.show();
				activity.adapter.clear();
				activity.appList.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				// Priority packages are added first, even without a launch intent, as long as they
				// are installed and not already excluded.
				for (String pkg : IMPORTANT_HIGH_PACKAGES) {

					if (activity.addedPackages == null || !activity.addedPackages.containsKey(pkg)) {
						PackageInfo packageInfo = AppUtils.getPackageInfo(activity, pkg);
						if (packageInfo != null) {
							ApplicationListVo item = ApplicationListVo.builder()
									.packageName(pkg)
									.label(AppUtils.geAppLabel(activity, pkg))
									.versionCode(packageInfo.versionCode)
									.build();
							activity.appList.add(item);

							log.debug("imprtant high packages >> app label >> " + item.getLabel()
									+ " :" + item.getPackageName());
						}
					}
				}

				// LAUNCH intent 를 가진 main activity map 에 저장 & 1개 이상 중복인 경우 2depth 처리
				Map<String, List<ResolveInfo>> mainLaucherMap = AppUtils.getMainLaucherMap(activity);

				// Each installed application is kept only if package info can be read, it is not
				// in addedPackages, not a priority package already added above, and, unless
				// showAllApps is on, it has a launch intent.
				List<ApplicationInfo> packages = activity.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
				log.info("## Starting....apps scan >>  " + packages.size());
				for (int i = 0, w = packages.size(); i < w; i++) {
					ApplicationInfo packageInfo = packages.get(i);
					if (packageInfo == null) continue;

					String packageName = packageInfo.packageName;

					PackageInfo packageInfoM = AppUtils.getPackageInfo(activity, packageName);
					if (packageInfoM == null) continue;

					if (activity.addedPackages != null && activity.addedPackages.containsKey(packageName))
						continue;

					if (IMPORTANT_HIGH_PACKAGES.contains(packageName)) continue;

					// all apps or laucher exist 인 경우만 표시
					if (!activity.showAllApps && activity.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName) == null) continue;

					ApplicationListVo appListItem = ApplicationListVo.builder()
							.packageName(packageName)
							.versionCode(packageInfoM.versionCode)
							.build();

					log.debug("app label >> " + appListItem.getLabel()
							+ " :" + appListItem.getPackageName());

					// A package with more than one main launcher activity yields one entry per
					// activity instead of one per package.
					if (mainLaucherMap.containsKey(packageName)) {
						List<ResolveInfo> list = mainLaucherMap.get(appListItem.getPackageName());

						if (list.size() > 1) {
							for (ResolveInfo ri : list) {
								String activityLabel = ri.loadLabel(activity.getPackageManager()).toString();
								log.debug("\t\tact >> label >> " + activityLabel
										+ " :" + ri.activityInfo.name);
								// The shared base item is updated with the activity name and then
								// copied by toBuilder, so each copy keeps its own class name and
								// that activity's label; for two launcher activities two entries
								// are added and the base item itself is not, because of the
								// continue.
								appListItem.setClassName(ri.activityInfo.name);
								ApplicationListVo activityItem = appListItem.toBuilder()
										.label(activityLabel)
										.build();
								activity.appList.add(activityItem);
							}
							continue;
						}
					}

					// Single-entry packages get the application label and no class name, so
					// tapping them does not touch other entries.
					appListItem.setLabel(AppUtils.geAppLabel(activity, packageInfo));

					activity.appList.add(appListItem);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				Collections.sort(activity.appList, new LabelComparator(activity));
				activity.adapter.addAll(activity.appList);
				activity.updateEmptyState();
				activity.progressDialog.hide();
			}
		}
	}

	/**
	 * Packages pinned to the top of the list by LabelComparator and handled separately from the
	 * general scan.
	 */
	public static List<String> IMPORTANT_HIGH_PACKAGES =
			Collections.singletonList("com.android.settings");

	/**
	 * Priority packages sort before all others; the rest sort by locale-aware collation of the
	 * label, falling back to the package name when the label is null.
	 */
	public static class LabelComparator implements Comparator<ApplicationListVo> {
		/**
		 * The collator.
		 */
		private final Collator collator = Collator.getInstance();
		private final Context context;

		@Override
		public int compare(ApplicationListVo o1, ApplicationListVo o2) {
			if (IMPORTANT_HIGH_PACKAGES.contains(o1.getPackageName()) || IMPORTANT_HIGH_PACKAGES.contains(o2.getPackageName())) {
				// Arguments are reversed so the priority entry comes first: o1 priority and o2 not
				// gives compare(false, true) = -1; two priority entries compare equal.
				return Boolean.compare(IMPORTANT_HIGH_PACKAGES.contains(o2.getPackageName()), IMPORTANT_HIGH_PACKAGES.contains(o1.getPackageName()));
			} else {
				String o1Label = o1.getLabel();
				if (o1Label == null) {
					o1Label = o1.packageName;
				}

				String o2Label = o2.getLabel();
				if (o2Label == null) {
					o2Label = o2.packageName;
				}
				return this.collator.compare(o1Label, o2Label);
			}
		}

		public LabelComparator(Context context) {
			this.context = context;
		}
	}

	/**
	 * app 정보 담기위한 객체
	 */
	@Builder(toBuilder = true)
	@Data
	private static class ApplicationListVo implements DefaultAppGlideModule.ApplicationLoadIconVo {
		private String packageName;
		private String className;
		private String label;
		private Drawable icon;
		private int versionCode;
		private String versionName;
		private boolean checked;
	}

	/**
	 * app lock 정보 등록
	 */
	private static class SaveAppsTask extends AsyncTask<Void, Integer, Integer> {
		private final WeakReference<SearchApplicationListActivity> activityRef;

		private SaveAppsTask(SearchApplicationListActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected void onPreExecute() {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.progressDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... args) {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				int cnt = 0;
				// Only checked entries of the full appList are written, including ones hidden by
				// the current search; cnt counts inserts whose returned id is positive.
				for (ApplicationListVo app : activity.appList) {
					if (app.isChecked()) {
						long r = EmergencyDatabaseDao.insertAppLock(
								activity,
								app.getPackageName(),
								app.getClassName(),
								app.getLabel());
						log.debug("insert >> " + app.getLabel() + " >> " + r);

						if (r > 0) cnt++;
					}
				}
				return cnt;
			}
			// Null is returned when the activity is gone or finishing, and onPostExecute then
			// skips the result.
			return null;
		}

		@Override
		protected void onPostExecute(Integer cnt) {
			SearchApplicationListActivity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				activity.progressDialog.hide();
				log.debug("app lock insert count >> " + cnt);
				// Reports RESULT_OK with an empty intent whatever cnt is, then closes the screen.
				activity.setResult(Activity.RESULT_OK, new Intent());
				activity.finish();
			}
		}
	}

	/**
	 * Row view inflated from the given layout into itself, keeping direct references to the icon,
	 * label and switch so getView need not look them up again.
	 */
	private class AppListItemView extends LinearLayout {
		private final ImageView iconView;
		private final TextView labelView;
		private final Switch enabledSwitch;

		public AppListItemView(int rowId) {
			super(context);

			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View convertView = layoutInflater.inflate(rowId, this, true);

			this.iconView = (ImageView) convertView.findViewById(ViewIds.icon);
			this.labelView = (TextView) convertView.findViewById(ViewIds.label);
			this.enabledSwitch = (Switch) convertView.findViewById(ViewIds.enabled);
		}
	}

	private class AppListAdapter extends ArrayAdapter<ApplicationListVo> {
		private final int layoutRes;
		private final List<ApplicationListVo> items;

		public AppListAdapter(int rowId, List<ApplicationListVo> items) {
			super(context, rowId, items);
			this.layoutRes = rowId;
			this.items = items;
		}

		@Override
		public void clear() {
			super.clear();
		}

		public List<ApplicationListVo> getList() {
			return items;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and a new one is inflated only when there is none.
			AppListItemView itemView = (AppListItemView) convertView;
			if (itemView == null) {
				itemView = new AppListItemView(layoutRes);
			}

			// Get the data item for this position
			ApplicationListVo item = getItem(position);

			itemView.labelView.setText(item.getLabel());
			// The switch mirrors the entry's checked flag; taps are handled by the list's item
			// click listener.
			itemView.enabledSwitch.setChecked(item.isChecked());

			// The entry itself is handed to Glide as the model, with the system default app icon
			// shown until the icon loads.
			Glide.with((Context) context)
					.load(item)
					.placeholder(android.R.mipmap.sym_def_app_icon)
					.into(itemView.iconView);

			return itemView;
		}
	}
}
