/*
 * Shows an app-lock list and a file-lock browser as two tabs in a ViewPager, and on start walks
 * the user through usage-access, accessibility and fingerprint prompts. A file-lock request wraps
 * the picked URIs in a SecurityFileLockInfo and runs FileLockGenerateTask. That task counts
 * directories, files, types and bytes in the background, then shows a confirmation dialog with
 * those totals and a free-space check. On confirm, the request goes to SecurityServiceClient; if
 * the client is not connected it waits in pendingLockInfo until onConnected. The service then
 * reports each file through onFileLockStatus, which drives the shared progressDialog. Results from
 * settings screens and document pickers come back through activityResult, keyed by request code,
 * and protectDetectorPaused records whether this activity paused the protection detector while
 * those screens were open.
 */
package com.lanravex.android.emergency.security;

import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.mdm.AdminReceiver;
import com.lanravex.android.emergency.mdm.MdmAccessibilityService;
import com.lanravex.android.emergency.ui.ItemDividerView;
import com.google.android.material.tabs.TabLayout;

import app.config.DrawableRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.config.ViewIds;

import app.util.BackgroundExecutor;
import app.util.DialogUtils;
import app.util.DialogUtils.CustomDialogBuilder;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.AppHelper.FlagStore.Flag;
import app.util.PrefUtils;
import app.util.StorageUtils;
import app.util.AppHelper.FlagStore;
import app.util.UuidUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements ConnectionListener to get connection and per-file lock status callbacks from the
 * service client, and OnTabSelectedListener to keep currentTab, the saved tab and the options menu
 * in step with the selected tab.
 */
public class SecurityMainActivity extends BaseActivity implements SecurityServiceClient.ConnectionListener, TabLayout.OnTabSelectedListener {

    private static final Logger logger = Logger.getLogger(SecurityMainActivity.class);

    /**
     * Local broadcast action registered in register(); handleBroadcastMessage answers it by
     * showing the app-lock page, reloading that list and forwarding a reload broadcast to the
     * service side.
     */
    public static final String ACTION_SECURITY_MAIN_RELOAD_APP_LOCK_LIST = "com.lanravex.android.emergency.security.ACTION_SECURITY_MAIN_RELOAD_APP_LOCK_LIST";

    /**
     * Each tab carries its constant as its tag, and the constant's name is saved under
     * "securityMainLastActiveType"; the declared order matches pager positions 0 and 1.
     */
    public static enum MainTab { AppLock, FileLock }

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    /**
     * Counting task for the most recent file-lock request, kept so the progress dialog's cancel
     * button can cancel it.
     */
    private AsyncTask generateTask;

    private LinearLayout topLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SecurityPagerAdapter pagerAdapter;
    private TabLayout.Tab appLockTab, fileLockTab;

    private AppLockFragment appLockFragment;
    private FileLockFragment fileLockFragment;

    private Toast toast;

    /**
     * Updated only in onTabSelected; back handling, the options menu and home/mod actions branch
     * on it.
     */
    private MainTab currentTab = MainTab.AppLock;

    private ProgressDialog progressDialog;
    /**
     * Chosen on each StartFile status from that file's size and reused by Running statuses to
     * convert byte progress; while it is still null, Running statuses are ignored.
     */
    private FileUtils.SizeUnit sizeUnit;

    /**
     * Carries confirmed requests to the lock service; a request made while disconnected is parked
     * in pendingLockInfo and sent from onConnected.
     */
    private SecurityServiceClient fileLockManager;
    private SecurityFileLockInfo pendingLockInfo;

    /**
     * The open generate dialog; a picked release destination is accepted only while it is showing.
     */
    private AlertDialog currentDialog;
    private String currentPath;
    /**
     * Raw URI string of the chosen release destination, reset to null each time a generate dialog
     * opens; destPathText shows the decoded form.
     */
    private String selectedPath;
    private TextView destPathText;

    /**
     * True only while this activity has paused the detector, so a plain resumeProtectDetector()
     * resumes only a pause made here.
     */
    private boolean protectDetectorPaused;

