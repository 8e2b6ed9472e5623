/*
 * Browses the encrypted file-lock store as a list. In directory categories it shows a folder's
 * entries. In media categories it shows rows of the file_lock_meta table filtered by MIME prefix.
 * Labels come from stored or sidecar metadata, never from the random on-disk names. showView must
 * run first: it sets options, inflates the views, picks the first root and starts the first
 * LoadTask, and every later refresh goes through list(). The background tasks hold the view
 * through a WeakReference and read its fields directly (selectedItems, currentPath, sortType,
 * sortOrder), then apply results in onPostExecute or through handler posts. Outcomes the host must
 * act on go out through Options.listener.
 */
package com.lanravex.android.emergency.security;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.http.database.SmartCityDatabaseHelper;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.config.ColorRes;
import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.MipmapResourceIds;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ThemeAttrIds;
import app.config.ViewIds;
import app.widget.GuidePagerAdapter;
import app.widget.LoadingDialog;
import app.util.BackgroundExecutor;
import app.util.DateUtils;
import app.util.DialogUtils;
import app.util.FileUtils;
import app.util.PrefUtils;
import app.util.UuidUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.log4j.Logger;

/**
 * Implements the bottom-navigation callback itself, so the bottom bar inflated by updateBottomBar
 * routes its actions straight into onNavigationItemSelected.
 */
public class FileLockView extends LinearLayout implements BottomNavigationView.OnNavigationItemSelectedListener {

private static final Logger LOG = Logger.getLogger(FileLockView.class);

/**
 * Taken from the constructor context by a cast, so the view can only be inflated with an
 * AppCompatActivity; any other context throws ClassCastException on construction.
 */
private final AppCompatActivity activity;

/**
 * Null until showView assigns it. initViews, getView and the click handlers all dereference it, so
 * nothing may touch the list before showView.
 */
private Options options;


private ListView listView;

private HorizontalScrollView pathScrollView;

private TextView emptyText;

private SwipeRefreshLayout swipeRefresh;

private FileListAdapter adapter;

private ProgressBar progressBar;

private LinearLayout bottomOverlay;

private TextView bottomOverlayInfo;

private TextView negativeButton;

private TextView positiveButton;

private ImageButton pathHomeButton;

private ImageButton sortButton;


private TextView newFolderButton;

private BottomNavigationView bottomNavigation;

private ProgressDialog progressDialog;

private ProgressDialog moveProgressDialog;

private LoadingDialog iconLoader;

/**
 * The listing task now running. list() cancels it before starting a new one, so an older result
 * never overwrites a newer directory.
 */
private AsyncTask loadTask;

/**
 * When true, rows show check boxes, clicks toggle checks instead of opening, and the bottom
 * navigation replaces the plain title.
 */
private boolean checkMode;

/**
 * Raised by the cancel button of the decryption progress dialog and polled by the decryption
 * callback. It is reset before each new decryption so an earlier cancel does not abort the next
 * one.
 */
private boolean cancelRequested;

/**
 * Copy or Move while the bottom overlay waits for the user to navigate to a destination, and null
 * otherwise. showItemMenu refuses to open while it is set.
 */
private PendingAction pendingAction;

private SortOrder sortOrder;

private SortType sortType;

/**
 * Running count of checked rows, kept in step by onItemClick and listAllCheck and reset to 0 on
 * leaving check mode. updateBottomBar and the delete action rely on it rather than recounting.
 */
private int checkedCount;

/**
 * Directory the move/copy selection was made in. While non-null, long-press cannot start check
 * mode and back at the root is consumed instead of leaving.
 */
private String selectedPath;

/**
 * Items chosen for the pending move/copy, keyed by on-disk file name in insertion order.
 * addFileItem uses the key to highlight these rows again after navigating elsewhere and back.
 */
private final Map selectedItems = new LinkedHashMap<>();

/**
 * Absolute path of the directory last listed. It is set by LoadTask.onPreExecute only when a
 * directory is given, so media-category listings keep the previous value.
 */
private String currentPath;

private List rootPathList;

private FileLockPathInfo rootPathInfo;

private FileCategory fileCategory = FileCategory.Internal;

/**
 * Row position of the directory last opened by a click. onBackPressed passes it to the parent
 * listing to restore the scroll position, then sets it to -1.
 */
private int lastPosition;

/**
 * Menu resource currently inflated into the bottom navigation. It starts at 0, so the first
 * check-mode update always inflates, and later updates re-inflate only when the needed menu
 * changes.
 */
private int bottomMenuRes;

private ViewMode viewMode = ViewMode.All;

/**
 * Created when the view is constructed, on that thread's looper. Background code posts UI work
 * through it, and Runnables given to post() run without passing through handleMessage.
 */
private final Handler handler = new ViewHandler(this);

/**
 * Row view of the last file opened. It anchors the type chooser when opening fails after
 * decryption.
 */
private View lastClickedView;

public FileLockView(Context context) {
    this(context,null,0);
}

public FileLockView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs,0);
}

/**
 * All constructors end here. The context must be the hosting AppCompatActivity because the action
 * bar and activity results are reached through it.
 */
public FileLockView(Context context, @Nullable AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.activity = (AppCompatActivity) context;
}

/**
 * Static accessors give collaborators in the package read and write access to the root, category
 * and activity without making the fields public.
 */
static FileLockPathInfo getRootPathInfo(final FileLockView view) {
    return view.rootPathInfo;
}

static void setFileCategory(final FileLockView view, final FileCategory fileCategory) {
    view.fileCategory = fileCategory;
}

static void setRootPathInfo(final FileLockView view, final FileLockPathInfo rootPathInfo) {
    view.rootPathInfo = rootPathInfo;
}

static FileCategory getFileCategory(final FileLockView view) {
    return view.fileCategory;
}

static List<FileLockPathInfo> getRootPathList(final FileLockView view) {
    return view.rootPathList;
}

static AppCompatActivity getActivity(final FileLockView view) {
    return view.activity;
}

static void openDocumentGuide(final FileLockView view) {
    view.showOpenDocumentGuide();
}

/**
 * A no-op unless options allow check mode; otherwise it toggles the mode and notifies the
 * listener.
 */
public void changeMode() {
    if (!options.isEnableCheckMode()) {
        return;
    }
    changeMode(true);
}

/**
 * Toggles relative to the current mode. Move/copy calls this with false so that leaving check mode
 * there does not report a mode change to the host.
 */
public void changeMode(final boolean callListener) {
    changeMode(callListener, !checkMode);
}

/**
 * Leaving check mode clears every item's check and resets checkedCount. Entering it only swaps the
 * action-bar indicator, so existing checks such as those set by listAllCheck survive.
 * updateBottomBar runs after the flag changes, so the title and menu match the new mode before the
 * list redraws.
 */
public void changeMode(final boolean callListener, final boolean checkMode) {
    this.checkMode = checkMode;

    for (final FileItem item : adapter.getList()) {
        if (!this.checkMode) {
            item.setChecked(false);
        }
    }

    if (this.checkMode) {
        activity.getSupportActionBar().setHomeAsUpIndicator(DrawableRes.actionbar_checkbox_indicator_unchecked);
    } else {
        checkedCount = 0;
    }

    updateBottomBar();

    adapter.notifyDataSetChanged();

    if (callListener && options.listener != null) {
        options.listener.onChangeMode(this.checkMode);
    }
}

public String getCurrentPath() {
    return currentPath;
}

/**
 * Returns the first root whose absolute path is a string prefix of path, or null when none
 * matches. With several roots, the list order decides which root wins.
 */
public static FileLockPathInfo getCurrentFileLockRootPathInfo(final List<FileLockPathInfo> pathInfoList, final String path) {
    for (final FileLockPathInfo rootInfo : pathInfoList) {
        if (path.startsWith(rootInfo.getFile().getAbsolutePath())) {
            return rootInfo;
        }
    }

    return null;
}

/**
 * Joins a display name for each component with the separator. Components named "internal" and
 * "sdcard" map to string resources, and other components use the stored alias, then the stored
 * name, then the restore label plus the component index. For [internal, /A] with A's metadata name
 * "Docs" and separator " > ", the result is the internal-memory label, then " > Docs". A component
 * whose metadata has neither alias nor name keeps its raw file name.
 */
public static String getFileLockPathFullName(final Context context, final List<File> fileList, final String separator) {
    final StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fileList.size(); i++) {
        final File file = fileList.get(i);
        final FileLockMetadata meta = EmergencyDatabaseDao.getFileLockMetadata(context, file.getName());

        String name = file.getName();

        if (file.getName().equals("internal")) {
            name = context.getString(StringRes.menu_f_fldft_internal_memory);
        } else if (file.getName().equals("sdcard")) {
            name = context.getString(StringRes.menu_f_fldft_sdcard);
        } else if (meta != null && meta.getAlias() != null) {
            name = meta.getAlias();
        } else if (meta != null && meta.getName() != null) {
            name = meta.getName();
        } else if (meta == null) {
            name = context.getString(StringRes.src_v_fl_restore) + i;
        }

        sb.append(name);

        if (i + 1 < fileList.size()) {
            sb.append(separator);
        }
    }

    return sb.toString();
}

/**
 * Cuts the root prefix off currentPath and splits the rest into cumulative relative Files, then
 * puts a File named by the root type in front. With root /r and currentPath /r/A/B, the remainder
 * is "/A/B" and the result is [internal, /A, /A/B]. When currentPath equals the root, the
 * remainder is "" and the list holds only the root-type entry.
 */
public static List<File> getFileLockPathList(final FileLockPathInfo rootInfo, final String currentPath) {
    final String prefix = rootInfo.getFile().getAbsolutePath();

    LOG.debug("currentPath = " + currentPath);
    LOG.debug("prefix = " + prefix);

    final List<File> fileList = new ArrayList<>();

    File file = new File(currentPath.substring(prefix.length()));
    LOG.debug("currentFile >> " + file + " >> " + rootInfo.type);

    addParentDirectories(fileList, file);

    fileList.add(0, new File(rootInfo.type));

    return fileList;
}

/**
 * Builds only the internal root, so the list has exactly one entry. showExternalSdCard and the
 * hidden sdcard menu item find no second root.
 */
public static List<FileLockPathInfo> getFileLockRootPathList(final Context context) {
    final List<FileLockPathInfo> rootPathList = new ArrayList<>();
    rootPathList.add(new FileLockPathInfo(FileLockPathInfo.TYPE_INTERNAL, FileLockUtils.getInternalFileLockRootDirectory()));
    return rootPathList;
}

public boolean isCheckMode() {
    return checkMode;
}

/**
 * Sets every row's check to all and recomputes checkedCount from scratch, so the result is either
 * the row count or 0.
 */
public int listAllCheck(final boolean all) {
    // check all adapter items
    int cnt = 0;
    for (final FileItem item : adapter.getList()) {
        item.setChecked(all);

        if (item.isChecked()) {
            cnt++;
        }
    }

    checkedCount = cnt;

    updateBottomBar();

    adapter.notifyDataSetChanged();

    return checkedCount;
}

/**
 * Returns true when the host should handle back itself. In check mode it leaves check mode and
 * consumes the press. At the root of a directory category it returns true only when no move/copy
 * selection is pending. Deeper down it lists the parent and restores the remembered scroll
 * position. Media categories always return true.
 */
public boolean onBackPressed() {
    if (checkMode) {
        changeMode();
        return false;
    } else if (rootPathInfo != null && currentPath != null) {
        switch (fileCategory) {
            case Internal:
            case Sdcard:
                // Despite its name, this holds the current directory. It is compared with the root
                // to decide whether there is a level to go up.
                final File parent = new File(currentPath);
                LOG.debug("parent >> " + parent.getParentFile().getAbsolutePath());

                if (rootPathInfo.getFile().getAbsolutePath().equals(parent.getAbsolutePath())) {
                    return selectedPath == null;
                } else {
                    list(parent.getParentFile(), this.lastPosition);
                    this.lastPosition = -1;
                }

                return false;
        }
    }

    return true;
}

/**
 * Directory categories re-list currentPath. Media categories pass null, which LoadTask treats as a
 * database query.
 */
