/*
 * Shows the saved app-lock entries from the app_lock table in a list and lets the user turn
 * locking and fake force stop on or off, or delete entries, either one package at a time or across
 * many rows in a multi-select mode. LoadAppLocksTask reads the rows on a background thread and
 * fills the adapter's list and packageGroups, which ties together rows of one package that carry a
 * class name. collectPackageItems uses that map so a tap on one row acts on its whole group. In
 * selection mode, selectedCount and fakeCount track checked rows, and updateActionBar derives the
 * bottom navigation and the FAKE bit of lockFlags from them. Bottom navigation taps start
 * UpdateAppLocksTask, which writes through EmergencyDatabaseDao, patches the in-memory list, and
 * on a change leaves selection mode and sends a local reload broadcast; onCreateView must set
 * activity and run initViews before either task can work.
 */
package com.lanravex.android.emergency.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.melnykov.fab.FloatingActionButton;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.BackgroundExecutor;
import app.util.BitUtils;
import app.util.DialogUtils;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;

import app.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.log4j.Logger;

/**
 * A simple {@link Fragment} subclass.
 */
public class AppLockFragment extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * Records the loaded row count and any exception swallowed by the load task.
     */
    private static final Logger logger = Logger.getLogger(AppLockFragment.class);

    @Data
    private static class AppListItem implements DefaultAppGlideModule.ApplicationLoadIconVo {
        private String packageName;
        private String className;
        private String label;
        /**
         * Loaded from the fake_force_stop_enabled column, where only the value 1 counts as true.
         */
        private boolean fakeForceStopEnabled;
        private boolean enabled;
        /**
         * Pure UI selection state that is never read from or written to the database; it is
         * cleared whenever selection mode is left.
         */
        private boolean checked;

        @Override
        public String toString() {
            // Replaces the toString that @Data would generate, printing the same six fields.
            return "AppLockFragment.AppListVo(packageName=" + getPackageName() + ", className=" + getClassName()
                    + ", label=" + getLabel() + ", fakeForceStopEnabled=" + isFakeForceStopEnabled() + ", enabled="
                    + isEnabled() + ", checked=" + isChecked() + ")";
        }
    }

    /**
     * Row view that inflates the given layout into itself. It uses the fragment's activity as its
     * Context, so rows can only be built after onCreateView has set that field.
     */
    private class AppListItemView extends LinearLayout {
        private final LinearLayout topLayout;
        private final ImageView icon;
        private final CheckBox checkBox;
        private final TextView labelView;
        private final ImageButton fakeButton;
        private final Switch enabledSwitch;

        public AppListItemView(final int layoutRes) {
            super(activity);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // With attachToRoot true the layout becomes a child of this LinearLayout, so the
            // lookups below search the inflated children.
            View view = inflater.inflate(layoutRes, this, true);

            this.topLayout = view.findViewById(ViewIds.topLayout);
            this.icon = view.findViewById(ViewIds.icon);
            this.checkBox = view.findViewById(ViewIds.check);
            this.labelView = view.findViewById(ViewIds.label);
            this.fakeButton = view.findViewById(ViewIds.fake);
            this.enabledSwitch = view.findViewById(ViewIds.enabled);
        }
    }

    /**
     * ArrayAdapter keeps a reference to the list it is given rather than a copy, so the tasks can
     * change adapter data through getList() but must call notifyDataSetChanged afterwards.
     */
    private class AppListAdapter extends ArrayAdapter<AppListItem> {
        private final int layoutRes;
        private final List<AppListItem> list;

        public AppListAdapter(final int layoutRes, List<AppListItem> list) {
            super(activity, layoutRes, list);

            this.layoutRes = layoutRes;

            this.list = list;
        }

        /**
         * Flips the fake force stop flag using the tapped row's current state. For example, a row
         * with the flag off gives fakeForceStop = true, and on a positive result every row in its
         * package group is set to true, so the group stays consistent.
         */
        private void toggleFakeForceStop(final AppListItem item, final View view) {
            List<AppListItem> selectedItems = collectPackageItems(item);
            boolean fakeForceStop = !item.isFakeForceStopEnabled();

            // Uses one write per package, because every group member shares this package name. The
            // null and true arguments follow the same selector pattern UpdateAppLocksTask uses for
            // a fake-only change.
            long rowSeq = EmergencyDatabaseDao.updateAppLock(activity, item.getPackageName(), null, true, fakeForceStop);

            for (AppListItem selectedItem : selectedItems) {
                if (rowSeq > 0) {
                    selectedItem.setFakeForceStopEnabled(fakeForceStop);
                }
            }

            // Redraws the rows so the fake button's alpha reflects the new flag.
            notifyDataSetChanged();
        }

        @Override
        public void clear() { super.clear(); }

        /**
         * Returns the same list that backs the adapter, which both tasks mutate directly.
         */
        public List<AppListItem> getList() { return list; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Every row this adapter returns is an AppListItemView, so a recycled convertView can
            // be cast and reused.
            AppListItemView view = (AppListItemView) convertView;

            if (view == null) {
                view = new AppListItemView(layoutRes);

            }

            final AppListItem item = getItem(position);

            // In selection mode the fake button is disabled so a tap reaches the row and toggles
            // the check. Both branches rebind the listener because a recycled view may still carry
            // a listener for another item.
            if (selectionMode) {
                view.checkBox.setVisibility(View.VISIBLE);
                view.fakeButton.setClickable(false);
                view.fakeButton.setOnClickListener(null);
            } else {
                view.checkBox.setVisibility(View.GONE);
                view.fakeButton.setClickable(true);
                // The lambda captures this position's item, so a tap acts on the row currently
                // shown.
                view.fakeButton.setOnClickListener((v) -> toggleFakeForceStop(item, v));
            }

            // Highlights checked rows through the layout's selected state.
            view.topLayout.setSelected(item.isChecked());

            view.checkBox.setChecked(item.isChecked());
            view.labelView.setText(item.getLabel());
            view.enabledSwitch.setChecked(item.isEnabled());

            // The alpha is reset on every bind because recycled views keep the last value; 0.3
            // shows the flag off and 1.0 shows it on.
            view.fakeButton.setAlpha(0.3f);

            if (item.isFakeForceStopEnabled()) {
                view.fakeButton.setAlpha(1.0f);
            }

            // Shows the system default app icon until Glide finishes loading the icon for this
            // item.
            Glide.with(activity)
                    .load(item)
                    .placeholder(android.R.mipmap.sym_def_app_icon)
                    .into(view.icon);

            return view;
        }

    }

    /**
     * Holds the fragment only weakly so a pending load does not keep it alive. onPreExecute clears
     * old data on the UI thread, the background step reads rows into the loaded buffer, and
     * onPostExecute appends that buffer to the adapter list.
     */
    private static class LoadAppLocksTask extends AsyncTask<Void, Void, Void> {
        /**
         * Once the fragment is collected, get() returns null; every callback checks for null
         * before touching the fragment.
         */
        private final WeakReference activityRef;
        private final List<AppListItem> loaded = new ArrayList<>();

        private LoadAppLocksTask(AppLockFragment activity) {
            this.activityRef = new WeakReference(activity);
        }

        protected Void loadAppLocks(Void... params) {
            AppLockFragment activity = (AppLockFragment) activityRef.get();
            SQLiteDatabase db = null;
            Cursor c = null;

            // If the fragment is gone or its host is finishing, nothing is read and the buffer
            // stays empty.
            if (activity != null && !activity.activity.isFinishing()) {
                db = (new SmartCityDatabaseHelper(activity.activity)).getWritableDatabase();

                try {
                    // Reads every row, with no selection, ordered by label using the locale-aware
                    // collation so the list is sorted the way the user's language expects.
                    c = db.query("app_lock",
                            new String[]{"package_name", "class_name", "label", "fake_force_stop_enabled", "enabled"},
                            null,
                            new String[]{},
                            null,
                            null,
                            "label collate localized asc");

                    logger.info("load data ... ... ... ... [" + c.getCount() + "/" + c.getCount() + "] >> sort >> label collate localized asc");

                    while (c.moveToNext()) {
                        AppListItem item = new AppListItem();

                        item.setPackageName(c.getString(c.getColumnIndex("package_name")));
                        item.setClassName(c.getString(c.getColumnIndex("class_name")));
                        item.setLabel(c.getString(c.getColumnIndex("label")));
                        // Integer flags map to booleans: 1 becomes true and any other value,
                        // including 0, becomes false.
                        item.setFakeForceStopEnabled(c.getInt(c.getColumnIndex("fake_force_stop_enabled")) == 1);
                        item.setEnabled(c.getInt(c.getColumnIndex("enabled")) == 1);

                        loaded.add(item);
                    }

                    // keeping package group
                    Iterator<AppListItem> iterator = loaded.iterator();

                    // Only rows with a non-empty class name join a group. For example, two rows
                    // for package p with classes A and B give packageGroups p -> [A, B], and a
                    // click on either row toggles both; rows without a class name stay on their
                    // own.
                    while (iterator.hasNext()) {
                        AppListItem	item = iterator.next();

                        if (!TextUtils.isEmpty(item.getClassName())) {
                            List<AppListItem> values = null;

                            // The first row seen for a package creates that package's list, and
                            // later rows append to it.
                            if (!activity.packageGroups.containsKey(item.getPackageName())) {
                                values = new ArrayList();

                                activity.packageGroups.put(item.getPackageName(), values);
                            } else {
                                values = (List<AppListItem>) activity.packageGroups.get(item.getPackageName());
                            }

                            values.add(item);
                        }
                    }
                } catch (Exception e) {
                    // Any failure is only logged. Rows already read stay in the loaded buffer and
                    // are still shown by onLoadFinished.
                    logger.error("", e);
                } finally {
                    // The cursor and the database are closed in finally, whether the block ends
                    // normally or by an exception.
                    SmartCityDatabaseHelper.close(c);
                    SmartCityDatabaseHelper.close(db);
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread. Because onPreExecute emptied the list, appending the buffer
         * replaces the old contents; the empty view and the progress dialog are then updated.
         */
        protected void onLoadFinished(Void ret) {
            AppLockFragment activity = (AppLockFragment) activityRef.get();

            if (activity != null && !activity.activity.isFinishing()) {
                activity.adapter.getList().addAll(loaded);
                activity.adapter.notifyDataSetChanged();

                activity.updateEmptyView();

                activity.progress.hide();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadAppLocks(params);
        }

        @Override
        protected void onPostExecute(Void ret) {
            onLoadFinished(ret);
        }

        /**
         * Runs on the UI thread before the background read. It clears groups and rows so a reload
         * does not duplicate entries.
         */
        @Override
        protected void onPreExecute() {
            AppLockFragment activity = (AppLockFragment) activityRef.get();

            if (activity != null) {
                if (activity.activity != null && !activity.activity.isFinishing()) {
                    activity.progress.show();

                    activity.packageGroups.clear();
                    activity.adapter.clear();
                }
            }
        }
    }

    /**
     * action is LOCK_ACTION, FAKE_ACTION or DELETE_ACTION. enable is the target value for lock and
     * fake updates; onDeleteConfirmed passes true and the delete path does not read it.
     */
    private static class UpdateAppLocksTask extends AsyncTask<Void, Void, Boolean> {
        private final WeakReference activityRef;
        private final int action;
        private final boolean enable;

        private UpdateAppLocksTask(AppLockFragment activity, final int action, final boolean enable) {
            this.activityRef = new WeakReference(activity);
            this.action = action;
            this.enable = enable;
        }

        protected Boolean updateAppLocks(Void... params) {
            AppLockFragment activity = (AppLockFragment) activityRef.get();
            // changed becomes true only when a delete succeeds, so lock and fake updates return
            // false.
            boolean changed = false;

            if (activity != null && !activity.activity.isFinishing()) {
                Boolean enabled = null;
                Boolean fakeForceStopEnabled = null;

                // For LOCK_ACTION only the enabled selector is non-null, and for FAKE_ACTION only
                // the fake selector; for DELETE_ACTION both stay null.
                if (action == AppLockFragment.LOCK_ACTION) {
                    enabled = true;
                }

                if (action == AppLockFragment.FAKE_ACTION) {
                    fakeForceStopEnabled = true;
                }

                boolean delete = (action == AppLockFragment.DELETE_ACTION);
                // Collects the package names of deleted grouped rows, so a second pass can remove
                // the rest of each group.
                List<String> remove = new ArrayList();
                Iterator<AppListItem> iterator = activity.adapter.getList().iterator();

                while (iterator.hasNext()) {
                    AppListItem item = iterator.next();

                    if (item.isChecked()) {
                        if (delete) {
                            if (EmergencyDatabaseDao.deleteAppLock(activity.activity, item.getPackageName()) > 0) {
                                // Removing through the iterator avoids a
                                // ConcurrentModificationException while the list is being walked.
                                iterator.remove();

                                // Keeps the selection counter in step with the rows that leave the
                                // list.
                                activity.selectedCount -= 1;

                                if (!changed) { changed = true; }

                                if (!TextUtils.isEmpty(item.getClassName())) {
                                    remove.add(item.getPackageName());

                                    // The deleted item is also taken out of its group, so the
                                    // second pass will not find it again.
                                    if (activity.packageGroups.containsKey(item.getPackageName())) {
                                        ((List<AppListItem>) activity.packageGroups.get(item.getPackageName())).remove(item);
                                    }
                                }
                            }
                        } else {
                            long seq = EmergencyDatabaseDao.updateAppLock(activity.activity, item.getPackageName(), enabled, fakeForceStopEnabled, enable);

                            // The in-memory flags change only after a positive result, so the list
                            // shows what was written.
                            if (seq > 0) {
                                if (enabled != null) { item.setEnabled(enable); }

                                if (fakeForceStopEnabled != null) { item.setFakeForceStopEnabled(enable); }
                            }
                        }
                    }
                }

                // deleteAppLock is given only a package name, so the remaining members of each
                // affected group are removed from the list too. Each successful list removal
                // lowers selectedCount.
                Iterator<String> iterator2 = remove.iterator();

                while (iterator2.hasNext()) {
                    String key = iterator2.next();

                    if (activity.packageGroups.containsKey(key)) {
                        Iterator<AppListItem> iterator3 = ((List<AppListItem>) activity.packageGroups.get(key)).iterator();

                        while (iterator3.hasNext()) {
                            AppListItem item = iterator3.next();

                            if (activity.adapter.getList().remove(item)) {
                                activity.selectedCount -= 1;
                            }
                        }

                        // Drops the now-empty group entry for the deleted package.
                        activity.packageGroups.remove(key);
                    }
                }
            }

            return changed;
        }

        /**
         * When something changed in selection mode, toggleSelectionMode leaves the mode and resets
         * checks and counters, and the empty text is shown if no rows remain.
         */
        protected void onUpdateFinished(Boolean changed) {
            AppLockFragment activity = (AppLockFragment) activityRef.get();

            if (activity != null && !activity.activity.isFinishing()) {
                activity.progress.hide();
                activity.adapter.notifyDataSetChanged();

                if (activity.selectionMode && changed) {
                    activity.toggleSelectionMode();

                    if (activity.adapter.isEmpty()) {
                        activity.updateEmptyView();
                    }
                }

                if (changed) {
                    LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(activity.activity);

                    // LocalBroadcastManager delivers this intent only to receivers registered with
                    // it inside the same process.
                    bcm.sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_SECURITY_APP_LOCK_LIST_RELOAD"));
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return updateAppLocks(params);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            onUpdateFinished(changed);
        }

        @Override
        protected void onPreExecute() {
            AppLockFragment activity = (AppLockFragment) activityRef.get();

            if (activity != null) {
                if (activity.activity != null && !activity.activity.isFinishing()) {
                    activity.progress.show();
                }
            }
        }
    }

    /**
     * Handler that holds the fragment weakly; initViews passes it to
     * DialogUtils.attachToViewAutoShow.
     */
    private static class AppLockHandler extends Handler {
        private final WeakReference activityRef;

        private AppLockHandler(AppLockFragment activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppLockFragment activity = (AppLockFragment) activityRef.get();

            if (activity != null) {
                if (activity.activity.isFinishing()) {
                    return;
                }
            }
        }
    }

    /**
     * The action codes are distinct bits. LOCK_ACTION and FAKE_ACTION double as flags in
     * lockFlags, while DELETE_ACTION is used only as an action code.
     */
    private static final int LOCK_ACTION = 1;
    private static final int FAKE_ACTION = 2;
    private static final int DELETE_ACTION = 4;

    /**
     * Host activity, set in onCreateView. It serves as the Context for rows, tasks and dialogs,
     * and as the source of the support action bar.
     */
    private AppCompatActivity activity;
    private AppListAdapter adapter;
    private ListView listView;
    private TextView emptyText;
    private FloatingActionButton addButton;
    private BottomNavigationView bottomNavigation;
    private AsyncTask loadTask;
    private AsyncTask updateTask;
    private LoadingDialog progress;

    private boolean selectionMode;
    /**
     * Number of checked rows. Group taps and select-all change it, and deletes lower it.
     */
    private int selectedCount;
    /**
     * State of the select-all toggle on the home button in selection mode.
     */
    private boolean allChecked;
    /**
     * Bit flags that record which way the next lock or fake tap will go. updateActionBar also
     * recomputes the FAKE bit.
     */
    private int lockFlags;
    /**
     * Number of checked rows whose fake force stop is off. When it equals selectedCount, the fake
     * action offers to turn fake on.
     */
    private int fakeCount;

    /**
     * Maps a package name to the list of its rows that carry a class name. Each load rebuilds it,
     * and deletes update it.
     */
    private final Map packageGroups = new HashMap();

    private final Handler handler = new AppLockHandler(this);

    /**
     * Starts a fresh load through BackgroundExecutor, keeping a reference to the new task.
     */
    private void loadData() {
        loadTask = new LoadAppLocksTask(this);

        BackgroundExecutor.execute(loadTask);
    }

    /**
     * Leaving selection mode unchecks every row and zeroes both counters. Entering it hides the
     * add button and shows an unchecked select-all indicator on the home button.
     */
    private void toggleSelectionMode() {
        selectionMode = !selectionMode;

        Iterator<AppListItem> iterator = adapter.getList().iterator();

        while (iterator.hasNext()) {
            AppListItem item = iterator.next();

            if (!selectionMode) {
                item.setChecked(false);
            }
        }

        if (selectionMode) {
            addButton.setVisibility(View.GONE);

            ActionBar actionBar = activity.getSupportActionBar();

            actionBar.setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_unchecked);
        } else {
            addButton.setVisibility(View.VISIBLE);

            selectedCount = 0;
            fakeCount = 0;
        }

        adapter.notifyDataSetChanged();

        updateActionBar();
    }

    /**
     * For a grouped row it returns the live list stored in packageGroups, not a copy; otherwise it
     * returns a new one-element list. Callers change the items, never the list.
     */
    private List  collectPackageItems(final AppListItem item) {
        List<AppListItem> list = null;

        if (!TextUtils.isEmpty(item.getClassName()) && packageGroups.containsKey(item.getPackageName())) {
            list = ((List<AppListItem>) packageGroups.get(item.getPackageName()));
        } else {
            list = new ArrayList(1);

            list.add(item);
        }

        return list;
    }

    private void onDeleteConfirmed(final DialogInterface dialog, final int which) {
        applyAction(DELETE_ACTION, true);
    }

    /**
     * Builds a map of the package names already listed, with null values, so the search screen
     * knows which packages are present.
     */
    private void onAddClicked(View view) {
        Map packageNames = new HashMap();
        Iterator<AppListItem> iterator = adapter.getList().iterator();

        while (iterator.hasNext()) {
            AppListItem item = iterator.next();

            packageNames.put(item.getPackageName(), null);
        }

        Intent intent = new Intent(activity, SearchApplicationListActivity.class);

        // The HashMap cast selects the Serializable overload of putExtra.
        intent.putExtra("addPackages", (HashMap) packageNames);

        // The request is started on the activity, so Android delivers the result to the activity's
        // onActivityResult.
        activity.startActivityForResult(intent, 9);
    }

    /**
     * In selection mode each item in the tapped group flips its check, and the counters move with
     * it. For example, two unchecked group rows with fake off give selectedCount +2 and fakeCount
     * +2. Outside selection mode the tap only refreshes the list.
     */
    private void onItemClicked(final AdapterView l, final View v, final int position, final long id) {
        AppListItem item = adapter.getItem(position);
        List<AppListItem> selectedItems = collectPackageItems(item);

        if (selectionMode) {
            Iterator<AppListItem> iterator = selectedItems.iterator();

            while (iterator.hasNext()) {
                item = iterator.next();

                item.setChecked(!item.isChecked());

                if (item.isChecked()) {
                    selectedCount += 1;
                } else {
                    selectedCount -= 1;
                }

                // Only rows with fake off count toward fakeCount, matching how select-all computes
                // it.
                if (!item.isFakeForceStopEnabled()) {
                    fakeCount += item.isChecked() ? 1 : -1;
                }
            }

            updateActionBar();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * A long press outside selection mode enters the mode and then replays a click, so the pressed
     * row becomes the first one checked. Returning true consumes the press; in selection mode it
     * returns false and leaves the event unconsumed.
     */
    private boolean onItemLongClick(final View rootView, final AdapterView l, final View v, final int position, final long id) {
        if (!selectionMode) {
            onMenuAction(ViewIds.modAction);

            listView.getOnItemClickListener().onItemClick(l, rootView, position, id);

            return true;
        }

        return false;
    }

    /**
     * In selection mode the home button acts as select-all: it flips allChecked, checks or
     * unchecks every row, and recounts both counters from scratch instead of adjusting them. That
     * branch returns false, while other ids return true.
     */
    private boolean onMenuAction(final int id) {
        if (id == android.R.id.home) {
            if (selectionMode) {
                allChecked = !allChecked;

                ActionBar actionBar = activity.getSupportActionBar();
                int checkedCount = 0;
                int fakeCheckedCount = 0;

                if (allChecked) {
                    actionBar.setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_checked);
                } else {
                    actionBar.setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_unchecked);
                }

                Iterator<AppListItem> iterator = adapter.getList().iterator();

                while (iterator.hasNext()) {
                    AppListItem item = iterator.next();

                    item.setChecked(allChecked);

                    if (item.isChecked()) {
                        checkedCount += 1;
                    }

                    if (item.isChecked() && !item.isFakeForceStopEnabled()) {
                        fakeCheckedCount += 1;
                    }
                }

                selectedCount = checkedCount;
                fakeCount = fakeCheckedCount;

                updateActionBar();

                adapter.notifyDataSetChanged();

                return false;
            }
        } else if (id == ViewIds.modAction) {
            toggleSelectionMode();
        }

        return true;
    }

    /**
     * Stores the task and runs it through BackgroundExecutor.
     */
    private void applyAction(final int action, final boolean enable) {
        updateTask = new UpdateAppLocksTask(this, action, enable);

        BackgroundExecutor.execute(updateTask);
    }

    /**
     * The bottom navigation appears only when at least one row is checked. For example, 3 checked
     * with fakeCount 3 shows "ON" and clears the FAKE bit, while 3 checked with fakeCount 1 shows
     * "OFF" and sets it.
     */
    private void updateActionBar() {
        if (selectionMode) {
            if (selectedCount > 0) {
                bottomNavigation.setVisibility(View.VISIBLE);

                if (selectedCount == fakeCount && fakeCount > 0) {
                    bottomNavigation.getMenu().findItem(ViewIds.totFakeAction)
                            .setTitle(getString(StringRes.menu_f_albn_fake) + " ON")
                            .setIcon(DrawableRes.app_lock_bottom_fakeon);

                    lockFlags &= ~FAKE_ACTION;
                } else {
                    bottomNavigation.getMenu().findItem(ViewIds.totFakeAction)
                            .setTitle(getString(StringRes.menu_f_albn_fake) + " OFF")
                            .setIcon(DrawableRes.app_lock_bottom_fakeoff);

                    lockFlags |= FAKE_ACTION;
                }
            } else {
                bottomNavigation.setVisibility(View.GONE);
            }

            if (selectedCount > 0) {
                // The selected-count string is formatted with selectedCount; with nothing
                // selected, a fixed prompt is shown instead.
                activity.getSupportActionBar().
                        setTitle(getString(StringRes.src_f_al_selected, selectedCount));
            } else {
                activity.getSupportActionBar().
                        setTitle(StringRes.src_f_al_selecte_item);
            }
        } else {
            // Passing null to setHomeAsUpIndicator removes the select-all checkbox indicator.
            activity.getSupportActionBar().setHomeAsUpIndicator(null);
            activity.getSupportActionBar().setTitle(StringRes.src_f_al_title);

            bottomNavigation.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the list for the empty text when the adapter has no rows, and swaps back otherwise.
     */
    private void updateEmptyView() {
        if (adapter.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * The progress dialog and the adapter must exist before loadData, because the load task shows
     * the dialog and clears the adapter in onPreExecute.
     */
    private void initViews(View rootView) {
        progress = new LoadingDialog(activity);
        listView = rootView.findViewById(ViewIds.listView);
        emptyText = rootView.findViewById(ViewIds.emptyText);
        addButton = rootView.findViewById(ViewIds.addBtn);
        bottomNavigation = rootView.findViewById(ViewIds.bottomNavigationView);

        DialogUtils.attachToViewAutoShow(addButton, listView, this.handler);

        bottomNavigation.setOnNavigationItemSelectedListener(this);

        addButton.setOnClickListener(v -> onAddClicked(v));

        adapter = new AppListAdapter(LayoutRes.fragment_security_app_lock_item_row, new ArrayList());

        listView.setFastScrollEnabled(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((l, v, position, id) -> onItemClicked(l, v, position, id));
        // The long-click handler receives rootView so it can replay a click through the list's own
        // click listener.
        listView.setOnItemLongClickListener((l, v, position, id) -> onItemLongClick(rootView, l, v, position, id));

        // load application list
        loadData();
    }

    /**
     * Returns false when the press was used to leave selection mode, and true when the caller
     * should handle back as usual.
     */
    public boolean onBackPressed() {
        boolean finish = true;

        if (selectionMode) {
            toggleSelectionMode();

            finish = false;
        }

        return finish;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Must be set before initViews, because the dialog, adapter and rows all use it as their
        // Context.
        activity = (AppCompatActivity) getActivity();

        View rootView = inflater.inflate(LayoutRes.fragment_security_app_lock, container, false);

        initViews(rootView);

        return rootView;
    }

    /**
     * Returning false tells BottomNavigationView not to mark the tapped item as selected, so it
     * works as a plain action button.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == ViewIds.totLockAction) {
            boolean enable = false;

            // When BitUtils.bitwise reports the LOCK bit, the bit is cleared and locks are turned
            // off; otherwise the bit is set and locks are turned on. Successive taps therefore
            // alternate.
            if (BitUtils.bitwise(lockFlags, LOCK_ACTION)) {
                item.setTitle(getString(StringRes.src_f_al_lock)).setIcon(DrawableRes.app_lock_enabled);

                lockFlags &= ~LOCK_ACTION;

                enable = false;
            } else {
                item.setTitle(getString(StringRes.src_f_al_unlock)).setIcon(DrawableRes.app_lock_disabled);

                lockFlags |= LOCK_ACTION;

                enable = true;
            }

            applyAction(LOCK_ACTION, enable);
        } else if (item.getItemId() == ViewIds.totFakeAction) {
            boolean enable = false;

            // The same alternation as for lock, using the FAKE bit, which updateActionBar may have
            // reset from the current selection.
            if (BitUtils.bitwise(lockFlags, FAKE_ACTION)) {
                item.setTitle(getString(StringRes.menu_f_albn_fake) + " ON").setIcon(DrawableRes.app_lock_bottom_fakeon);

                lockFlags &= ~FAKE_ACTION;

                enable = false;
            } else {
                item.setTitle(getString(StringRes.menu_f_albn_fake) + " OFF").setIcon(DrawableRes.app_lock_bottom_fakeoff);

                lockFlags |= FAKE_ACTION;

                enable = true;
            }

            applyAction(AppLockFragment.FAKE_ACTION, enable);
        } else if (item.getItemId() == ViewIds.deleteAction) {
            // Asks for confirmation, showing the number of selected rows; only the positive button
            // starts the delete through onDeleteConfirmed.
            AlertDialog dialog = (new AlertDialog.Builder(activity))
                    .setMessage(getString(StringRes.src_f_al_confirm_delete, selectedCount))
                    .setPositiveButton(android.R.string.yes, this::onDeleteConfirmed)
                    .setNegativeButton(android.R.string.no, null).create();

            DialogUtils.show(activity, dialog);
        }

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return onMenuAction(item.getItemId());
    }

    /**
     * Public entry point that repeats the full load, clearing and refilling the list and the
     * groups.
     */
    public void reload() {
        loadData();
    }
}