    /**
     * The prompt appears only when the don't-show flag is off, fingerprint hardware exists and at
     * least one fingerprint is enrolled. The dismiss listener runs after either button, so the
     * checkbox is saved whichever one the user presses.
     */
    private void checkFingerprintPermission() {
        FlagStore securityFlagStore = FlagStore.getInstance(this);
        if(!securityFlagStore.is(Flag.UserSecurityCanUserFingerPrint)) {
            // getSystemService can return null for this service, so the null check comes before
            // the hardware query.
            FingerprintManager fingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            if(fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                if(fingerprintManager.hasEnrolledFingerprints()) {
                    final CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(this);

                    // The checkbox goes into the builder's custom layout, and its state is read
                    // when the dialog is dismissed.
                    final CheckBox dontShowAgain = new CheckBox(this);
                    dontShowAgain.setText(StringRes.dont_show_again);
                    builder.layout.addView(dontShowAgain);

                    AlertDialog dialog = builder.builder.setCancelable(false).setTitle(StringRes.src_a_sm_can_use_fingerprint_title)
                            .setMessage(StringRes.src_a_sm_can_use_fingerprint_msg)
                            .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> openSecuritySettings(dialogInterface, which) )
                            .setNegativeButton(android.R.string.no, null)
                            .setOnDismissListener(dialogInterface -> saveFingerprintDontShow(dontShowAgain, dialogInterface))
                            .create();
                    DialogUtils.show(this, dialog);
                }
            }
        }
    }

    /**
     * First step of the permission chain. When usage access is missing, the user must either grant
     * it (settings open with request code 1) or cancel, which closes the activity. When it is
     * granted, the chain moves on to the accessibility check.
     */
    private void checkUsageAccessPermission() {
        if(!PermissionUtils.isGrantedUsageAccessSettings(context)) {
            // Not cancelable, so the user cannot continue without choosing grant or cancel.
            AlertDialog dialog = new AlertDialog.Builder(context).setCancelable(false).setTitle(StringRes.src_a_sm_get_app_lock_permission_title)
                    .setMessage(StringRes.src_a_sm_get_app_lock_permission_usage_access_msg)
                    .setPositiveButton(StringRes.src_a_mss_req_permission_mdm_grant_button,(dialogInterface, which) -> requestUsageAccess(dialogInterface, which))
                    .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> finishActivity(dialogInterface, which))
                    .create();
            DialogUtils.show(context, dialog);
        }
        else {
            checkAccessibilityPermission();
        }
    }

    private void clearDecryptDir() {
        // Everything under the app-specific external "dec" directory is removed when the activity
        // is destroyed.
        File[] files = getExternalFilesDir("dec").listFiles();
        deleteFiles(files);
    }

    /**
     * Recursive, depth first: a directory's children are deleted before the directory, because
     * File.delete does not remove a non-empty directory.
     */
    private void deleteFiles(File[] files) {
        for(File file : files) {
            if(file.isDirectory()) {
                deleteFiles(file.listFiles());
                file.delete();
            }
            else {
                file.delete();
            }
        }
    }

    private void openSecuritySettings(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, SecuritySettingsActivity.class);
        // Tells the settings screen to open on the fingerprint password option.
        intent.putExtra("redirectChangePasswordType", FileLockUtils.PasswordType.FingerPrint);
        startActivity(intent);
    }

    private void saveFingerprintDontShow(CheckBox dontShowAgain, DialogInterface dialogInterface) {
        if(dontShowAgain.isChecked()) {
            FlagStore securityFlagStore = FlagStore.getInstance(context);
            securityFlagStore.on(Flag.UserSecurityCanUserFingerPrint).save();
        }
    }

    private void requestUsageAccess(DialogInterface dialog, int which) {
        // The detector is paused before leaving for system settings; the request-code-1 branch of
        // activityResult resumes it.
        pauseProtectDetector();
        startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
    }

    private void finishActivity(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * Cancel button of the progress dialog. It cancels the counting task with interruption, then
     * broadcasts a force-stop for work already handed to the service, then closes the dialog.
     */
    private void forceStopFileLock(DialogInterface dialog, int which) {
        if (generateTask != null) {
            // Has no effect if the task has already finished.
            generateTask.cancel(true);
        }


        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.lanravex.android.emergency.security.ACTION_SECURITY_FILE_LOCK_FORCE_STOP"));
        progressDialog.dismiss();
    }

    private void checkAccessibilityPermission() {
        // Skipped for good once the user has ticked don't-show-again; otherwise the prompt appears
        // whenever MdmAccessibilityService is not enabled.
        if(!FlagStore.getInstance(this).is(Flag.UserSecurityMainRequestAccessbilityService)) {
            if(PermissionUtils.isAccessibilitySettingsOn(this, MdmAccessibilityService.class) == false) {
                final CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(this);

                final CheckBox dontShowAgain = new CheckBox(this);
                dontShowAgain.setText(StringRes.dont_show_again);
                builder.layout.addView(dontShowAgain);

                // The message string holds markup, so it is parsed with Html.fromHtml.
                AlertDialog dialog = builder.builder.setCancelable(false).setTitle(StringRes.src_a_sm_get_app_lock_permission_title)
                        .setMessage(Html.fromHtml(getString(StringRes.src_a_sm_get_app_lock_permission_accessbillity_msg)))
                        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> openAccessibilitySettings(dialogInterface, which) )
                        .setNegativeButton(android.R.string.no, null)
                        .setOnDismissListener(dialogInterface -> saveAccessibilityDontShow(dontShowAgain, dialogInterface)).create();
                DialogUtils.show(this, dialog);
            }
        }
    }

    private void openAccessibilitySettings(DialogInterface dialog, int which) {
        pauseProtectDetector();
        // Request code 3 lands in activityResult, which checks the service state again and resumes
        // the detector.
        startActivityForResult(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), 3);
    }

    private void saveAccessibilityDontShow(CheckBox dontShowAgain, DialogInterface dialogInterface) {
        if(dontShowAgain.isChecked()) {
            FlagStore securityFlagStore = FlagStore.getInstance(context);
            securityFlagStore.on(Flag.UserSecurityMainRequestAccessbilityService).save();
        }
    }

    private void pauseProtectDetector() {
        // The flag is set before the detector is paused so the matching resume knows this activity
        // caused the pause.
        protectDetectorPaused = true;
        FileLockUtils.protectDetectorPause(this);
    }

    private void resumeProtectDetector() {
        resumeProtectDetector(false);
    }

    /**
     * forceResume is passed when the user turns the app protector on from the menu, so the
     * detector resumes even if this activity never paused it.
     */
    private void resumeProtectDetector(boolean forceResume) {
        if(forceResume || protectDetectorPaused) {
            FileLockUtils.protectDetectorResume(this);
            protectDetectorPaused = false;
        }
    }

    /**
     * Wraps one picked URI as a single-item list; a null URI is logged and nothing starts.
     */
    void startFileLockForUri(String lockInfoId, Uri uri, boolean copy, boolean release) {
        if(uri == null) {
            logger.error("uri is null.");
            return;
        }
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        startFileLockTask(lockInfoId, uris, copy, release);
    }

    /**
     * Sets up the progress dialog as indeterminate while the task counts, builds the lock info and
     * starts FileLockGenerateTask on BackgroundExecutor. An empty or null list returns before any
     * dialog is shown.
     */
    void startFileLockTask(String lockInfoId, List<Uri> uris, boolean copy, boolean release) {
        currentPath = lockInfoId;
        if (uris == null || uris.isEmpty()) {
            logger.error("uris is null.");
            return;
        }

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);

        // Copy takes priority over release: copy=true with release=true still uses the copy
        // wording, and both false gives the generate wording.
        String msg = copy ? getString(StringRes.src_a_sm_copy) :
                getString(release ? StringRes.src_a_sm_release : StringRes.src_a_sm_generate);
        progressDialog.setTitle(getString(StringRes.src_a_sm_make_dialog_title_without_count, msg));
        progressDialog.setMessage(getString(StringRes.src_a_fli_calculating_dir_file));

        // The cancel button stops counting and any service work through forceStopFileLock.
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(android.R.string.cancel), (dialog, which) -> forceStopFileLock(dialog, which));
        DialogUtils.show(this, progressDialog);

        // The folder open in the file-lock fragment becomes the current path; for a release,
        // onGenerateClick later replaces it with the chosen destination.
        SecurityFileLockInfo lockInfo = SecurityFileLockInfo.builder(lockInfoId, fileLockFragment.getCurrentPath()).copy(copy).release(release).build();
        lockInfo.getUris().addAll(uris);

        generateTask = new FileLockGenerateTask(this, lockInfo);
        BackgroundExecutor.execute(generateTask);
    }

    /**
     * Dispatches on request code: 9 app-lock list changed, 2 device admin, 1 usage access, 3
     * accessibility, 5 and 6 new item to lock, 8 release destination, 4 restore, 7 SD card access.
     */
    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {
        // app lock list changed
        if(requestCode == 9 && resultCode == RESULT_OK) {
            this.appLockFragment.reload();

            // The service side keeps its own copy of the list, so it is told to reload as well.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_SECURITY_APP_LOCK_LIST_RELOAD"));
        }
        // device admin
        else if(requestCode == 2) {
            // -1 is the value of RESULT_OK.
            if(resultCode == -1) {
                resumeProtectDetector();

                // Continues the permission chain with the accessibility step once device admin is
                // granted.
                checkAccessibilityPermission();
            }
            else {
                DialogUtils.showDialog(context, getString(StringRes.src_a_mss_req_permission_mdm_title), getString(StringRes.src_a_mss_req_permission_mdm_failed_grant_device_admin), 0, true);
            }
        }
        // usage access settings
        else if(requestCode == 1) {
            // Checking again shows the dialog once more if access is still missing, so the loop
            // ends only on grant or cancel.
            checkUsageAccessPermission();
            resumeProtectDetector();
        }
        // accessibility settings
        else if(requestCode == 3) {
            // The result code is not consulted; whether the service is now enabled is read
            // directly.
            boolean enabled = PermissionUtils.isAccessibilitySettingsOn(this, MdmAccessibilityService.class);
            if(enabled) {
                // Once accessibility is on, the chain re-checks usage access, which also leads
                // back to the accessibility step if needed.
                checkUsageAccessPermission();
            }
            else {
                DialogUtils.showDialog(context, getString(StringRes.src_a_sm_failed_permission_accessbillity_title), getString(StringRes.src_a_sm_failed_permission_accessbillity_msg));
            }
            resumeProtectDetector();
        }
        // new item to lock
        else if(requestCode == 5) {
            if(resultCode == RESULT_OK) {
                // A fresh random UUID identifies the new lock request; copy and release both false
                // mean a generate.
                startFileLockForUri(UuidUtils.getRandUUID(), data.getData(), false, false);
            }
        }
        else if(requestCode == 6) {
            if(resultCode == RESULT_OK) {
                startFileLockForUri(UuidUtils.getRandUUID(), data.getData(), false, false);
            }
        }
        // release destination picked
        else if(requestCode == 8) {
            if(resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if(uri == null) {
                    return;
                }
                String path = uri.toString();
                // A picked destination is kept only while the generate dialog is open; otherwise
                // it is discarded.
                if (currentDialog != null && currentDialog.isShowing()) {
                    selectedPath = path;
                    // The decoded form is for display only; selectedPath keeps the encoded string
                    // so it can be parsed back into a URI.
                    destPathText.setText(Uri.decode(path));
                }
            }
        }
        // restore
        else if(requestCode == 4) {
            if(resultCode == RESULT_OK) {
                DialogUtils.showDialog(this, getString(StringRes.src_a_sm_completed_restore));
                // After a completed restore, the file-lock list is refreshed.
                this.fileLockFragment.reloadOnNormal();
            }
        }
        // sd card access
        else if(requestCode == 7) {
            if(resultCode == RESULT_OK) {
                Uri sdCardRootUri = data.getData();

                // The tree URI is saved to preferences only when it resolves to a DocumentFile.
                DocumentFile docFile = FileUtils.getDocumentFile(this, sdCardRootUri);
                if(docFile != null) {
                    logger.debug("store document file >> docUri[" + docFile.getUri() + "]");
                    PrefUtils.put(this, "securityMainFileLockSdCardRootUri", sdCardRootUri.toString());
                }

                // Success is judged by the permission helper rather than the result, and it
                // returns early; a cancelled picker or a failed check falls through to the failure
                // dialog.
                if(FileLockUtils.isGrantedExternalSdCardPermission(this)) {
                    fileLockFragment.showExternalSdCard();
                    return;
                }
            }
            DialogUtils.showDialog(this, getString(StringRes.src_a_sm_failed_grant_permission_sdcard));
        }
    }

    @Override
    protected void begin() {
        // Starts the permission chain; checkFingerprintPermission at the end is called without
        // waiting for these dialogs to be answered.
        checkUsageAccessPermission();

        String tabType = PrefUtils.get(this).getString("securityMainLastActiveType", MainTab.AppLock.toString());

        // The saved value is written only by onTabSelected as an enum name, so valueOf maps it
        // back; with nothing saved, the default opens the app-lock page.
        switch(MainTab.valueOf(tabType)) {
            case AppLock :
                viewPager.setCurrentItem(0);
                break;

            case FileLock :
                viewPager.setCurrentItem(1);
                break;
        }

        checkFingerprintPermission();
    }

    /**
     * Static with a weak reference so a pending task does not keep a finished activity alive.
     * doInBackground counts the selection into stats. onPostExecute then opens the info dialog or
     * the generate dialog. The dialog handlers live here because they read stats and lockInfo.
     */
    private static class FileLockGenerateTask extends AsyncTask<Void, Integer, Void> {

        private final WeakReference activityRef;
        private final SecurityFileLockInfo lockInfo;
        /**
         * Totals filled by countFiles and read by the generate dialog and the release depth check.
         */
        private final FileLockView.FileStatistics stats = new FileLockView.FileStatistics();
        /**
         * Nesting level of the directory being walked; stats.depth keeps the largest value
         * reached. For example, selecting a directory a that holds b, which holds c, reaches
         * levels 1, 2 and 3, so depth becomes 3.
         */
        private int curDepth;

        private FileLockGenerateTask(SecurityMainActivity activity, SecurityFileLockInfo lockInfo) {
            activityRef = new WeakReference(activity);
            this.lockInfo = lockInfo;
        }

        /**
         * Used only to filter directory children, so a selected top-level item is counted even if
         * it ends in ".meta".
         */
        private static boolean isLockableFile(File dir, String filename) {
            // exclude .meta file
            if(filename.endsWith(".meta")) return false;
            if(filename.equals(".nomedia")) return false;
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Only the reachability check runs here; no other preparation is done.
            SecurityMainActivity activity = (SecurityMainActivity) activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }


        }

        @Override
        protected Void doInBackground(Void... params) {
            SecurityMainActivity activity = (SecurityMainActivity) activityRef.get();
            // Returns with empty stats when the activity is gone or the task was cancelled;
            // onPostExecute repeats the check.
            if (activity == null || activity.isFinishing() || isCancelled()) {
                return null;
            }

            List<File> fileList = new ArrayList<>();
            String path = null;
            // URIs that do not resolve to a real path are skipped; if none resolve, every count
            // stays zero.
            for(int i=0; i<lockInfo.getUris().size(); i++) {
                path = FileUtils.getRealPath(activity, lockInfo.getUris().get(i));
                if(path != null) {
                    fileList.add(new File(path));
                }
            }

            countFiles(activity, fileList.toArray(new File[fileList.size()]));
            return null;
        }

        /**
         * Recursive walk that adds each directory and file to stats; cancellation is checked each
         * time a level is entered, so a cancelled walk stops at the next directory.
         */
        private void countFiles(SecurityMainActivity activity, File[] files) {

            // listFiles returns null for an unreadable directory, and this check makes such a
            // directory count as empty.
            if(files == null) return;
            if(isCancelled()) {
                return;
            }

            for(File file : files) {
                if(file.isDirectory()) {
                    ++stats.dirCount;
                    ++curDepth;
                    stats.depth = Math.max(stats.depth, curDepth);
                    // Once any directory is found inside the internal file-lock directory, later
                    // directories skip the path check.
                    if(stats.hasInternalFileLockDirectory == false) {
                        if(FileLockUtils.isWithInternalFileLockDirectory(file.getAbsolutePath())) {
                            stats.hasInternalFileLockDirectory = true;
                        }
                    }
                    countFiles(activity, file.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String filename) {
                            return isLockableFile(dir, filename);
                        }
                    }));
                    // Steps back to the parent level after the subtree is done, keeping curDepth
                    // equal to the current nesting.
                    --curDepth;
                }
                else {
                    ++stats.fileCount;
                    stats.totalLength += file.length();

                    // For copy and release, the selected files are already locked, so the type
                    // comes from the stored metadata for the file name; for a generate, it comes
                    // from the file itself.
                    if(lockInfo.isCopy() || lockInfo.isRelease()) {
                        FileLockMetadata metadata = EmergencyDatabaseDao.getFileLockMetadata(activity, file.getName());
                        FileLockView.setFileTypeCount(stats, metadata.getType());
                    }
                    else {
                        FileLockView.setFileTypeCount(stats, file);
                    }

                }
            }
        }

        /**
         * OK handler of the first-time info dialog: it saves the don't-show flag if ticked, then
         * continues to the generate dialog.
         */
        private void onGenerateConfirmed(CheckBox dontShowAgain, SecurityMainActivity activity, DialogInterface dialog, int which) {

            if(dontShowAgain.isChecked()) {
                FlagStore securityFlagStore = FlagStore.getInstance(activity.context);
                securityFlagStore.on(Flag.UserSecurityFileLocKInfo).save();
            }

            showGenerateDialog(activity);
        }

        private static void openDocumentTree(SecurityMainActivity activity, View v) {

            // Asks for a directory tree with read and write grants; the picked tree comes back
            // through activityResult with request code 8.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(intent, 8);
        }

        /**
         * Negative button of the generate dialog: it also closes the progress dialog, since
         * nothing will be sent to the service.
         */
        private static void dismissProgressDialog(SecurityMainActivity activity, DialogInterface dialog, int which) {
            getProgressDialog(activity).dismiss();
        }

        /**
         * Positive-button handler. For a release, it first requires a destination, then rejects
         * one inside the internal file-lock directory, then rejects nesting deeper than 128.
         * Returning early leaves the dialog open, because this listener replaces AlertDialog's
         * default dismissing one.
         */
        private void onGenerateClick(SecurityMainActivity activity, CheckBox deleteOnSuccessCheck, DialogInterface dialog, View v) {
            if(lockInfo.isRelease()) {
                if(TextUtils.isEmpty(activity.selectedPath)) {
                    DialogUtils.showDialog(activity.context, activity.getString(StringRes.src_a_sm_select_release_path));
                    return;
                }

                String realPath = FileUtils.getRealPath(activity, Uri.parse(activity.selectedPath));
                logger.debug("generateDialogDestPath >> " + activity.selectedPath + " real >> " + realPath);

                if(FileLockUtils.isWithInternalFileLockDirectory(realPath)) {
                    DialogUtils.showDialog(activity, activity.getString(StringRes.src_a_sm_error), activity.getString(StringRes.src_a_sm_not_release_default_storage_path));
                    return;
                }

                // The limit is inclusive: depth 128 is allowed and 129 is refused.
                if(stats.depth > 128) {
                    DialogUtils.showDialog(activity, activity.getString(StringRes.src_a_sm_error), activity.getString(StringRes.src_a_sm_subdir_max_128));
                    return;
                }

                // The release writes into the chosen destination instead of the folder that was
                // open when the request started.
                lockInfo.setCurrentPath(activity.selectedPath);
            }

            lockInfo.setDeleteOnSuccess(deleteOnSuccessCheck.isChecked());

            // With no connection, the request waits in the single pendingLockInfo slot, so a
            // second request made before connecting replaces the first.
            if(activity.fileLockManager.isConnected() == false) {
                activity.pendingLockInfo = lockInfo;
                activity.fileLockManager.connect();
            }
            else {
                // If the service rejects the command, the progress dialog closes and a toast
                // appears; otherwise that dialog stays up and onFileLockStatus drives it.
                if(!activity.fileLockManager.generateFileLock(lockInfo)) {
                    getProgressDialog(activity).dismiss();
                    DialogUtils.showToast(activity, activity.getString(StringRes.src_a_fli_failed_execute_cmd));
                }
            }
            // Only the generate dialog closes here; the progress dialog stays as the visible
            // indicator.
            dialog.dismiss();
        }

        /**
         * Runs from the show listener, because an AlertDialog creates its buttons only when it is
         * shown and getButton returns null before then.
         */
        private void setupGenerateButton(SecurityMainActivity activity, boolean enabled, CheckBox deleteOnSuccessCheck, DialogInterface dialog) {

            Button button = getDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE);
            button.setEnabled(enabled);

            button.setOnClickListener(v -> onGenerateClick(activity, deleteOnSuccessCheck, dialog, v));
        }

        /**
         * Clears any earlier destination and fills the summary from stats. It then adapts the
         * title, button and rows to copy, release or generate, and checks free space and, for
         * generate, the internal directory. The confirm button is disabled when any problem is
         * found.
         */
        private void showGenerateDialog(SecurityMainActivity activity) {
            activity.selectedPath = null;

            CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

            View v = activity.getLayoutInflater().inflate(LayoutRes.view_security_file_lock_generate, null);
            ItemDividerView deleteOnSuccessCheckLayout = v.findViewById(ViewIds.deleteOnSuccessCheckLayout);
            ItemDividerView destPathLayout = v.findViewById(ViewIds.destPathLayout);
            TextView fileInfoText = v.findViewById(ViewIds.fileInfoText);
            TextView fileInfo2Text = v.findViewById(ViewIds.fileInfo2Text);
            TextView fileSizeText = v.findViewById(ViewIds.fileSizeText);
            activity.destPathText = v.findViewById(ViewIds.destPathText);
            Button destPathBtn = v.findViewById(ViewIds.destPathBtn);
            CheckBox deleteOnSuccessCheck = v.findViewById(ViewIds.deleteOnSuccessCheck);

            String fileInfo = activity.getString(StringRes.src_a_fli_dir_file_count_text, stats.dirCount, stats.fileCount);
            String fileInfo2 = activity.getString(StringRes.src_a_fli_type_count_text, stats.videoCount, stats.audioCount, stats.imageCount, stats.documentCount, stats.etcCount);
            fileInfoText.setText(fileInfo);
            fileInfo2Text.setText(fileInfo2);
            fileSizeText.setText(Formatter.formatFileSize(activity, stats.totalLength));

            // The inflated summary view goes into the builder's custom layout.
            builder.layout.addView(v);

            final String title, generateBtnText;
            if(lockInfo.isCopy()) {
                title = activity.getString(StringRes.src_a_sm_copy_file_lock);
                generateBtnText = activity.getString(StringRes.src_a_sm_copy);
                // The delete-on-success option does not apply to a copy, so its row is hidden.
                deleteOnSuccessCheckLayout.setVisibility(View.GONE);
            }
            else if(lockInfo.isRelease()) {
                title = activity.getString(StringRes.src_a_sm_release_file_lock);
                generateBtnText = activity.getString(StringRes.src_a_sm_release);

                // Only a release shows the destination row, whose button opens the directory
                // picker.
                destPathLayout.setText(activity.getString(StringRes.src_a_sm_release_path));
                destPathLayout.setVisibility(View.VISIBLE);
                destPathBtn.setOnClickListener(v2 -> {
                    openDocumentTree(activity, v2);
                });
            }
            else {
                title = activity.getString(StringRes.src_a_sm_generate_file_lock);
                generateBtnText = activity.getString(StringRes.src_a_sm_generate);
            }

            long freeSize = StorageUtils.getExternalStorageAvailableSize();
            // Required space is the total times (1 + diff): generate needs 2.5 times the total and
            // copy or release 1.5 times. For 100 MB, a generate needs 250 MB and a copy needs 150
            // MB.
            double diff = (lockInfo.isRelease() || lockInfo.isCopy()) ? 0.5 : 1.5;
            long requireSize = (long)(stats.totalLength + (stats.totalLength * diff));
            String freeSizeStr = Formatter.formatFileSize(activity, freeSize);
            String totalSizeStr = Formatter.formatFileSize(activity, stats.totalLength);
            String requireSizeStr = Formatter.formatFileSize(activity, requireSize);

            StringBuilder sbMessage = new StringBuilder();

            if (StorageUtils.getExternalStorageAvailableSize() < requireSize) {
                // diff + 1 gives the multiplier shown to the user, 2.5 or 1.5.
                String storageSizeErrMsg = activity.getString(StringRes.src_a_sm_out_storage_space, diff + 1, freeSizeStr, requireSizeStr);

                sbMessage.append(storageSizeErrMsg);
            }

            // Warning about the internal file-lock directory applies only to a generate.
            if (!(lockInfo.isRelease() || lockInfo.isCopy())) {
                if (stats.isHasInternalFileLockDirectory()) {
                    // The messages are rendered with Html.fromHtml, so they are joined with HTML
                    // line breaks.
                    if (sbMessage.length() > 0) {
                        sbMessage.append("<br/><br/>");
                    }

                    String fileLockDirectoryErrMsg = activity.getString(StringRes.src_a_sm_included_file_lock_dir);

                    sbMessage.append(fileLockDirectoryErrMsg);
                }
            }

            boolean generateBtnEnabled = true;

            // Any warning replaces the type-count text and disables the confirm button, and the
            // progress dialog is closed because nothing will run; only cancel is left.
            if (sbMessage.length() > 0) {
                generateBtnEnabled = false;

                fileInfo2Text.setText(Html.fromHtml(sbMessage.toString()));

                getProgressDialog(activity).dismiss();
            }
            // The positive button gets a null listener here; the real handler is attached in
            // setupGenerateButton once the dialog is shown.
            activity.currentDialog = builder.builder.setCancelable(false)
                    .setTitle(title).setPositiveButton(generateBtnText, null).setNegativeButton(android.R.string.cancel, (dialog, which) -> dismissProgressDialog(activity, dialog, which))
                    .create();

            // The lambda needs an effectively final copy of the enabled state.
            final boolean finalGenerateBtnEnabled = generateBtnEnabled;
            activity.currentDialog.setOnShowListener((dialog) -> setupGenerateButton(activity, finalGenerateBtnEnabled, deleteOnSuccessCheck, dialog));
            DialogUtils.show(activity, activity.currentDialog);
        }

        /**
         * Does nothing if the activity is gone or the task was cancelled. Otherwise it shows the
         * one-time info dialog until don't-show-again is saved; after that it goes straight to the
         * generate dialog.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            SecurityMainActivity activity = (SecurityMainActivity) activityRef.get();
            if (activity == null || activity.isFinishing() || isCancelled()) {
                return;
            }

            if(FlagStore.getInstance(activity.context).is(Flag.UserSecurityFileLocKInfo) == false) {
                final CustomDialogBuilder builder = DialogUtils.getCustomAlertDialogBuilder(activity);

                final CheckBox dontShowAgain = new CheckBox(activity.context);
                dontShowAgain.setText(StringRes.dont_show_again);
                builder.layout.addView(dontShowAgain);

                // The info dialog has only an OK button and cannot be cancelled, so the flow
                // always continues to the generate dialog.
                AlertDialog dialog = builder.builder.setCancelable(false)
                        .setTitle(StringRes.src_a_fli_generate_file_lock_info_title)
                        .setMessage(Html.fromHtml(activity.getString(StringRes.src_a_fli_generate_file_lock_info_msg)))
                        .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> onGenerateConfirmed(dontShowAgain, activity, dialogInterface, which))
                        .create();
                DialogUtils.show(activity.context, dialog);
            }
            else {
                showGenerateDialog(activity);
            }
        }
    }

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_security_main);

        // Points at AdminReceiver as the device-admin component.
        adminComponent = new ComponentName(this, AdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

        // The activity is both the context and the listener, so connection and status events
        // arrive in onConnected and onFileLockStatus.
        fileLockManager = new SecurityServiceClient(this, this);
    }

    @Override
    public void destroy() {
        // Decrypted copies are removed when the activity is destroyed, then the service connection
        // is closed.
        clearDecryptDir();
        if(fileLockManager != null) {
            fileLockManager.disconnect();
        }
    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

        String action = intent.getAction();
        if(action.equals(ACTION_SECURITY_MAIN_RELOAD_APP_LOCK_LIST)) {
            // Setting the pager to page 0 selects the app-lock tab through the page-change
            // listener, which also updates currentTab and the menu.
            viewPager.setCurrentItem(0);
            this.appLockFragment.reload();

            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lanravex.android.emergency.service.ACTION_SECURITY_APP_LOCK_LIST_RELOAD"));
        }
    }

    @Override
    protected void handleMessage(Message msg) {

    }

    /**
     * The current fragment decides first. A true return lets the default back behaviour run; false
     * means the fragment handled the press.
     */
    @Override
    public void onBackPressed() {

        if(this.currentTab == MainTab.AppLock) {
            if (this.appLockFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
        else if(this.currentTab == MainTab.FileLock) {
            if(this.fileLockFragment.onBackPressed()) {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Sends the request parked by onGenerateClick and clears the slot, so a later reconnect does
     * not send it again.
     */
    @Override
    public void onConnected() {
        if(this.pendingLockInfo != null) {
            this.fileLockManager.generateFileLock(this.pendingLockInfo);
            this.pendingLockInfo = null;
        }
    }

    /**
     * The menu depends on the current tab; it is rebuilt on tab change and after toggling the
     * protector, so the lock icon shows the current enabled state.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(currentTab == MainTab.AppLock) {
            getMenuInflater().inflate(MenuRes.activity_security_app_lock, menu);

            MenuItem protectAction = menu.findItem(ViewIds.appLockEnabledAction);

            boolean enabled = FileLockUtils.isAppProtectorEnabled(this);
            if(enabled) {
                protectAction.setIcon(DrawableRes.app_lock_enabled);
            }
            else {
                protectAction.setIcon(DrawableRes.app_lock_disabled);
            }
        }
        else if(currentTab == MainTab.FileLock) {
            getMenuInflater().inflate(MenuRes.activity_security_file_lock, menu);
        }

        return true;
    }

    @Override
    public void onDisconnected() {

    }

    /**
     * The service reports each file's start, byte progress, and overall end or cancel, and the
     * shared progress dialog is updated to match.
     */
    @Override
    public void onFileLockStatus(SecurityFileLockInfo lockInfo) {
        logger.debug("lockInfo = " + lockInfo);

        if(lockInfo == null) {
            logger.warn("lockInfo is null.");
            return;
        }

        switch(lockInfo.getStatus()) {
            case StartFile: {
                // File size is taken from disk when the file starts, and it sets the progress
                // range for that file.
                File startedFile = new File(lockInfo.getFilePath());
                long fileSize = startedFile.length();

                String msg = lockInfo.isCopy() ? getString(StringRes.src_a_sm_copy) :
                                getString(lockInfo.isRelease() ? StringRes.src_a_sm_release : StringRes.src_a_sm_generate);
                // The title shows the file number being processed against the counted total.
                progressDialog.setTitle(getString(StringRes.src_a_sm_make_dialog_title, msg, lockInfo.getFileCount(), lockInfo.getCalculateFileCount()));
                progressDialog.setMessage(lockInfo.getName());

                // Max and progress are both in the unit chosen here, so Running statuses convert
                // bytes with this same sizeUnit.
                sizeUnit = FileUtils.SizeUnit.getAppropriateForUnit(fileSize);
                progressDialog.setProgressNumberFormat("%1d/%2d " + sizeUnit.unit());
                progressDialog.setMax((int)sizeUnit.toSize(fileSize));
                // Leaves the indeterminate mode used while counting.
                progressDialog.setIndeterminate(false);
                break;
            }

            case Running: {
                if(this.sizeUnit == null) {
                    return;
                }

                progressDialog.setProgress((int)this.sizeUnit.toSize(lockInfo.getProgress()));
                break;
            }

            case End: {
                progressDialog.dismiss();

                String msg = lockInfo.isCopy() ? getString(StringRes.src_a_sm_copy) :
                        getString(lockInfo.isRelease() ? StringRes.src_a_sm_release : StringRes.src_a_sm_generate);
                // A single file with no directories gets the message naming the file; anything
                // else gets the directory and file counts.
                if(lockInfo.getFileCount() == 1 && lockInfo.getDirCount() == 0) {
                    DialogUtils.showSnackbar(topLayout, getString(StringRes.src_a_sm_completed_make_dilaog_one,
                                        lockInfo.getName(), msg));
                }
                else {
                    DialogUtils.showSnackbar(topLayout, getString(StringRes.src_a_sm_completed_make_dilaog_multiple,
                                        lockInfo.getDirCount(), lockInfo.getFileCount(), msg));
                }
                // The file-lock list is refreshed so new or released items appear.
                this.fileLockFragment.reload();
                break;
            }

            // Mirrors End, using the cancelled wording.
            case Cancel: {
                progressDialog.dismiss();

                String msg = lockInfo.isCopy() ? getString(StringRes.src_a_sm_copy) :
                        getString(lockInfo.isRelease() ? StringRes.src_a_sm_release : StringRes.src_a_sm_generate);
                if(lockInfo.getFileCount() == 1 && lockInfo.getDirCount() == 0) {
                    DialogUtils.showSnackbar(topLayout, getString(StringRes.src_a_sm_cancelled_make_dilaog_one,
                                        lockInfo.getName(), msg));
                }
                else {
                    DialogUtils.showSnackbar(topLayout, getString(StringRes.src_a_sm_cancelled_make_dilaog_multiple,
                                        lockInfo.getDirCount(), lockInfo.getFileCount(), msg));
                }
                this.fileLockFragment.reload();
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For home, the current fragment handles the press first; a false return stops here
        // without finishing the activity.
        if(item.getItemId() == android.R.id.home) {
            if(currentTab == MainTab.AppLock) {
                if(!appLockFragment.onOptionsItemSelected(item)) {
                    return false;
                }
                finish();
            }
            else if(currentTab == MainTab.FileLock) {
                if(!fileLockFragment.onOptionsItemSelected(item)) {
                    return false;
                }
                finish();
            }
        }
        else if(item.getItemId() == ViewIds.appLockEnabledAction) {
            // Flips the stored protector state.
            boolean enabled = !FileLockUtils.isAppProtectorEnabled(this);

            FileLockUtils.setAppProtectorEnabled(this, enabled);

            if(enabled) {
                // Turning the protector on forces a resume even if this activity did not pause the
                // detector; turning it off pauses it and sets protectDetectorPaused.
                resumeProtectDetector(true);

                String msg = getString(StringRes.src_a_sm_started_app_lock_service);
                this.toast = DialogUtils.showToast(this, msg, this.toast);
            }
            else {
                pauseProtectDetector();

                String msg = getString(StringRes.src_a_sm_stopped_app_lock_service);
                this.toast = DialogUtils.showToast(this, msg, this.toast);
            }
            // Rebuilds the menu so the lock icon matches the new state.
            supportInvalidateOptionsMenu();
        }
        else if(item.getItemId() == ViewIds.modAction) {
            // The mod action is passed to whichever fragment is current.
            if(currentTab == MainTab.AppLock) {
                appLockFragment.onOptionsItemSelected(item);
            }
            else {
                fileLockFragment.onOptionsItemSelected(item);
            }
        }
        else if(item.getItemId() == ViewIds.settingsAction) {
            startActivity(new Intent(this, SecuritySettingsActivity.class));
        }
        // Every branch, including a handled home press, also reaches the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        logger.debug("onTabSelected >> " + tab.getTag());

        // The tab tag holds the MainTab constant; it is saved so begin reopens this tab next time.
        this.currentTab = (MainTab) tab.getTag();
        this.viewPager.setCurrentItem(tab.getPosition());
        PrefUtils.put(this, "securityMainLastActiveType", currentTab.toString());
        supportInvalidateOptionsMenu();

        // Opening the file-lock tab before file lock is enabled shows the terms first. Declining
        // shows a message; cancelling goes back to the app-lock page.
        if(currentTab == MainTab.FileLock && !FileLockUtils.isFileLockEnabled(this)) {
            FileLockView.showFileLockTermsOfService(this, new FileLockView.TermsCallback() {

                @Override
                public void onAgreement(boolean value) {
                    if(value == false) {
                        // terms of service not agreed, file lock can not be used
                        DialogUtils.showDialog(context, getString(StringRes.src_a_sm_not_agree_term_of_service_used));
                    }
                }

                @Override
                public void onCancelled() {
                    // Page 0 selects the app-lock tab through the page-change listener, which runs
                    // onTabSelected again.
                    viewPager.setCurrentItem(0);
                }
            });
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    protected void pause() {

    }

    @Override
    protected void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SECURITY_MAIN_RELOAD_APP_LOCK_LIST);

        // Only the reload action is subscribed, and it is the only action handleBroadcastMessage
        // checks.
        registerPrivateBroadcastReceiver(filter);
    }

    @Override
    protected void resume() {
        if(!isFinishing()) {

            // Closes a progress dialog left open when the service has no queued work, so it is not
            // left showing with nothing to report.
            if(progressDialog.isShowing()) {
                if(fileLockManager.getGenerateQueueSize() == 0) {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected void updateUi() {
        getSupportActionBar().setTitle(StringRes.src_f_um_security);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The activity keeps these fragment instances, and the pager adapter returns the same
        // ones, so calls from the activity reach the shown fragments.
        this.appLockFragment = new AppLockFragment();
        this.fileLockFragment = new FileLockFragment();

        topLayout = findViewById(ViewIds.topLayout);
        tabLayout = findViewById(ViewIds.tabLayout);
        // Each tab is tagged with its MainTab constant, which onTabSelected reads back.
        appLockTab = tabLayout.newTab().setText(StringRes.src_a_sm_app_lock).setIcon(DrawableRes.ic_app_lock).setTag(MainTab.AppLock);
        tabLayout.addTab(appLockTab);
        fileLockTab = tabLayout.newTab().setText(StringRes.src_a_sm_file_lock).setIcon(DrawableRes.ic_file_lock).setTag(MainTab.FileLock);
        tabLayout.addTab(fileLockTab);

        viewPager = findViewById(ViewIds.pager);
        // The offscreen limit equals the tab count, so both pages stay created while the user
        // switches tabs.
        viewPager.setOffscreenPageLimit(tabLayout.getTabCount());

        pagerAdapter = new SecurityPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        // Keeps tab selection in step with swipes; page changes made in code go through the same
        // path.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(this);

        // Created once and reused for every request; not cancelable, so only its cancel button or
        // code closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
    }

    /**
     * Positions 0 and 1 map to the app-lock and file-lock fragments; any other position yields
     * null. The page count comes from the tab count.
     */
    private class SecurityPagerAdapter extends FragmentStatePagerAdapter {
        int pageCount;

        public SecurityPagerAdapter(FragmentManager fm, int pageCount) {
            super(fm);
            this.pageCount = pageCount;
        }

        @Override
        public Fragment getItem(int pos) {
            switch(pos) {
                case 0: return appLockFragment;
                case 1: return fileLockFragment;
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Static accessors let the static FileLockGenerateTask reach the activity's dialogs through
     * the activity instance it is given.
     */
    private static AlertDialog getDialog(SecurityMainActivity activity) {
        return activity.currentDialog;
    }

    private static ProgressDialog getProgressDialog(SecurityMainActivity activity) {
        return activity.progressDialog;
    }
}