public void reload() {
    switch (fileCategory) {
        case Internal:
        case Sdcard:
            list(new File(currentPath));
            break;
        default:
            list(null);
            break;
    }
}

public void list(final File dir) {
    list(dir, -1);
}

/**
 * Cancelling the earlier task matters: a cancelled AsyncTask gets no onPostExecute, so its stale
 * items never reach the adapter. selectPos is the row to scroll to afterwards, and -1 means scroll
 * to the top.
 */
public void list(final File dir, final int selectPos) {
    if (loadTask != null) {
        loadTask.cancel(true);
        loadTask = null;
    }

    loadTask = new LoadTask(this, dir, selectPos);
    BackgroundExecutor.execute(loadTask);
}

/**
 * Derives a MIME type from the file name extension through MimeTypeMap, then buckets it like the
 * type-based overload.
 */
public static void setFileTypeCount(final FileStatistics calInfo, final File file) {
    final String ext = FileUtils.getFilenameExtension(file.getAbsolutePath());
    final String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

    LOG.debug(file.getName() + " == type = " + type + " ext=" + ext);

    setFileTypeCount(calInfo, type);
}

/**
 * The four office types and Text all count as documents. Image, Video and Audio have their own
 * counters, and any other FileType from FileLockUtils.getFileType falls into etc.
 */
public static void setFileTypeCount(final FileStatistics calInfo, String type) {
    final FileLockUtils.FileType fileType = FileLockUtils.getFileType(type);
    switch (fileType) {
        case DocumentPdf:
        case DocumentExcel:
        case DocumentWord:
        case DocumentPowerPorint:
            calInfo.documentCount++;
            break;
        case Image:
            calInfo.imageCount++;
            break;
        case Video:
            calInfo.videoCount++;
            break;
        case Audio:
            calInfo.audioCount++;
            break;
        case Text:
            calInfo.documentCount++;
            break;
        default:
            calInfo.etcCount++;
            break;
    }
}

/**
 * The order is required. options must be set before initViews reads it, and initViews sets
 * rootPathInfo before list() uses it. In SelectPath mode the overlay offers a new-folder button;
 * confirm reports currentPath and cancel reports null to the listener.
 */
public void showView(final ViewMode viewMode, final Options options) {
    this.viewMode = viewMode;
    this.options = options;

    initViews();

    list(rootPathInfo.getFile());

    if (viewMode == ViewMode.SelectPath) {
        bottomOverlay.setVisibility(VISIBLE);
        newFolderButton.setVisibility(VISIBLE);
        positiveButton.setText(StringRes.src_v_fl_select_current);
        negativeButton.setOnClickListener((v) -> onSelectPathCanceled(options, v) );
        positiveButton.setOnClickListener((v) -> onSelectPathConfirmed(options, v) );
        newFolderButton.setOnClickListener((v) -> onCreateFolderClicked(v));
    }
}

@Override
public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    return onNavigationItemSelected(item.getItemId());
}

/**
 * Always returns false, so BottomNavigationView never shows the tapped item as selected; these
 * entries act as one-shot commands. showItemMenu also calls this with single-item actions after
 * checking that row.
 */
public boolean onNavigationItemSelected(int itemId) {
    if (itemId == ViewIds.restoreAction) {
        final ArrayList<String> paths = new ArrayList<>();
        String type = null;

        int dirCount = 0;
        int fileCount = 0;
        // Only checked rows with a restore type are collected. The type of the first such row is
        // kept, and onRestoreConfirmed passes it on only when exactly one path was collected.
        for (final FileItem item : this.adapter.getList()) {
            if (item.isChecked() && item.getResotreType() != null) {
                if (type == null) {
                    type = item.getResotreType();
                }

                paths.add(item.getPath());

                if (item.isDirectory()) {
                    dirCount++;
                } else {
                    fileCount++;
                }
            }
        }

        if (paths.isEmpty()) {
            return false;
        }

        final String finalType = type;
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(StringRes.src_v_fl_restore)
                .setMessage(getContext().getString(StringRes.src_v_fl_confirm_restore_dir_file, dirCount, fileCount))
                .setPositiveButton(StringRes.src_v_fl_restore, (dialogInterface, idx) -> onRestoreConfirmed(paths, finalType, dialogInterface, idx) )
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        DialogUtils.show(activity, dialog);
    } else if (itemId == ViewIds.deleteAction) {
        // Relies on checkedCount rather than scanning rows. The confirmation message is passed
        // through Html.fromHtml, so the string resource may carry markup.
        if (checkedCount == 0) {
            return false;
        }

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringRes.src_v_fl_delete_folder_and_file)
                .setMessage(Html.fromHtml(getContext().getString(StringRes.src_v_fl_delete_folder_and_file_msg, checkedCount)))
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> onDeleteConfirmed(dialogInterface, i) )
                .setNegativeButton(android.R.string.no, null)
                .create();

        DialogUtils.show(activity, dialog);
    } else if (itemId == ViewIds.moveAction || itemId == ViewIds.copyAction) {
        bottomOverlay.setVisibility(VISIBLE);

        final String actionName;
        if (itemId == ViewIds.copyAction) {
            actionName = getContext().getString(StringRes.src_v_fl_current_copy);
            this.pendingAction = PendingAction.Copy;
        } else {
            actionName = getContext().getString(StringRes.src_v_fl_current_move);
            this.pendingAction = PendingAction.Move;
        }

        // Starts a fresh move/copy selection. Each checked row is marked selectedAction for
        // highlighting and stored by name. Names come from one directory listing, so they do not
        // collide.
        selectedItems.clear();

        for (final FileItem item : this.adapter.getList()) {
            if (item.isChecked()) {
                item.setSelectedAction(true);
                selectedItems.put(item.getName(), item);
            }
        }

        // Records the source directory and leaves check mode without notifying the listener. The
        // user then browses to a destination and presses the positive overlay button, which runs
        // onActionClicked.
        selectedPath = currentPath;

        changeMode(false);

        bottomOverlayInfo.setText(getContext().getString(StringRes.src_v_fl_selected_count, selectedItems.size()));

        negativeButton.setOnClickListener((v) -> onCancelClicked(v));

        positiveButton.setText(actionName);
        positiveButton.setOnClickListener((v) -> onActionClicked(v));
    } else if (itemId == ViewIds.releaseAction) {
        // Hands the checked paths to the host. releaseFiles ignores an empty list.
        final List<String> paths = new ArrayList<>();
        for (final FileItem item : this.adapter.getList()) {
            if (item.isChecked()) {
                paths.add(item.getPath());
            }
        }

        releaseFiles(paths);
    } else if (itemId == ViewIds.detailAction) {
        final List<FileItem> items = new ArrayList<>();
        for (final FileItem item : this.adapter.getList()) {
            if (item.isChecked()) {
                items.add(item);
            }
        }

        showDetailInfo(items);
    }

    return false;
}

/**
 * Walks up with getParentFile, inserting each level at the front, and stops at the level whose
 * parent is null. For "/A/B" it inserts "/A/B", then "/A", and stops at "/", so the bare root
 * separator is never added.
 */
private static void addParentDirectories(final List<File> fileList, final File file) {
    if (file == null) {
        return;
    }

    final File parent = file.getParentFile();

    if (parent == null) {
        return;
    }

    fileList.add(0, file);

    addParentDirectories(fileList, parent);
}

/**
 * Inflates the layout into this view and wires the list, path bar, sort button, pull-to-refresh
 * and bottom navigation. It also restores the saved sort and picks the first root, and sets up the
 * progress dialog that MoveTask reuses.
 */
private void initViews() {
    final View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(LayoutRes.view_security_file_lock, this, true);

    iconLoader = new LoadingDialog(activity);

    // Sort choices are stored as enum ordinals. Reordering or removing constants of SortType or
    // SortOrder changes what stored preferences mean, and a stored value beyond the constants
    // would fail the array lookup.
    sortType = SortType.values()[PrefUtils.get(getContext()).getInt("securityMainFileLockLastSortType", SortType.Date.ordinal())];
    sortOrder = SortOrder.values()[PrefUtils.get(getContext()).getInt("securityMainFileLockLastSortOrder", SortOrder.Desc.ordinal())];

    LOG.debug("currentSortType = " + sortType + " currentSortOrder = " + sortOrder);

    listView = (ListView) view.findViewById(ViewIds.listView);

    emptyText = (TextView) view.findViewById(ViewIds.emptyText);

    swipeRefresh = (SwipeRefreshLayout) view.findViewById(ViewIds.swipeLayout);

    pathScrollView = (HorizontalScrollView) view.findViewById(ViewIds.pathScrollView);

    progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);

    bottomOverlay = (LinearLayout) view.findViewById(ViewIds.bottomOverlayLayout);

    bottomOverlayInfo = (TextView) view.findViewById(ViewIds.bottomOverlayInfoText);

    negativeButton = (TextView) view.findViewById(ViewIds.bottomOverlayNegativeBtn);

    positiveButton = (TextView) view.findViewById(ViewIds.bottomOverlayPositiveBtn);

    newFolderButton = view.findViewById(ViewIds.bottomOverlayNewFolderBtn);

    pathHomeButton = (ImageButton) view.findViewById(ViewIds.pathHome);

    sortButton = (ImageButton) view.findViewById(ViewIds.sortBtn);

    bottomNavigation = view.findViewById(ViewIds.bottomNavigationView);
    bottomNavigation.setOnNavigationItemSelectedListener(this);

    adapter = new FileListAdapter(LayoutRes.view_security_file_lock_item_row, new ArrayList<>());

    listView.setFastScrollEnabled(false);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener((parent, view1, position, id) -> onItemClick(parent, view1, position, id) );

    // The long-press listener exists only when check mode is enabled. showItemMenu invokes it
    // directly for move, copy and delete.
    if (options.isEnableCheckMode()) {
        listView.setOnItemLongClickListener((parent, view12, position, id) -> onItemLongClick(parent, view12, position, id) );
    }

    pathHomeButton.setOnClickListener((v) -> showPathMenu(v));

    sortButton.setOnClickListener((v) -> showSortDialog(v));

    swipeRefresh.setColorSchemeColors(ContextCompat.getColor(activity, ColorRes.color_primary_dark));
    swipeRefresh.setOnRefreshListener(() ->  onRefresh());

    rootPathList = getFileLockRootPathList(activity);

    // getFileLockRootPathList always returns one element, so index 0 exists. That internal root is
    // where showView starts listing.
    this.rootPathInfo = (FileLockPathInfo) rootPathList.toArray(new FileLockPathInfo[rootPathList.size()])[0];

    // Built once here with a horizontal style; MoveTask switches it between indeterminate while
    // counting and a file-count maximum while moving.
    moveProgressDialog = new ProgressDialog(activity);
    moveProgressDialog.setCancelable(false);
    moveProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    moveProgressDialog.setIndeterminate(false);
    moveProgressDialog.setMax(0);
    moveProgressDialog.setProgress(0);
}

private void onRefresh() {
    reload();
}

/**
 * Handler that holds the view weakly, so queued work does not keep a destroyed view alive.
 */
private static class ViewHandler extends Handler {

    private final WeakReference viewRef;

    private ViewHandler(FileLockView viewRef) {
        this.viewRef = new WeakReference<>(viewRef);
    }

    @Override
    public void handleMessage(Message msg) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view != null) {
            view.activity.isFinishing();
        }
    }

}

private void onCancelClicked(final View v) {
    clearSelection();
}

/**
 * Ends a move/copy: it clears the source path, overlay, stored items and pending action, and
 * unmarks every row. It then tells the listener and re-lists the current directory. The move task,
 * the copy hand-off and the cancel button all end here.
 */
private void clearSelection() {
    this.selectedPath = null;
    bottomOverlay.setVisibility(GONE);

    selectedItems.clear();
    this.pendingAction = null;

    for (final FileItem item : adapter.getList()) {
        item.setSelectedAction(false);
    }

    if (options.listener != null) {
        options.listener.onCancelMoveOrCopy();
    }

    adapter.notifyDataSetChanged();

    reload();
}

/**
 * Rejects a destination equal to the source directory, or one that FileUtils.isChild reports as
 * inside it, with a message naming the action. Otherwise a move runs MoveTask, and a copy hands
 * the items to the host.
 */
private void onActionClicked(final View v) {
    if (selectedPath.equals(currentPath)) {
        DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_cannot_action_to_same_path, pendingAction == PendingAction.Copy ? getContext().getString(StringRes.src_v_fl_copy) : getContext().getString(StringRes.src_v_fl_move)));
        return;
    } else if (FileUtils.isChild(new File(currentPath), new File(selectedPath))) {
        DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_cannot_action_to_child_dir, pendingAction == PendingAction.Copy ? getContext().getString(StringRes.src_v_fl_copy) : getContext().getString(StringRes.src_v_fl_move)));
        return;
    }

    if (this.pendingAction == PendingAction.Move) {
        startMoveTask();
    } else {
        generateFileLock();
    }
}

private void startMoveTask() {
    if (this.selectedItems.isEmpty()) {
        LOG.warn("selected item is empty.");
        return;
    }

    BackgroundExecutor.execute(new MoveTask(this));
}

/**
 * Copying is delegated. Each stored item with metadata becomes a file URI, all of them go to the
 * listener under a new random group id with copy set to true, and the selection is cleared without
 * waiting for the host.
 */
private void generateFileLock() {
    if (this.selectedItems.isEmpty()) {
        LOG.warn("selected item is empty.");
        return;
    }

    final String groupId = UuidUtils.getRandUUID();

    final List<Uri> uris = new ArrayList<>();

    for (final FileItem value : (Collection<FileItem>) this.selectedItems.values()) {
        if (value.getMeta() == null) {
            continue;
        }

        uris.add(Uri.fromFile(new File(value.getPath())));
    }

    if (options.listener != null) {
        options.listener.onGenerateFileLock(groupId, uris, true);
    }

    clearSelection();
}

private void onCreateFolderClicked(final View v) {
    createFolder();
}

/**
 * SelectPath cancel: reports a null path so the host can close the picker.
 */
private static void onSelectPathCanceled(final Options options, final View v) {
    if (options.listener != null) {
        options.listener.onPathSelected(null);
    }
}

/**
 * SelectPath confirm: reports the directory currently shown, whatever the user browsed to.
 */
private void onSelectPathConfirmed(final Options options, final View v) {
    if (options.listener != null) {
        options.listener.onPathSelected(currentPath);
    }
}

/**
 * ArrayAdapter over a list it shares with the view. getList returns that same backing list, so
 * LoadTask and the action handlers mutate it directly and then call notifyDataSetChanged.
 */
private class FileListAdapter extends ArrayAdapter {

    private final int resourceId;
    private final List branchList;

    public FileListAdapter(int resource, List branchList) {
        super(FileLockView.this.getContext(), resource, branchList);

        this.resourceId = resource;
        this.branchList = branchList;
    }

    public List<FileItem> getList() {
        return branchList;
    }

    @Override
    public void clear() {
        super.clear();
    }

    private void onItemViewClick(final int position, final FileItem item, final View v) {
        showItemMenu(v, position, item);
    }

    /**
     * Reuses the recycled row when given one, otherwise inflates a new ItemView. The label is
     * chosen in order: the metadata alias, then the metadata name, then a restorable label with
     * its type, then an unrestorable label with the sidecar's stored type, and finally an
     * unknown-file label. Rows chosen for the pending move/copy get an accent background.
     */
    @Override
    public View getView(final int position, View itemRow, final ViewGroup viewGroup) {
        ItemView itemView = (ItemView) itemRow;
        if (itemView == null) {
            itemView = new ItemView(resourceId);
        }

        final FileItem item = (FileItem) getItem(position);

        if (checkMode) {
            itemView.checkBox.setVisibility(VISIBLE);
        } else {
            itemView.checkBox.setVisibility(GONE);
        }

        itemView.topLayout.setSelected(item.isChecked());
        itemView.checkBox.setChecked(item.isChecked());

        if (item.getMeta() != null) {
            // The alias wins here, while FileItem.getLabel and the name sort use only the metadata
            // name.
            itemView.label.setText(item.getMeta().getAlias() != null ? item.getMeta().getAlias() : item.getMeta().getName());
        } else if (item.getResotreType() != null) {
            itemView.label.setText(getContext().getString(StringRes.src_v_fl_possible_restore_file, item.getResotreType()));
        } else if (item.getIncorrectMeta() != null) {
            itemView.label.setText(getContext().getString(StringRes.src_v_fl_impossible_restore_file, item.getIncorrectMeta().getType()));
        } else {
            itemView.label.setText(StringRes.src_v_fl_unknown_file);
        }

        itemView.setBackgroundColor(item.isSelectedAction() ? ContextCompat.getColor(getContext(), ColorRes.color_accent_dark_light) : Color.TRANSPARENT);

        itemView.dateText.setText(DateUtils.getDateTime(3, 3, new Date(item.getCreate())));

        // Directories show no size. Files show their on-disk (encrypted) length, formatted for the
        // locale.
        itemView.moreText.setText(item.isDirectory() ? "" : Formatter.formatFileSize(getContext(), item.length));

        itemView.moreButton.setOnClickListener((v) -> onItemViewClick(position, item, v));
        itemView.moreButton.setVisibility(FileLockView.this.options.isEnableOpenFile() ? VISIBLE : GONE);

        // The FileItem itself is the Glide model, a FileLockLoadIconVo exposing type and
        // thumbnail. The generic file icon shows until that load finishes.
        Glide.with(getContext()).load(item).placeholder(DrawableRes.ic_file_type_file).into(itemView.icon);

        return itemView;
    }

}

/**
 * Loads one listing off the main thread. A non-null directory is listed from disk and sorted in
 * memory. A null directory queries file_lock_meta for the current media category.
 */
private static class LoadTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference viewRef;

    private final List<FileItem> items = new ArrayList<>();

    private final File directory;

    private int selectPosition;

    private LoadTask(final FileLockView viewRef, final File directory, int selectPosition) {
        this.viewRef = new WeakReference<>(viewRef);

        this.directory = directory;

        this.selectPosition = selectPosition;
    }

    @Override
    protected void onPreExecute() {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null || view.activity == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }

        // Setting currentPath on the main thread before the background work starts means
        // buildPathBar and reload see the new directory even while the listing is loading.
        if (directory != null) {
            view.currentPath = directory.getAbsolutePath();
        }

        view.sortButton.setVisibility(GONE);
        view.progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return null;
        }

        if (view.activity.isFinishing() || isCancelled()) {
            return null;
        }

        if (directory != null) {
            // Sidecar .meta files and .nomedia are filtered out, so only protected entries become
            // rows. listFiles returns null for an unreadable directory, which addFiles treats as
            // empty.
            addFiles(view, directory.listFiles((dir, name) -> isListable(dir, name)));

            LOG.debug("sort type >> " + view.sortType + " >> order >> " + view.sortOrder);

            Collections.sort(items, (o1, o2) -> compareItems(view, o1, o2));
        } else {
            final SQLiteDatabase db = new SmartCityDatabaseHelper(view.activity).getWritableDatabase();

            Cursor cursor = null;
            try {

                final String[] columns = new String[] { "uid", "path", "name", "iv", "type", "alias", "thumbnail" };

                // Only Name and Class can be ordered by SQL columns. Size and Date depend on the
                // files on disk and are sorted after the rows are read.
                final StringBuilder sortsb = new StringBuilder();
                if (view.sortType == SortType.Name) {
                    sortsb.append("name");
                } else if (view.sortType == SortType.Class) {
                    sortsb.append("type");
                }

                if (sortsb.length() > 0) {
                    sortsb.append(" ");
                    sortsb.append(view.sortOrder == SortOrder.Asc ? "asc" : "desc");
                }

                String[] whereArgs = null;
                // Each category gives MIME prefixes. Documents lists five full office and PDF
                // types matched as prefixes as well.
                switch (view.fileCategory) {
                    case Videos:
                        whereArgs = new String[] { "video" };
                        break;
                    case Audios:
                        whereArgs = new String[] { "audio" };
                        break;
                    case Images:
                        whereArgs = new String[] { "image" };
                        break;
                    case Documents:
                        whereArgs = new String[] { "application/pdf", "application/msword", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint" };
                        break;
                }

                String where = "";
                // Builds one "type like ? || '%'" clause per argument, joined by " or ", so every
                // argument matches as a prefix. Images gives " type like ? || '%'" with "image",
                // matching "image/png" and "image/jpeg".
                for (int i = 0; i < whereArgs.length; i++) {
                    where += " type like ? || '%'";

                    if (i + 1 < whereArgs.length) {
                        where += " or ";
                    }
                }

                cursor = db.query("file_lock_meta", columns, where, whereArgs, null, null, sortsb.length() == 0 ? null : sortsb.toString());

                LOG.info("[ud] fetch datas ... [" + cursor.getCount() + "] sort=" + sortsb);

                // Metadata comes from the row, while name, size, date and the directory flag come
                // from the file at the stored path. A missing file yields length 0 and
                // lastModified 0 from java.io.File.
                while (cursor.moveToNext()) {
                    final FileLockMetadata meta = FileLockMetadata.builder()
                            .uid(cursor.getString(cursor.getColumnIndex("uid")))
                            .path(cursor.getString(cursor.getColumnIndex("path")))
                            .name(cursor.getString(cursor.getColumnIndex("name")))
                            .iv(cursor.getBlob(cursor.getColumnIndex("iv")))
                            .type(cursor.isNull(cursor.getColumnIndex("type")) ? null : cursor.getString(cursor.getColumnIndex("type")))
                            .alias(cursor.isNull(cursor.getColumnIndex("alias")) ? null : cursor.getString(cursor.getColumnIndex("alias")))
                            .thumbnail(cursor.isNull(cursor.getColumnIndex("thumbnail")) ? null : cursor.getBlob(cursor.getColumnIndex("thumbnail")))
                            .build();

                    final File file = new File(meta.getPath());

                    final FileItem item = new FileItem();
                    item.setMeta(meta);
                    item.setName(file.getName());
                    item.setPath(file.getAbsolutePath());
                    item.setLength(file.length());
                    item.setCreate(file.lastModified());
                    item.setDirectory(file.isDirectory());

                    items.add(item);
                }

                if (view.sortType == SortType.Size || view.sortType == SortType.Date) {
                    Collections.sort(items, (o1, o2) -> compareBySizeOrDate(view, o1, o2));
                }
            } catch (Exception e) {
                LOG.error("", e);
            } finally {
                SmartCityDatabaseHelper.close(cursor);

                SmartCityDatabaseHelper.close(db);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return;
        }

        if (view.activity.isFinishing() || isCancelled()) {
            return;
        }

        // The backing list is replaced in place on the main thread and then redrawn, followed by
        // the empty state, the progress and sort controls, and the path bar.
        view.adapter.getList().clear();
        view.adapter.getList().addAll(items);
        view.adapter.notifyDataSetChanged();

        view.updateEmptyVisibility();

        view.progressBar.setVisibility(GONE);
        view.sortButton.setVisibility(VISIBLE);

        view.buildPathBar();

        if (view.swipeRefresh.isRefreshing()) {
            view.swipeRefresh.setRefreshing(false);
        }

        // The requested row is used only if the new list is long enough. Otherwise the list goes
        // back to the top, for example when the parent directory shrank after a delete.
        if (selectPosition != -1 && view.listView.getCount() > selectPosition) {
            view.listView.setSelection(selectPosition);
            LOG.debug("listview item select pos >> " + selectPosition);

            selectPosition = -1;
        } else {
            view.listView.setSelection(0);
            view.listView.requestFocus();
        }
    }

    private static boolean isListable(final File dir, final String name) {
        return !name.endsWith(".meta") && !name.equals(".nomedia");
    }

    /**
     * One branch per sort type and order pair. Name uses getLabel, Date uses lastModified, Class
     * uses the metadata MIME type, and Size uses the on-disk length. Any other pair compares as
     * equal.
     */
    private static int compareItems(final FileLockView view, final FileItem o1, final FileItem o2) {
        if (view.sortType == SortType.Name && view.sortOrder == SortOrder.Asc) {
            return o1.getLabel().compareTo(o2.getLabel());
        }
        if (view.sortType == SortType.Name && view.sortOrder == SortOrder.Desc) {
            return o2.getLabel().compareTo(o1.getLabel());
        }
        if (view.sortType == SortType.Date && view.sortOrder == SortOrder.Asc) {
            return Long.compare(o1.getCreate(), o2.getCreate());
        }
        if (view.sortType == SortType.Date && view.sortOrder == SortOrder.Desc) {
            return Long.compare(o2.getCreate(), o1.getCreate());
        }
        if (view.sortType == SortType.Class && view.sortOrder == SortOrder.Asc) {
            return compareTypes(o1.getType(), o2.getType());
        }
        if (view.sortType == SortType.Class && view.sortOrder == SortOrder.Desc) {
            return compareTypes(o2.getType(), o1.getType());
        }
        if (view.sortType == SortType.Size && view.sortOrder == SortOrder.Asc) {
            return Long.compare(o1.getLength(), o2.getLength());
        }
        if (view.sortType == SortType.Size && view.sortOrder == SortOrder.Desc) {
            return Long.compare(o2.getLength(), o1.getLength());
        }
        return 0;
    }

    /**
     * Nulls sort before any type and equal each other. For example, (null, "image/png") gives -1
     * and ("image/png", null) gives 1.
     */
    private static int compareTypes(final String t1, final String t2) {
        if (t1 == null || t2 == null) {
            return t1 == null ? (t2 == null ? 0 : -1) : 1;
        }
        return t1.compareTo(t2);
    }

    private static int compareBySizeOrDate(final FileLockView view, final FileItem o1, final FileItem o2) {
        if (view.sortType == SortType.Size && view.sortOrder == SortOrder.Asc) {
            return Long.compare(o1.getLength(), o2.getLength());
        }
        if (view.sortType == SortType.Size && view.sortOrder == SortOrder.Desc) {
            return Long.compare(o2.getLength(), o1.getLength());
        }
        if (view.sortType == SortType.Date && view.sortOrder == SortOrder.Asc) {
            return Long.compare(o1.getCreate(), o2.getCreate());
        }
        if (view.sortType == SortType.Date && view.sortOrder == SortOrder.Desc) {
            return Long.compare(o2.getCreate(), o1.getCreate());
        }
        return 0;
    }

    /**
     * Directories and files get identical rows. A cancelled task adds nothing, and any items
     * already added are discarded because onPostExecute is skipped.
     */
    private void addFiles(final FileLockView view, final File[] files) {
        if (files == null) {
            return;
        }

        if (isCancelled()) {
            return;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                LOG.debug("Directory: " + file.getAbsolutePath());

                addFileItem(view, file);
            } else {
                LOG.debug("File: " + file.getAbsolutePath());

                addFileItem(view, file);
            }
        }
    }

    /**
     * The database row is looked up by on-disk name. A 32-character name without a row is treated
     * as a possibly foreign entry: its sidecar is read twice, once plainly for the type and once
     * decrypted with this install's key. If the decryption is not bad, the row becomes restorable
     * with that type. Otherwise the decrypted metadata is kept for display and incorrect stays
     * true, as it does when the sidecar is missing or unreadable. Other names without a row stay
     * neither restorable nor incorrect.
     */
    private void addFileItem(final FileLockView view, final File file) {
        final FileItem item = new FileItem();
        item.setMeta(EmergencyDatabaseDao.getFileLockMetadata(view.activity, file.getName()));
        item.setName(file.getName());
        item.setPath(file.getAbsolutePath());
        item.setLength(file.length());
        item.setCreate(file.lastModified());
        item.setDirectory(file.isDirectory());

        if (item.getMeta() == null && item.getName().length() == 32) {
            LOG.debug("find meta .. " + file.getName());

            final File metaFile = new File(file.getParentFile(), file.getName() + ".meta");

            boolean incorrect = true;
            if (metaFile.exists()) {
                item.setMetaFile(metaFile);

                try {
                    final FileLockMetadata meta = FileLockUtils.jsonToFileLockMetadata(metaFile);

                    final FileLockMetadata metaDecrypted = FileLockUtils.jsonToFileLockMetadata(metaFile, FileLockUtils.getFileLockKey(view.activity));
                    if (!metaDecrypted.isBad()) {
                        item.setResotreType(meta.getType());
                        incorrect = false;
                    } else {
                        item.setIncorrectMeta(metaDecrypted);
                        LOG.error("failed decrypt meta name.");
                    }
                } catch (Exception e) {
                    LOG.error("failed read meta file json", e);
                }
            }

            item.setIncorrect(incorrect);
        }

        // Re-highlights rows already chosen for a pending move/copy when the user returns to their
        // directory.
        item.setSelectedAction(view.selectedItems.containsKey(item.getName()));

        LOG.debug("add file lock = " + item.getLabel() + " / " + item.getType());

        items.add(item);
    }

}

/**
 * Deletes the given entries with their sidecars and database rows off the main thread, then leaves
 * check mode and reloads.
 */
private static class DeleteTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference viewRef;

    private final File[] files;

    private DeleteTask(final FileLockView viewRef, final File[] files) {
        this.viewRef = new WeakReference<>(viewRef);
        this.files = files;
    }

    @Override
    protected void onPreExecute() {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null || view.activity == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }

        view.iconLoader.show();

        // Clearing the adapter empties the shared list under the loader. The File array was built
        // from it beforehand, so the deletion is unaffected.
        view.adapter.clear();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return null;
        }

        if (view.activity.isFinishing()) {
            return null;
        }

        deleteRecursively(view, files);

        return null;
    }

    @Override
    protected void onPostExecute(Void voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }

        view.adapter.notifyDataSetChanged();

        view.updateEmptyVisibility();

        view.iconLoader.hide();

        if (view.checkMode) {
            view.changeMode();
        }

        view.reload();
    }

    /**
     * Children are deleted before their directory, because File.delete fails on a non-empty
     * directory. Directory contents are listed without the sidecar filter, so nested .meta files
     * are visited too.
     */
    private void deleteRecursively(final FileLockView view, final File[] files) {
        if (files == null) {
            return;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                LOG.debug("Directory: " + file.getAbsolutePath());

                deleteRecursively(view, file.listFiles());

                deleteFileAndMeta(view, file);
            } else {
                LOG.debug("File: " + file.getAbsolutePath());

                deleteFileAndMeta(view, file);
            }
        }
    }

    /**
     * Removes the database row by name, then the sidecar, then the entry itself. A failed
     * File.delete is not reported.
     */
    private void deleteFileAndMeta(final FileLockView view, final File file) {
        EmergencyDatabaseDao.deleteFileLockMetadata(view.activity, file.getName());

        final File metaFile = new File(file.getParentFile(), file.getName() + ".meta");
        if (metaFile.exists()) {
            metaFile.delete();
        }

        file.delete();

        LOG.debug("delete file lock = " + file.getName());
    }

}

/**
 * Lists the second root if one exists. With only the internal root this does nothing.
 */
public void showExternalSdCard() {
    if (rootPathList.size() > 1) {
        list(((FileLockPathInfo) rootPathList.get(1)).getFile());
    }
}

/**
 * Collects the checked rows as Files before DeleteTask clears the adapter list.
 */
private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
    final List<File> files = new ArrayList<>();

    for (final FileItem item : adapter.getList()) {
        if (item.isChecked()) {
            files.add(new File(item.getPath()));
        }
    }

    deleteFiles(files.toArray(new File[files.size()]));
}

private void deleteFiles(final File[] files) {
    BackgroundExecutor.execute(new DeleteTask(this, files));
}

/**
 * Request code 4 identifies the restore result for the host. A single path also carries its
 * restore type, and several paths carry null so the restore activity decides per file.
 */
private void onRestoreConfirmed(ArrayList<String> paths, String restoreType, DialogInterface dialogInterface, int i) {
    final Intent intent = new Intent(getContext(), FileLockRestoreActivity.class);
    intent.putExtra("type", paths.size() == 1 ? restoreType : null);
    intent.putStringArrayListExtra("filepaths", paths);

    activity.startActivityForResult(intent, 4);
}

private void showDetailInfo(final List<FileItem> items) {
    BackgroundExecutor.execute(new FileLockView.DetailTask(this, items));
}

/**
 * Shows the per-row overflow menu; it does nothing during move/copy or check mode. Rows with
 * neither metadata nor restore type keep only the actions not hidden here. Restorable rows offer
 * restore instead of editing, moving or releasing. Rows with metadata hide restore and, for
 * directories or types with an internal viewer, the type chooser.
 */
private void showItemMenu(final View anchor, final int position, final FileItem item) {
    if (pendingAction != null || checkMode) {
        return;
    }

    final MenuBuilder menuBuilder = new MenuBuilder(activity);
    activity.getMenuInflater().inflate(MenuRes.view_file_lock_item_more, menuBuilder);

    final MenuPopupHelper helper = new MenuPopupHelper(new android.view.ContextThemeWrapper(activity, StyleIds.Theme_AppCompat_Light),
            menuBuilder, anchor,
            false, ThemeAttrIds.actionOverflowMenuStyle, StyleIds.Widget_AppCompat_PopupMenu_Overflow);

    if (item.getMeta() == null && item.getResotreType() == null) {
        menuBuilder.findItem(ViewIds.typeChooseAction).setVisible(false);
        menuBuilder.findItem(ViewIds.nameChangeAction).setVisible(false);
        menuBuilder.findItem(ViewIds.moveAction).setVisible(false);
        menuBuilder.findItem(ViewIds.copyAction).setVisible(false);
        menuBuilder.findItem(ViewIds.restoreAction).setVisible(false);
        menuBuilder.findItem(ViewIds.releaseAction).setVisible(false);
    } else {
        if (item.getResotreType() == null) {
            menuBuilder.findItem(ViewIds.restoreAction).setVisible(false);
        } else {
            menuBuilder.findItem(ViewIds.typeChooseAction).setVisible(false);
            menuBuilder.findItem(ViewIds.nameChangeAction).setVisible(false);
            menuBuilder.findItem(ViewIds.moveAction).setVisible(false);
            menuBuilder.findItem(ViewIds.copyAction).setVisible(false);
            menuBuilder.findItem(ViewIds.releaseAction).setVisible(false);
        }

        if (item.isDirectory() || FileLockUtils.isInternalViewer(item.getType())) {
            menuBuilder.findItem(ViewIds.typeChooseAction).setVisible(false);
        }
    }

    helper.setGravity(Gravity.RIGHT);
    helper.setForceShowIcon(true);
    menuBuilder.setCallback(new MenuBuilder.Callback() {
        @Override
        public void onMenuModeChange(MenuBuilder menu) {
        }

        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
            if (menuItem.getItemId() == ViewIds.nameChangeAction) {
                showRenameDialog(item);
            } else if (menuItem.getItemId() == ViewIds.typeChooseAction) {
                showTypeMenu(item, anchor);
            } else if (menuItem.getItemId() == ViewIds.moveAction || menuItem.getItemId() == ViewIds.copyAction || menuItem.getItemId() == ViewIds.deleteAction) {
                // Simulates a long press so this row becomes the only checked one in check mode,
                // then runs the same bottom-bar action that acts on checked rows. This needs the
                // long-press listener installed when check mode is enabled.
                listView.getOnItemLongClickListener().onItemLongClick(null, anchor, position, 0L);
                FileLockView.this.onNavigationItemSelected(menuItem);
            } else if (menuItem.getItemId() == ViewIds.restoreAction) {
                startRestoreActivity(item);
            } else if (menuItem.getItemId() == ViewIds.releaseAction) {
                final List<String> paths = new ArrayList<>();
                paths.add(item.getPath());

                releaseFiles(paths);
            } else if (menuItem.getItemId() == ViewIds.detailAction) {
                showDetailInfo(new ArrayList<>(Collections.singletonList(item)));
            }

            return true;
        }
    });
    helper.show();
}

/**
 * Radio buttons are checked by child index equal to the enum ordinal, so the layout must list its
 * buttons in SortType and SortOrder declaration order.
 */
private void showSortDialog(final View anchor) {
    final View sortView = activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_sort, null);

    final RadioGroup sortTypeRadioGroup = (RadioGroup) sortView.findViewById(ViewIds.sortTypeGroup);
    final RadioGroup sortOrderRadioGroup = (RadioGroup) sortView.findViewById(ViewIds.sortOrderGroup);

    sortTypeRadioGroup.check(sortTypeRadioGroup.getChildAt(sortType.ordinal()).getId());
    sortOrderRadioGroup.check(sortOrderRadioGroup.getChildAt(sortOrder.ordinal()).getId());

    final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(getContext());
    builder.layout.addView(sortView);

    final AlertDialog dialog = builder.builder
            .setTitle(StringRes.src_v_fl_sort)
            .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onSortConfirmed(sortTypeRadioGroup, sortOrderRadioGroup, dialogInterface, i) )
            .setNegativeButton(android.R.string.cancel, null)
            .create();

    DialogUtils.show(activity, dialog);
}

/**
 * In SelectPath mode the media-category entries are hidden, since those views are database queries
 * rather than directories that could be selected. The sdcard entry is always hidden.
 */
private void showPathMenu(final View anchor) {
    final MenuBuilder menuBuilder = new MenuBuilder(getContext());
    activity.getMenuInflater().inflate(MenuRes.fragment_file_lock_path_home, menuBuilder);

    if (viewMode == ViewMode.SelectPath) {
        menuBuilder.findItem(ViewIds.allVideoAction).setVisible(false);
        menuBuilder.findItem(ViewIds.allAudioAction).setVisible(false);
        menuBuilder.findItem(ViewIds.allImageAction).setVisible(false);
        menuBuilder.findItem(ViewIds.allDocumentAction).setVisible(false);
    }

    menuBuilder.findItem(ViewIds.storageSdcardAction).setVisible(false);

    menuBuilder.findItem(ViewIds.storageSdcardAction);

    final MenuPopupHelper helper = new MenuPopupHelper(new ContextThemeWrapper(activity, StyleIds.Theme_AppCompat_Light),
            menuBuilder, anchor,
            false, ThemeAttrIds.actionOverflowMenuStyle, StyleIds.Widget_AppCompat_PopupMenu_Overflow);

    helper.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
    helper.setForceShowIcon(true);
    menuBuilder.setCallback(new MenuCallback(this));
    helper.show();
}

/**
 * Restores one item; the host receives the result under request code 4, as for bulk restore.
 */
private void startRestoreActivity(final FileItem item) {
    final Intent intent = new Intent(getContext(), FileLockRestoreActivity.class);
    intent.putExtra("type", item.getResotreType());
    intent.putExtra("filepath", item.getPath());

    activity.startActivityForResult(intent, 4);
}

/**
 * Release is entirely the host's job, so this only forwards a non-empty list of paths.
 */
private void releaseFiles(final List<String> paths) {
    if (paths == null || paths.isEmpty()) {
        return;
    }

    this.options.listener.onShowRelease(paths);
}

private void updateEmptyVisibility() {
    if (adapter.isEmpty()) {
        listView.setVisibility(GONE);
        emptyText.setVisibility(VISIBLE);
    } else {
        listView.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);
    }
}

/**
 * In check mode it picks among three bottom menus from the checked rows, hides the bar when none
 * are checked, and shows the count as the title. The scan stops at the first checked row that is
 * incorrect or lacks a restore type, so order matters. Checked [restorable, incorrect] gives the
 * incorrect menu, while [plain, incorrect] stops at the plain row and gives the default menu.
 * Outside check mode it restores the normal title and hides the bar.
 */
private void updateBottomBar() {
    if (checkMode) {
        // the restore menu stays unless a checked item has no restore type
        boolean incorrect = false;
        boolean restore = true;
        for (final FileItem item : adapter.getList()) {
            if (!item.isChecked()) {
                continue;
            }

            if (item.isIncorrect()) {
                incorrect = true;
                break;
            } else if (item.getResotreType() == null) {
                restore = false;
                break;
            }
        }

        if (checkedCount > 0) {
            if (incorrect) {
                int bottomMenuResId = MenuRes.view_file_lock_bottom_navigation_by_incorrect;
                if (this.bottomMenuRes != bottomMenuResId) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(this.bottomMenuRes = bottomMenuResId);
                }
            } else if (restore) {
                int bottomMenuResId = MenuRes.view_file_lock_bottom_navigation_by_restore;
                if (this.bottomMenuRes != bottomMenuResId) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(this.bottomMenuRes = bottomMenuResId);
                }
            } else {
                int bottomMenuResId = MenuRes.view_file_lock_bottom_navigation;
                if (this.bottomMenuRes != bottomMenuResId) {
                    bottomNavigation.getMenu().clear();
                    bottomNavigation.inflateMenu(this.bottomMenuRes = bottomMenuResId);
                }
            }

            bottomNavigation.setVisibility(VISIBLE);
        } else {
            bottomNavigation.setVisibility(GONE);
        }

        if (checkedCount > 0) {
            activity.getSupportActionBar().setTitle(getContext().getString(StringRes.src_v_fl_selected, checkedCount));
        } else {
            activity.getSupportActionBar().setTitle(getContext().getString(StringRes.src_v_fl_select_item));
        }
    } else {
        activity.getSupportActionBar().setHomeAsUpIndicator(null);
        activity.getSupportActionBar().setTitle(StringRes.src_f_um_security);

        bottomNavigation.setVisibility(GONE);
    }
}

/**
 * Edits the metadata name, so it needs metadata; the item menu offers rename only for rows that
 * have it. The positive button gets its real listener in setupRenameDialog, so a rejected name
 * keeps the dialog open.
 */
private void showRenameDialog(final FileItem item) {
    final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

    final EditText et = new EditText(activity);

    et.setText(item.getMeta().getName());
    et.setHint(StringRes.src_v_fl_change_name);
    et.setSelectAllOnFocus(true);

    builder.layout.addView(et);

    final AlertDialog dialog = builder.builder
            .setTitle(StringRes.src_v_fl_change_name)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create();

    dialog.setOnShowListener((dialogInterface) -> setupRenameDialog(et, item, dialogInterface));

    et.setOnFocusChangeListener((v, hasFocus) -> showInputOnRenameFocus(dialog, v, hasFocus));

    DialogUtils.show(activity, dialog);
}

private static void showInputOnRenameFocus(final AlertDialog dialog, View v, boolean hasFocus) {
    if (hasFocus) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}

private void setupRenameDialog(final EditText et, final FileItem item, final DialogInterface dialogInterface) {
    et.requestFocus();
    // The filter is installed after the initial text is set, so only user input passes through
    // getCorrectFileName. Replacing the OK listener after the dialog is shown overrides
    // AlertDialog's automatic dismiss.
    et.setFilters(new InputFilter[]{(cs, start, end, cd, istart, iend) -> filterFileName(cs, start, end, cd, istart, iend) });

    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view) -> onRenameConfirmed(et, item, dialogInterface, view) );
}

/**
 * Following the InputFilter contract, null keeps the inserted text unchanged. Deletions arrive as
 * empty source text and pass through. Other input is replaced by FileUtils' corrected form.
 */
private static CharSequence filterFileName(final CharSequence cs, int start, int end, final Spanned cd, final int istart, final int iend) {
    if (cs == null || cs.length() == 0) {
        return null;
    }

    return FileUtils.getCorrectFileName(cs.toString());
}

/**
 * An empty trimmed name is ignored silently and an unchanged name gets a message, both leaving the
 * dialog open. The in-memory metadata changes only after SecurityService stores the new name.
 */
private void onRenameConfirmed(final EditText et, final FileItem item, final DialogInterface dialogInterface, final View view) {
    final String newName = et.getText().toString().trim();
    if (TextUtils.isEmpty(newName)) {
        return;
    }

    if (item.getMeta().getName().equals(newName)) {
        DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_same_prev_name));
        return;
    }

    if (!SecurityService.updateMetadata(activity, item.getMeta(), newName)) {
        DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_failed_change_name));
        return;
    }

    item.getMeta().setName(newName);

    adapter.notifyDataSetChanged();

    DialogUtils.showSnackbar(this, getContext().getString(StringRes.src_v_fl_success_change_name, newName));

    dialogInterface.dismiss();
}

/**
 * Creates a directory named by a random UUID under the current path and gives it a sidecar. The
 * typed name is stored in the encrypted metadata with the install key and a new random 16-byte IV,
 * so the on-disk name reveals nothing. The mkdirs result is only logged. On success the list opens
 * the new folder.
 */
private void onCreateFolderConfirmed(final EditText et, final DialogInterface dialogInterface, final int i) {
    final SecureRandom random = new SecureRandom();

    final byte[] fileLockKey = FileLockUtils.getFileLockKey(activity);
    final byte[] iv = new byte[16];
    random.nextBytes(iv);

    final String name = et.getText().toString();

    final File file = new File(getCurrentPath() + File.separator + UuidUtils.getRandUUID());
    final File metaFile = new File(file.getParent(), file.getName() + ".meta");

    final boolean r = file.mkdirs();

    LOG.debug("\tcreate directory >> " + file.getAbsolutePath() + " >> " + r);

    if (!SecurityService.createAndInsertMetadata(activity, metaFile, file, "directory", name, null, fileLockKey, iv, null)) {
        DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_failed_make_new_folder, name));
        return;
    }

    DialogUtils.showSnackbar(bottomNavigation, getContext().getString(StringRes.src_v_fl_success_make_new_folder, name));

    list(file);
}

private static void showInputOnCreateFocus(final AlertDialog dialog, final View v, final boolean hasFocus) {
    if (hasFocus) {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}

private static void requestFocusOnShow(final EditText et, final DialogInterface dialogInterface) {
    et.requestFocus();
}

/**
 * Needs a listed directory because the folder is created under currentPath. The default name is
 * preselected so typing replaces it.
 */
public void createFolder() {
    if (getCurrentPath() == null) {
        LOG.debug("current path is null.");
        return;
    }

    final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

    final EditText et = new EditText(activity);
    et.setText(StringRes.src_v_fl_new_folder);
    et.setHint(StringRes.src_v_fl_name_folder);
    et.setSelectAllOnFocus(true);

    builder.layout.addView(et);

    final AlertDialog dialog = builder.builder
            .setTitle(StringRes.src_v_fl_make_dir)
            .setPositiveButton(android.R.string.ok, (dlg, i) -> onCreateFolderConfirmed(et, dlg, i))
            .setNegativeButton(android.R.string.cancel, null)
            .create();

    et.setOnFocusChangeListener((v, hasFocus) -> showInputOnCreateFocus(dialog, v, hasFocus));

    dialog.setOnShowListener((dialogInterface) -> requestFocusOnShow(et, dialogInterface));

    DialogUtils.show(activity, dialog);
}

public AbsListView getListView() {
    return listView;
}

/**
 * In check mode a click toggles the row and adjusts checkedCount by one. A restorable row, when
 * opening is allowed, gets a dialog offering restore, plus open for directories. Any other row
 * first warns if it is incorrect, then opens directories in place and files through
 * openFileByType.
 */
private void onItemClick(AdapterView parent, View view, int position, long id) {
    final FileItem item = (FileItem) adapter.getItem(position);

    if (checkMode) {
        item.setChecked(!item.isChecked());
        if (item.isChecked()) {
            checkedCount++;
        } else {
            checkedCount--;
        }
        updateBottomBar();
        adapter.notifyDataSetChanged();
    } else if (options.isEnableOpenFile() && item.getResotreType() != null) {
        final String title;
        final String message;
        if (item.isDirectory()) {
            title = getContext().getString(StringRes.src_v_fl_restore_dir_title);
            message = getContext().getString(StringRes.src_v_fl_restore_dir_msg);
        } else {
            title = getContext().getString(StringRes.src_v_fl_file_restore_title);
            message = getContext().getString(StringRes.src_v_fl_file_restore_msg);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getContext().getString(StringRes.src_v_fl_restore), (dialogInterface, idx) -> onRestoreClicked(item, dialogInterface, idx));


        if (item.isDirectory()) {
            builder.setNegativeButton(getContext().getString(StringRes.src_v_fl_open), (dialogInterface, idx) -> onOpenDirectoryConfirmed(position, item, dialogInterface, idx));
        } else {
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        DialogUtils.show(activity, builder.create());
    } else {
        if (item.isIncorrect()) {
            DialogUtils.showDialog(activity, getContext().getString(StringRes.src_v_fl_bad_file_different_created_owner));
        }

        if (item.isDirectory()) {
            lastPosition = position;
            list(new File(item.getPath()));
        } else if (options.isEnableOpenFile()) {
            lastClickedView = view;
            openFileByType(item, view);
        }
    }
}

private void onOpenDirectoryConfirmed(final int position, final FileItem item, final DialogInterface dialogInterface, final int idx) {
    lastPosition = position;
    list(new File(item.getPath()));
}

private void onRestoreClicked(final FileItem item, final DialogInterface dialogInterface, final int idx) {
    startRestoreActivity(item);
}

/**
 * Ignored in check mode and during move/copy. Otherwise it enters check mode and replays the press
 * as a click, which checks the pressed row because checkMode is now true.
 */
private boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    if (checkMode || selectedPath != null) {
        return false;
    }

    LOG.debug("long clicked.");

    enterCheckModeIfNoPath();

    listView.getOnItemClickListener().onItemClick(parent, this, position, id);

    return true;
}

private void enterCheckModeIfNoPath() {
    if (selectedPath != null) {
        return;
    }

    changeMode();
}

public String getSelectedPath() {
    return selectedPath;
}

/**
 * Dispatches by the stored MIME type. audio/flac is decrypted and handed to an external app as
 * audio. Other audio and video go to the internal player by uid, and images to the internal viewer
 * by path. Any other type is derived from the original name's extension, possibly overridden by
 * replaceForceMimeType. Without an override, an external ACTION_VIEW handler must exist or the
 * type chooser is shown. Only then is the file decrypted and opened.
 */
private void openFileByType(FileItem item, View view) {
    if (item.getMeta() == null) {
        LOG.warn("file metadata is null. >> " + item.getPath());
        return;
    }

    if (item.getMeta().getType() != null) {
        LOG.debug("meta type >> " + item.getMeta().getType());

        if (item.getMeta().getType().startsWith("video") || item.getMeta().getType().startsWith("audio")) {
            if (item.getMeta().getType().equals("audio/flac")) {
                decryptAndOpen(item, FileLockUtils.FileType.Audio);
                return;
            }

            final Intent intent = new Intent(activity, FileLockMediaPlayerActivity.class);
            intent.putExtra("uid", item.getName());
            activity.startActivity(intent);

            return;
        } else if (item.getMeta().getType().startsWith("image")) {
            final Intent intent = new Intent(activity, FileLockImageViewerActivity.class);
            intent.putExtra("filepath", item.getPath());
            activity.startActivity(intent);

            return;
        }
    }

    final String ext = FileUtils.getFilenameExtension(item.getMeta().getName());
    final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    final String forceMimeType = FileLockUtils.replaceForceMimeType(mimeType);

    final boolean force = forceMimeType != null && !forceMimeType.equals(mimeType);

    final Intent checkIntent = new Intent(Intent.ACTION_VIEW);
    // This intent is only resolved against the package manager to learn whether some app handles
    // the type. It is never started, so its placeholder file URI is never read.
    checkIntent.setDataAndType(Uri.fromFile(new File(item.getMeta().getName())), forceMimeType);
    checkIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

    ComponentName componentName = null;
    if (!force) {
        componentName = checkIntent.resolveActivity(activity.getPackageManager());
        if (componentName == null) {
            showTypeMenu(item, view);
            return;
        }
    }

    LOG.debug("resolve activity >> " + (componentName != null ? componentName.getPackageName() : ""));

    decryptAndOpen(item, null);
}

/**
 * Lets the user force a type when no app matched. Choosing text, image, audio or video decrypts
 * and opens with that type. A null anchor falls back to this view.
 */
private void showTypeMenu(final FileItem item, final View anchor) {
    final MenuBuilder menuBuilder = new MenuBuilder(activity);
    activity.getMenuInflater().inflate(MenuRes.fragment_file_lock_default_file_type, menuBuilder);

    final MenuPopupHelper helper = new MenuPopupHelper(new android.view.ContextThemeWrapper(activity, StyleIds.Theme_AppCompat_Light),
            menuBuilder, anchor == null ? this : anchor,
            false, ThemeAttrIds.actionOverflowMenuStyle, StyleIds.Widget_AppCompat_PopupMenu_Overflow);

    helper.setGravity(Gravity.END);
    helper.setForceShowIcon(true);
    menuBuilder.setCallback(new MenuBuilder.Callback() {
        @Override
        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem menuItem) {
            FileLockUtils.FileType fileType = null;
            if (menuItem.getItemId() == ViewIds.typeTextAction) {
                fileType = FileLockUtils.FileType.Text;
            } else if (menuItem.getItemId() == ViewIds.typeImageAction) {
                fileType = FileLockUtils.FileType.Image;
            } else if (menuItem.getItemId() == ViewIds.typeAudioAction) {
                fileType = FileLockUtils.FileType.Audio;
            } else if (menuItem.getItemId() == ViewIds.typeVideoAction) {
                fileType = FileLockUtils.FileType.Video;
            }

            if (fileType != null) {
                decryptAndOpen(item, fileType);
                return true;
            }

            return false;
        }

        @Override
        public void onMenuModeChange(MenuBuilder menu) {
        }
    });
    helper.show();
}

private void onSortConfirmed(final RadioGroup sortTypeRadioGroup, final RadioGroup sortOrderRadioGroup, final DialogInterface dialogInterface, final int i) {
    final int sortTypeId = sortTypeRadioGroup.getCheckedRadioButtonId();
    final int sortOrderId = sortOrderRadioGroup.getCheckedRadioButtonId();

    applySortSelection(sortTypeRadioGroup.indexOfChild(sortTypeRadioGroup.findViewById(sortTypeId)), sortOrderRadioGroup.indexOfChild(sortOrderRadioGroup.findViewById(sortOrderId)));
}

/**
 * Positions map straight to enum constants and are persisted as ordinals before reloading with the
 * new order.
 */
private void applySortSelection(final int sortTypePos, final int sortOrderPos) {
    sortType = SortType.values()[sortTypePos];
    sortOrder = SortOrder.values()[sortOrderPos];

    PrefUtils.put(getContext(), "securityMainFileLockLastSortType", sortType.ordinal());
    PrefUtils.put(getContext(), "securityMainFileLockLastSortOrder", sortOrder.ordinal());

    reload();
}

private void scrollPathToEnd() {
    pathScrollView.fullScroll(View.FOCUS_RIGHT);
}

/**
 * Rebuilds the breadcrumb. For directory categories, each component gets the same label rules as
 * getFileLockPathFullName and navigates to root plus its relative path, while the root-type entry
 * returns to the root. With [internal, /A, /A/B], the targets are root, root/A and root/A/B, and
 * the last one is highlighted but not clickable. Media categories show a single category label.
 */
private void buildPathBar() {
    if (currentPath == null) {
        return;
    }

    pathScrollView.removeAllViews();

    String additionalName = null;

    final LinearLayout container = new LinearLayout(activity);
    container.setOrientation(HORIZONTAL);

    switch (fileCategory) {
        case Internal:
        case Sdcard:
            final FileLockPathInfo rootInfo = getCurrentFileLockRootPathInfo(rootPathList, currentPath);
            // An unknown root leaves the path bar empty, because the old views were already
            // removed and nothing is added.
            if (rootInfo == null) {
                LOG.error("root path info is null.");
                return;
            }
            final List<File> fileList = getFileLockPathList(rootInfo, currentPath);

            for (int i = 0; i < fileList.size(); i++) {
                final File file = fileList.get(i);
                final FileLockMetadata meta = EmergencyDatabaseDao.getFileLockMetadata(activity, file.getName());

                final View pathItem = activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_path_item, null);

                final TextView btn = (TextView) pathItem.findViewById(ViewIds.btn);

                String name = file.getName();
                File targetPath = rootInfo.getFile();

                if (file.getName().equals("internal")) {
                    name = getContext().getString(StringRes.menu_f_fldft_internal_memory);
                    targetPath = rootInfo.getFile();
                } else if (file.getName().equals("sdcard")) {
                    name = getContext().getString(StringRes.menu_f_fldft_sdcard);
                    targetPath = rootInfo.getFile();
                } else if (meta != null && meta.getAlias() != null) {
                    name = meta.getAlias();
                    targetPath = new File(rootInfo.getFile(), file.getPath());
                } else if (meta != null && meta.getName() != null) {
                    name = meta.getName();
                    targetPath = new File(rootInfo.getFile(), file.getPath());
                } else if (meta == null) {
                    name = getContext().getString(StringRes.src_v_fl_restore) + i;
                    targetPath = new File(rootInfo.getFile(), file.getPath());
                }

                btn.setText(name);

                if (i + 1 == fileList.size()) {
                    btn.setTextColor(ContextCompat.getColor(activity, ColorRes.color_primary_dark));
                } else {
                    final File clickPath = targetPath;
                    btn.setOnClickListener((v) -> onPathItemClicked(clickPath, v));
                }

                container.addView(pathItem);
            }
            break;
        case Images:
            additionalName = getContext().getString(StringRes.menu_f_fldft_image);
            break;
        case Audios:
            additionalName = getContext().getString(StringRes.menu_f_fldft_audio);
            break;
        case Videos:
            additionalName = getContext().getString(StringRes.menu_f_fldft_video);
            break;
        case Documents:
            additionalName = getContext().getString(StringRes.menu_f_fldft_document);
            break;
    }

    if (additionalName != null) {
        final View pathItem = activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_path_item, null);
        final TextView btn = (TextView) pathItem.findViewById(ViewIds.btn);
        btn.setText(additionalName);

        container.addView(pathItem);
    }

    pathScrollView.addView(container);

    // Scrolls after a delay so the new breadcrumb is laid out before scrolling to its right end.
    pathScrollView.postDelayed(() -> scrollPathToEnd(), 100);
}

private void onPathItemClicked(final File file, final View v) {
    LOG.debug(file);
    list(file);
}

/**
 * Decrypted copies are cached under the app's external "dec" folder as <on-disk name>/<label>. An
 * existing copy opens immediately without decrypting again. Otherwise a cancelable progress dialog
 * is shown and decryption runs on a new thread.
 */
private void decryptAndOpen(final FileItem item, final FileLockUtils.FileType fileType) {
    final File outputFile = new File(activity.getExternalFilesDir("dec") + File.separator + item.getName(), item.getLabel());
    if (outputFile.exists()) {
        openWithIntent(item, outputFile, fileType);
        return;
    }

    if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
    }

    cancelRequested = false;

    progressDialog = new ProgressDialog(activity);
    progressDialog.setTitle(StringRes.src_v_fl_restoring);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setIndeterminate(false);
    progressDialog.setMessage(item.getLabel());
    progressDialog.setProgressNumberFormat("%1d/%2d");
    progressDialog.setMax(0);
    progressDialog.setProgress(0);
    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel), (dialog, which) -> onRestoreCancelled(dialog, which));
    DialogUtils.show(activity, progressDialog);

    new Thread(() -> decryptAndOpenTask(item, fileType)).start();
}

private void decryptAndOpenTask(final FileItem item, final FileLockUtils.FileType fileType) {
    decryptSelected(item, fileType);
}

private void onRestoreCancelled(DialogInterface dialog, int which) {
    cancelRequested = true;
}

/**
 * Decrypts into the cache folder that decryptAndOpen checks. The callback uses the shared
 * cancelRequested flag and the current progressDialog, which is why starting a new decryption
 * dismisses any earlier dialog.
 */
private void decryptSelected(final FileItem item, final FileLockUtils.FileType fileType) {
    final File inputFile = new File(item.getPath());
    final File decFile = new File(activity.getExternalFilesDir("dec"), item.getName());
    decFile.mkdirs();

    final File outputFile = new File(decFile, item.getLabel());

    LOG.debug("output >> " + outputFile.getAbsolutePath());

    FileLockUtils.toDecryptFile(activity, item.getMeta(), inputFile, outputFile, new FileLockUtils.CryptoCallback() {

        FileUtils.SizeUnit sizeUnit;

        @Override
        public boolean isCancelled() {
            return cancelRequested;
        }

        @Override
        public void onCancelled() {
            if (!activity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        @Override
        public void onProgress(final FileLockUtils.ProgressState state, long completed, long total) {
            if (activity.isFinishing() || progressDialog == null || !progressDialog.isShowing()) {
                return;
            }

            switch (state) {
                case Start:
                    sizeUnit = FileUtils.SizeUnit.getAppropriateForUnit(total);
                    progressDialog.setProgressNumberFormat("%1d/%2d " + sizeUnit.unit());
                    progressDialog.setMax((int) sizeUnit.toSize(total));

                    LOG.debug("s >> " + progressDialog.getMax());
                    break;
                case Running:
                    progressDialog.setProgress((int) sizeUnit.toSize(completed));
                    break;
                case End:
                    progressDialog.dismiss();
                    progressDialog = null;

                    openWithIntent(item, outputFile, fileType);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailed(Exception e) {
            onCancelled();

            handler.post(() -> showDecryptError());
        }

        private void showDecryptError() {
            DialogUtils.showSnackbar(FileLockView.this, getContext().getString(StringRes.src_v_fl_error_decryption));
        }
    });
}

/**
 * Opens the decrypted copy through a content URI from FileUtils with a read grant. The type comes
 * from the output name's extension, or from the chosen FileType's string, passed through
 * replaceForceMimeType. If no app accepts an automatically derived type, the type chooser is
 * posted. If a user-chosen type fails, only a snackbar is shown.
 */
private void openWithIntent(final FileItem item, final File outputFile, final FileLockUtils.FileType fileType) {
    Uri outputUri = FileUtils.getFileToUri(activity, outputFile);

    final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    final String ext = FileUtils.getFilenameExtension(outputFile.getName());

    final String type = FileLockUtils.replaceForceMimeType(fileType == null ? mimeTypeMap.getMimeTypeFromExtension(ext) : fileType.toString());

    try {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(outputUri, type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        activity.startActivity(intent);
    } catch (Exception e) {
        LOG.error(e.getMessage());
        if (fileType == null) {
            handler.post(() -> onOpenFailed(item));
        } else {
            DialogUtils.showSnackbar(this, getContext().getString(StringRes.src_v_fl_no_connected_apps));
        }
    }
}

private void onOpenFailed(final FileItem item) {
    showTypeMenu(item, lastClickedView);
}

/**
 * Non-cancelable agreement dialog. The positive listener is attached once the dialog is shown, so
 * an unticked box reports onAgreement(false) and leaves the dialog open. A ticked box stores the
 * acceptance in preferences before reporting true and dismissing.
 */
public static void showFileLockTermsOfService(final Activity activity, final TermsCallback callback) {
    final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

    final CheckBox agreeBox = new CheckBox(activity);
    agreeBox.setText(StringRes.src_v_fl_agree_term_of_service_file_lock);

    builder.layout.addView(agreeBox);

    final AlertDialog dialog = builder.builder
            .setCancelable(false)
            .setIcon(MipmapResourceIds.ic_launcher)
            .setTitle(StringRes.src_v_fl_term_of_service_file_lock_title)
            .setMessage(Html.fromHtml(activity.getString(StringRes.src_v_fl_term_of_service_file_lock_msg)))
            .setPositiveButton(android.R.string.yes, null)
            .setNegativeButton(android.R.string.no, (dialogInterface, i) -> onTermsCancelled(callback, dialogInterface, i))
            .create();

    dialog.setOnShowListener((di) -> bindTermsAgreeClick(dialog, agreeBox, callback, activity, di) );

    DialogUtils.show(activity, dialog);
}

private static void onTermsCancelled(final TermsCallback callback, final DialogInterface dialogInterface, final int which) {
    callback.onCancelled();
}

private static void bindTermsAgreeClick(AlertDialog dialog, final CheckBox agreeBox, final TermsCallback callback, final Activity activity, final DialogInterface dialogInterface) {
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener((view) -> onTermsAgreeClicked(agreeBox, callback, activity, dialogInterface, view) );
}

private static void onTermsAgreeClicked(final CheckBox agreeBox, final TermsCallback callback, final Activity activity, final DialogInterface dialogInterface, final View view) {
    if (!agreeBox.isChecked()) {
        callback.onAgreement(false);
        return;
    }

    PrefUtils.put(activity, "securityMainFileLockTermsOfService", Boolean.TRUE);

    callback.onAgreement(true);

    dialogInterface.dismiss();
}

/**
 * Computes statistics for the chosen rows off the main thread and shows them in a dialog. It
 * counts directories, files and total bytes, and counts per-type files by each file's stored
 * metadata type.
 */
private static class DetailTask extends AsyncTask<Void, Void, Void> {

    private final WeakReference viewRef;

    private final FileStatistics calInfo = new FileStatistics();

    private final List items;

    private DetailTask(FileLockView viewRef, List items) {
        this.viewRef = new WeakReference<>(viewRef);
        this.items = items;
    }


    @Override
    protected void onPreExecute() {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return null;
        }

        if (view.activity.isFinishing() || isCancelled()) {
            return null;
        }

        File[] files = new File[items.size()];
        for (int i = 0; i < items.size(); i++) {
            final FileItem item = (FileItem) items.get(i);
            files[i] = new File(item.getPath());
        }

        calculateFiles(view, files);

        return null;
    }

    private void calculateFiles(final FileLockView view, File[] files) {
        if (files == null) {
            return;
        }

        if (isCancelled()) {
            return;
        }

        // Recurses through directories with the sidecar filter. Each directory adds one to
        // dirCount, and each file adds its on-disk length. A file without a database row is
        // bucketed with a null type.
        for (File file : files) {
            if (file.isDirectory()) {
                final File[] subFiles = file.listFiles((dir1, name1) -> isListable(dir1, name1));

                calInfo.dirCount++;

                calculateFiles(view, subFiles);
            } else {
                calInfo.fileCount++;
                calInfo.totalLength += file.length();

                final FileLockMetadata meta = EmergencyDatabaseDao.getFileLockMetadata(view.activity, file.getName());

                setFileTypeCount(calInfo, meta == null ? null : meta.getType());
            }
        }
    }

    private static boolean isListable(final File dir, final String name) {
        return !name.endsWith(".meta") && !name.equals(".nomedia");
    }

    @Override
    protected void onPostExecute(Void voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return;
        }

        if (view.activity.isFinishing() || isCancelled()) {
            return;
        }

        final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(view.activity);

        final View detailView = view.activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_detail_info, null);

        final ItemDividerView nameLayout = (ItemDividerView) detailView.findViewById(ViewIds.nameLayout);

        final ItemDividerView destPathLayout = (ItemDividerView) detailView.findViewById(ViewIds.destPathLayout);

        final ItemDividerView typeLayout = (ItemDividerView) detailView.findViewById(ViewIds.typeLayout);

        final TextView nameText = (TextView) detailView.findViewById(ViewIds.nameText);
        final TextView typeText = (TextView) detailView.findViewById(ViewIds.typeText);
        final TextView fileInfoText = (TextView) detailView.findViewById(ViewIds.fileInfoText);
        final TextView fileInfo2Text = (TextView) detailView.findViewById(ViewIds.fileInfo2Text);
        final TextView fileSizeText = (TextView) detailView.findViewById(ViewIds.fileSizeText);
        final TextView destPathText = (TextView) detailView.findViewById(ViewIds.destPathText);

        final String fileInfo = view.getContext().getString(StringRes.src_a_fli_dir_file_count_text, calInfo.dirCount, calInfo.fileCount);
        final String fileInfo2 = view.getContext().getString(StringRes.src_a_fli_type_count_text,
                calInfo.videoCount,
                calInfo.audioCount,
                calInfo.imageCount,
                calInfo.documentCount,
                calInfo.etcCount);

        fileInfoText.setText(fileInfo);
        fileInfo2Text.setText(fileInfo2);

        // Reads the first item unconditionally, so the task expects at least one item. With
        // several items the name row is hidden. A single item shows either the foreign owner's
        // type, its restore type or its label.
        final FileItem firstItem = (FileItem) items.get(0);

        if (items.size() > 1) {
            nameLayout.setVisibility(View.GONE);
        } else if (firstItem.isIncorrect()) {
            typeLayout.setVisibility(View.VISIBLE);
            typeText.setText(view.getContext().getString(StringRes.src_v_fl_different_create_owner, firstItem.getIncorrectMeta() == null ? "" : firstItem.getIncorrectMeta().getType()));
        } else if (firstItem.getResotreType() != null) {
            typeLayout.setVisibility(View.VISIBLE);
            typeText.setText(firstItem.getResotreType());
        } else {
            nameLayout.setVisibility(View.VISIBLE);
            nameText.setText(firstItem.getLabel());
        }

        fileSizeText.setText(Formatter.formatFileSize(view.activity, calInfo.totalLength));

        // For one item, shows the containing path. Every component except the last (the item
        // itself) is joined with " > ". The loop bound is size minus 1, so [internal, /A, /A/f]
        // lists the internal label and A's name. An unmatched root ends here without showing the
        // dialog.
        if (items.size() == 1) {
            final FileLockPathInfo rootInfo = FileLockView.getCurrentFileLockRootPathInfo(view.rootPathList, firstItem.getPath());
            if (rootInfo == null) {
                LOG.error("root path info is null.");
                return;
            }

            final StringBuilder sb = new StringBuilder();
            final List<File> fileList = getFileLockPathList(rootInfo, firstItem.getPath());

            for (int i = 0, len = fileList.size() - 1; i < len; i++) {
                final File file = fileList.get(i);

                if (file.getName().equals("internal")) {
                    sb.append(view.getContext().getString(StringRes.menu_f_fldft_internal_memory));
                } else if (file.getName().equals("sdcard")) {
                    sb.append(view.getContext().getString(StringRes.menu_f_fldft_sdcard));
                } else {
                    FileLockMetadata meta = EmergencyDatabaseDao.getFileLockMetadata(view.activity, file.getName());
                    sb.append(meta == null ? file.getName() : meta.getName());
                }

                if (i + 1 < len) {
                    sb.append(" > ");
                }
            }

            destPathText.setText(sb.toString());

            destPathLayout.setVisibility(VISIBLE);
        }

        builder.layout.addView(detailView);

        final AlertDialog dialog = builder.builder
                .setTitle(view.getContext().getString(StringRes.menu_v_flbn_detail_info))
                .setPositiveButton(android.R.string.ok, null)
                .create();

        DialogUtils.show(view.activity, dialog);
    }

}

/**
 * Result of showFileLockTermsOfService. onAgreement(false) means OK was pressed without ticking
 * the box, while onCancelled means the user declined.
 */
public interface TermsCallback {
    public void onAgreement(boolean agree);

    public void onCancelled();
}

public interface Listener {
    /**
     * Called from clearSelection: after a cancel, after the copy hand-off, and after a move
     * finishes.
     */
    void onCancelMoveOrCopy();

    void onChangeMode(boolean checkMode);

    /**
     * groupId is a new random UUID per request. uris covers only selected items that have
     * metadata. This class always passes copy as true.
     */
    void onGenerateFileLock(String groupId, List<Uri> uris, boolean copy);

    /**
     * Receives the directory being shown, or null when selection was cancelled.
     */
    void onPathSelected(String path);

    void onShowRelease(List<String> paths);
}

/**
 * Explains, with five step images in a pager, how to grant storage access. The request button
 * opens the system folder picker with persistable read/write grants, and the host receives the
 * result under request code 7.
 */
private void showOpenDocumentGuide() {
    final View view = activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_open_document_guide, null);

    final ViewPager pager = (ViewPager) view.findViewById(ViewIds.pager);

    final LinearLayout pagerDots = (LinearLayout) view.findViewById(ViewIds.pagerDots);

    final GuidePagerAdapter dotsAdapter = GuidePagerAdapter.builder(activity, new int[] { DrawableRes.image_ext_sdcard_permission_step_01,DrawableRes.image_ext_sdcard_permission_step_02,DrawableRes.image_ext_sdcard_permission_step_03,DrawableRes.image_ext_sdcard_permission_step_04,DrawableRes.image_ext_sdcard_permission_step_05 })
            .pagerDots(pagerDots)
            .dotActiveResId(DrawableRes.view_lock_app_whitelist_pager_dot_selected)
            .dotNoneResId(DrawableRes.view_lock_app_whitelist_pager_dot_none)
            .build();

    pager.setAdapter(dotsAdapter);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            dotsAdapter.updatePageItem(i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    });

    // Tapping a dot jumps the pager to that page. Swiping updates the dots through the page-change
    // listener.
    dotsAdapter.showPagerDotsIndicator((i) -> setPagerPosition(pager, i));

    final DialogUtils.CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

    builder.layout.addView(view);

    final AlertDialog dialog = builder.builder
            .setTitle(StringRes.src_v_fl_sdcard_access_permission_title)
            .setMessage(StringRes.src_v_fl_sdcard_access_permission_msg)
            .setPositiveButton(StringRes.src_v_fl_request_permission, (dialogInterface, i) -> onRequestSdCardPermission(dialogInterface, i))
            .setNegativeButton(android.R.string.cancel, null)
            .create();

    DialogUtils.show(activity, dialog);
}

private static void setPagerPosition(ViewPager pager, final int i) {
    pager.setCurrentItem(i);
}

private void onRequestSdCardPermission(DialogInterface dialogInterface, int i) {
    final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
    intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

    activity.startActivityForResult(intent, 7);
}

@Data
public static class FileStatistics {

    int fileCount;

    int dirCount;

    long totalLength;

    public int getTotalCount() {
        return this.fileCount + this.dirCount;
    }

    int depth;

    int procCount;

    int checkedCount;

    int failureCount;

    int txtCount;

    int videoCount;

    int audioCount;

    int imageCount;

    int documentCount;

    int etcCount;

    boolean hasInternalFileLockDirectory;
}

/**
 * type names the root ("internal" or "sdcard") and also becomes the first breadcrumb component.
 * The label code matches it against those same literals.
 */
@EqualsAndHashCode
@ToString
public static class FileLockPathInfo {

    public static final String TYPE_INTERNAL = "internal";

    public static final String TYPE_SDCARD = "sdcard";

    @Getter @Setter
    private String type;

    @Getter @Setter
    private File file;

    public FileLockPathInfo(String type, File file) {
        this.type = type;
        this.file = file;
    }
}

/**
 * Row model. name and path are the on-disk entry, while meta is its database metadata or null.
 * restoreType is set only when a foreign sidecar decrypts with this install's key. getLabel,
 * getType and getThumbnail read meta when present, which also makes the object usable as a Glide
 * icon model.
 */
public static class FileItem implements DefaultAppGlideModule.FileLockLoadIconVo {

    @Getter
    private long create;

    @Getter @Setter
    private boolean directory;

    @Getter
    private String name;

    @Getter @Setter
    private String path;

    /**
     * Read and written through getResotreType and setResotreType, whose names are used as they
     * stand by the rest of the class.
     */
    private String restoreType;

    public String getLabel() {
        return meta != null ? meta.getName() : name;
    }

    @Getter
    private long length;

    @Setter
    private boolean checked;

    @Setter @Getter
    private File metaFile;

    @Getter @Setter
    private FileLockMetadata meta;

    @Getter @Setter
    private FileLockMetadata incorrectMeta;

    @Setter
    private boolean incorrect;

    @Getter @Setter
    private boolean selectedAction;

    @Override
    public String getType() {
        return meta != null ? meta.getType() : null;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public byte[] getThumbnail() {
        return meta != null ? meta.getThumbnail() : null;
    }

    public String getResotreType() {
        return restoreType;
    }

    public void setResotreType(String restoreType) {
        this.restoreType = restoreType;
    }

    public void setCreate(long create) {
        this.create = create;
    }

    public void setLength(long size) {
        this.length = size;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isIncorrect() {
        return incorrect;
    }
}

/**
 * Row view inflated once per recycled row, holding its child views so getView does no lookups on
 * reuse.
 */
private class ItemView extends LinearLayout {

    private final LinearLayout topLayout;

    private final ImageView icon;

    private final CheckBox checkBox;

    private final TextView label;

    private final TextView dateText;

    private final TextView moreText;

    private final ImageView moreButton;

    public ItemView(int viewId) {
        super(FileLockView.this.getContext());

        final View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewId, this, true);

        topLayout = (LinearLayout) view.findViewById(ViewIds.topLayout);

        icon = (ImageView) view.findViewById(ViewIds.icon);

        checkBox = (CheckBox) view.findViewById(ViewIds.check);

        label = (TextView) view.findViewById(ViewIds.label);

        dateText = (TextView) view.findViewById(ViewIds.dateText);

        moreText = (TextView) view.findViewById(ViewIds.moreText);

        moreButton = (ImageView) view.findViewById(ViewIds.moreBtn);
    }

}

/**
 * Internal and Sdcard browse directories on disk. The other four list database rows by MIME
 * prefix.
 */
public enum FileCategory {

    Internal,

    Sdcard,

    Videos,

    Audios,

    Documents,

    Images

}

public enum PendingAction {

    Copy,

    Move

}

/**
 * SelectPath turns the view into a destination picker with the confirm/cancel overlay and hides
 * the media-category menu entries.
 */
public enum ViewMode {

    All,

    ReadOnly,

    SelectPath

}

/**
 * Ordinals are persisted and map to radio-button positions in the sort dialog.
 */
public enum SortType {
    Name,

    Date,

    Class,

    Size

}

public enum SortOrder {
    Asc,

    Desc

}

@Builder @Data
public static class Options {

    /**
     * Preset enabling both check mode and opening files; the listener must still be set by the
     * caller.
     */
    public static OptionsBuilder allBuilder() {
        return builder().enableCheckMode(true).enableOpenFile(true);
    }

    private Listener listener;

    private boolean enableCheckMode;

    private boolean enableOpenFile;

}

/**
 * Moves the stored selection into currentPath. It counts files first while the dialog is
 * indeterminate, then posts the real maximum and moves each item with metadata by renaming.
 * Finally it reports moved counts and clears the selection, which reloads the list.
 */
private static class MoveTask extends AsyncTask<Void, Void, Void> {

    private int totalCount;

    private int directoryCount;

    private int fileCount;

    private int progressIndex;

    private int movedCount;

    private final WeakReference viewRef;

    private MoveTask(FileLockView viewRef) {
        this.viewRef = new WeakReference<>(viewRef);
    }

    @Override
    protected void onPreExecute() {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null || view.activity == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }

        view.moveProgressDialog.setTitle(StringRes.src_v_fl_moving);
        view.moveProgressDialog.setMessage(view.getContext().getString(StringRes.src_a_fli_calculating_dir_file));
        view.moveProgressDialog.setMax(0);
        view.moveProgressDialog.setProgress(0);
        view.moveProgressDialog.setIndeterminate(true);
        view.moveProgressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return null;
        }

        if (view.activity.isFinishing()) {
            return null;
        }

        for (final FileItem value : (Collection<FileItem>) view.selectedItems.values()) {
            if (value.getMeta() == null) {
                continue;
            }

            countFiles(new File[] { new File(value.getPath()) });
        }

        // Posted to the handler because the dialog must be reconfigured from the UI side; the
        // counting above ran in the background.
        view.handler.post(() -> prepareProgress(view) );

        for (final FileItem value : (Collection<FileItem>) view.selectedItems.values()) {
            if (value.getMeta() == null) {
                continue;
            }

            final File sourceFile = new File(value.getPath());
            moveFiles(view, new File[] { sourceFile }, new File(view.currentPath));
        }

        return null;
    }

    private void countFiles(final File[] files) {
        if (files == null) {
            return;
        }

        for (final File file : files) {
            if (file.isDirectory()) {
                this.directoryCount++;

                countFiles(file.listFiles());
            } else {
                this.fileCount++;
            }
        }
    }

    private void prepareProgress(final FileLockView view) {
        view.moveProgressDialog.setMax(this.fileCount);
        view.moveProgressDialog.setProgress(0);
        view.moveProgressDialog.setIndeterminate(false);
    }

    /**
     * For a directory, it creates the destination folder, moves the children except sidecars, and
     * moves the directory's own sidecar. It then points the directory's database row at the new
     * folder and deletes the emptied source folder. For a file, it renames the file, and only on
     * success renames its sidecar and updates the row's path. movedCount counts successful row
     * updates. File.renameTo moves nothing when source and destination are on different
     * filesystems.
     */
    private void moveFiles(final FileLockView view, final File[] files, final File destDir) {
        for (final File file : files) {
            if (file.isDirectory()) {
                final File destSubDir = new File(destDir, file.getName());
                destSubDir.mkdirs();

                moveFiles(view, file.listFiles((dir, name) -> !name.endsWith(".meta")), destSubDir);

                final File sourceDirMetadataFile = new File(file.getParentFile(), file.getName() + ".meta");
                sourceDirMetadataFile.renameTo(new File(destDir, sourceDirMetadataFile.getName()));

                final FileLockMetadata dirMeta = EmergencyDatabaseDao.getFileLockMetadata(view.activity, file.getName());
                if (dirMeta != null) {
                    final ContentValues dirValues = new ContentValues();
                    dirValues.put("path", destSubDir.getAbsolutePath());
                    EmergencyDatabaseDao.updateFileLockMetadata(view.activity, dirMeta.getUid(), dirValues);
                }

                file.delete();
            } else {
                this.progressIndex++;

                final FileLockMetadata meta = EmergencyDatabaseDao.getFileLockMetadata(view.activity, file.getName());
                if (meta == null) {
                    LOG.error("metadata is null. " + file.getName());
                    return;
                }

                // Progress and message are set on the UI side from progressIndex, which counts
                // files reached, not files moved.
                view.handler.post(() -> updateProgressMessage(view, meta, file) );

                final File sourceMetadataFile = new File(file.getParentFile(), file.getName() + ".meta");

                final File destFile = new File(destDir, file.getName());
                final File destMetadataFile = new File(destDir, sourceMetadataFile.getName());

                final boolean r = file.renameTo(destFile);

                LOG.debug("move [r=" + r + "] >> " + file.getAbsolutePath() + " to " + destFile.getAbsolutePath());

                if (r) {
                    sourceMetadataFile.renameTo(destMetadataFile);

                    final ContentValues values = new ContentValues();
                    values.put("path", destFile.getAbsolutePath());

                    if (EmergencyDatabaseDao.updateFileLockMetadata(view.activity, (meta).getUid(), values) != -1) {
                        movedCount++;
                    }
                }
            }
        }
    }

    private void updateProgressMessage(final FileLockView view, final FileLockMetadata meta, final File file) {
        view.moveProgressDialog.setMessage(meta.getName() + " (" + Formatter.formatFileSize(view.activity, file.length()) + ")");
        view.moveProgressDialog.setProgress(progressIndex);
    }

    @Override
    protected void onPostExecute(Void voids) {
        final FileLockView view = (FileLockView) viewRef.get();
        if (view == null) {
            return;
        }

        if (view.activity.isFinishing()) {
            return;
        }

        // Summarises the outcome with totalCount and movedCount before closing the dialog.
        // clearSelection then resets the move state and re-lists the destination.
        DialogUtils.showSnackbar(view, view.getContext().getString(StringRes.src_v_fl_completed_move_info, totalCount, movedCount));

        view.moveProgressDialog.dismiss();

        view.clearSelection();
    }

}

}
