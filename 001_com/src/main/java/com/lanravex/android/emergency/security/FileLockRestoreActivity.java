/*
 * Lets the user re-register files locked earlier by the file lock feature. The intent supplies one
 * path ("filepath"), a list ("filepaths") or both, and every path must exist. ScanTask then walks
 * them in the background to show directory, file, type and size totals. Confirming the restore
 * dialog starts RestoreTask, which counts again and checks each file against the current lock key
 * using its sibling ".meta" file. Only if no file fails does it insert metadata records into the
 * database. Both tasks hold the activity weakly and read the shared `files` array, and destroy
 * cancels them and dismisses the shared progress dialog.
 */
package com.lanravex.android.emergency.security;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.config.LayoutRes;
import app.config.StringRes;
import app.config.ViewIds;
import app.util.BackgroundExecutor;
import app.util.DialogUtils;
import app.util.FileUtils;

import com.lanravex.android.emergency.activity.BaseActivity;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.ui.ItemDividerView;

import app.widget.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("all")
public class FileLockRestoreActivity extends BaseActivity {
    /**
     * Created during construction on the UI thread, so runnables RestoreTask posts through it run
     * on that thread; it reaches the activity only through a weak reference.
     */
    private final Handler handler = new RestoreHandler(this);
    private LoadingDialog progressHelper;
    private ItemDividerView nameLayoutView;
    private TextView nameTextView;
    private TextView restoreInfoTextView;
    private TextView restoreInfo2TextView;
    private TextView fileInfoTextView;
    private Button cancelButton;
    private Button restoreButton;
    /**
     * One dialog shared with RestoreTask, which receives it in its constructor and also reaches it
     * through the activity; both refer to the same object.
     */
    private ProgressDialog progressDialog;

    private String restoreType;

    /**
     * Kept so destroy can cancel whichever tasks were started; each stays null until its task is
     * launched.
     */
    private AsyncTask scanTask;
    private AsyncTask restoreTask;

    /**
     * Top-level paths from the intent, assigned only after every one was found to exist; both
     * tasks read it from their background threads.
     */
    private File[] files;

    @Override
    protected void create() {
        setContentView(LayoutRes.activity_security_file_lock_restore);
    }

    @Override
    protected void updateUi() {
        setTitle(StringRes.src_a_flr_restore_file_lock);
        // Touches outside this window are passed to the windows behind it instead of being
        // consumed here.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Starts indeterminate with max 0; RestoreTask switches it to a determinate bar once the
        // file count is known.
        progressDialog.setIndeterminate(true);
        progressDialog.setMax(0);
        progressDialog.setProgress(0);

        nameLayoutView = findViewById(ViewIds.nameLayout);
        nameTextView = findViewById(ViewIds.nameText);
        restoreInfoTextView = findViewById(ViewIds.restoreInfoText);
        restoreInfo2TextView = findViewById(ViewIds.restoreInfo2Text);
        fileInfoTextView = findViewById(ViewIds.fileInfoText);
        cancelButton = findViewById(ViewIds.cancelBtn);
        restoreButton = findViewById(ViewIds.restoreBtn);

        cancelButton.setOnClickListener(this::onCancelClicked);

        // The restore only starts after the user confirms; the negative button just closes the
        // dialog.
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle(StringRes.src_a_flr_restore)
                        .setMessage(StringRes.src_a_flr_confirm_restore_msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startRestoreTask();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();

                DialogUtils.show(context, dialog);
            }
        });

        progressHelper = new LoadingDialog(this);

        // Optional label shown above the totals in showFileInfo; when absent the name row keeps
        // its layout visibility.
        restoreType = getIntent().getStringExtra("type");

        String filePath = getIntent().getStringExtra("filepath");
        ArrayList<String> filePaths = getIntent().getStringArrayListExtra("filepaths");

        List<File> fileList = new ArrayList<>();

        // With neither extra present the activity shows an info dialog and returns before files is
        // set, so no scan is started.
        if (filePath == null && filePaths == null) {
            DialogUtils.showDialog(this, getString(StringRes.src_a_flr_restore), getString(StringRes.src_a_flr_empty_restore_info), 0, true);
            return;
        }

        // Both extras may be given; the single path comes first, followed by the list entries in
        // their order.
        if (filePath != null) {
            fileList.add(new File(filePath));
        }

        if (filePaths != null) {
            for (String s : filePaths) {
                fileList.add(new File(s));
            }
        }

        // One missing path stops the whole setup: the error is logged and shown, and nothing is
        // scanned.
        for (File file : fileList) {
            if (!file.exists()) {
                log.error("file not found : " + file.getAbsolutePath());
                DialogUtils.showDialog(this, getString(StringRes.src_a_flr_restore), getString(StringRes.src_a_flr_not_found_restore_file), 0, true);
                return;
            }
        }

        // toArray fills the presized array, so files keeps the intent order.
        files = new File[fileList.size()];
        files = fileList.toArray(files);

        BackgroundExecutor.execute(scanTask = new ScanTask(this));
    }

    @Override
    protected void begin() {

    }

    @Override
    protected void resume() {

    }

    @Override
    protected void pause() {

    }

    /**
     * Cancelling lets the tasks stop at their next isCancelled check and skip their onPostExecute
     * work.
     */
    @Override
    public void destroy() {
        if (scanTask != null) scanTask.cancel(true);
        if (restoreTask != null) restoreTask.cancel(true);
        if (progressDialog != null) progressDialog.dismiss();
    }

    @Override
    protected void register() {

    }

    @Override
    protected void handleBroadcastMessage(Context context, Intent intent) {

    }

    @Override
    protected void handleMessage(Message msg) {

    }

    @Override
    protected void activityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onCancelClicked(View view) {
        finish();
    }

    private void startRestoreTask() {
        RestoreTask task = new RestoreTask(this, progressDialog);
        BackgroundExecutor.execute(restoreTask = task);
    }

    /**
     * Formats the totals ScanTask gathered; the per-type counts were filled in by
     * FileLockView.setFileTypeCount for each regular file, and the size is the summed byte length
     * made human-readable by Formatter.
     */
    private void showFileInfo(FileLockView.FileStatistics stats) {
        String statsString = getString(StringRes.src_a_fli_dir_file_count_text,
                stats.dirCount,
                stats.fileCount);

        String statsString2 = getString(StringRes.src_a_flr_type_count_text,
                stats.txtCount,
                stats.videoCount,
                stats.audioCount,
                stats.imageCount,
                stats.documentCount,
                stats.etcCount);

        if (restoreType != null) {
            nameLayoutView.setVisibility(View.VISIBLE);
            nameTextView.setText(restoreType);
        }

        restoreInfoTextView.setText(statsString);
        restoreInfo2TextView.setText(statsString2);

        fileInfoTextView.setText(Formatter.formatFileSize(context, stats.totalLength));
    }

    /**
     * Does nothing unless at least one file failed; the message takes the total from getTotalCount
     * plus the failure count, and closing it leaves the activity open so the user can cancel.
     */
    private void showErrorDialog(FileLockView.FileStatistics stats) {
        if (stats.failureCount > 0) {
            DialogUtils.show(this, new AlertDialog.Builder(this)
                    .setTitle(Html.fromHtml(getString(StringRes.error_html,
                            getString(StringRes.src_a_flr_error_restore))))
                    .setMessage(getString(
                            StringRes.src_a_flr_different_key_restore_file,
                            stats.getTotalCount(),
                            stats.failureCount))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create());
        }
    }

    /**
     * Reports RESULT_OK to the caller and closes; reached only when a restore ended with
     * failureCount at zero.
     */
    private void setResultAndFinish(FileLockView.FileStatistics stats) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Static and weakly linked so a pending message does not keep a finished activity alive.
     */
    private static class RestoreHandler extends Handler {
        private final WeakReference activityRef;

        private RestoreHandler(FileLockRestoreActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {
            }
        }
    }

    /**
     * Background walk that only counts: it uses no database or key and fills its own stats object,
     * which onPostExecute hands to showFileInfo.
     */
    private static class ScanTask extends AsyncTask<Void, Object, Void> {
        private final WeakReference activityRef;

        private final FileLockView.FileStatistics stats = new FileLockView.FileStatistics();

        private ScanTask(FileLockRestoreActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        protected void onPreExecute() {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {

            }
        }

        /**
         * Skips the sidecar ".meta" files and the ".nomedia" marker so they are not counted as
         * content; the filter applies only inside directories, so top-level paths from the intent
         * are always counted.
         */
        private static boolean acceptFile(File dir, String name) {
            if (name.endsWith(".meta")) return false;
            if (name.equals(".nomedia")) return false;
            return true;
        }

        /**
         * Recursive depth-first count: each directory adds one to dirCount and recurses into its
         * filtered children, each other entry adds one to fileCount plus its length. A null array
         * from listFiles is skipped. Example: a directory holding a.jpg, a.jpg.meta, .nomedia and
         * b.mp4 gives dirCount 1, fileCount 2.
         */
        private void countFiles(FileLockRestoreActivity activity, File[] files) {
            if (files == null) return;
            if (isCancelled()) return;

            for (File file : files) {
                if (file.isDirectory()) {
                    stats.dirCount++;
                    countFiles(activity, file.listFiles((dir, name) -> {
                        return acceptFile(dir, name);
                    }));
                } else {
                    stats.fileCount++;
                    stats.totalLength += file.length();

                    FileLockView.setFileTypeCount(stats, file);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            // If the activity is gone or finishing nothing is counted, and onPostExecute then does
            // nothing either.
            if (activity != null && !activity.isFinishing()) {
                if (isCancelled()) return null;

                countFiles(activity, activity.files);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                if (isCancelled()) return;

                // The loading dialog is hidden before the totals replace it.
                activity.progressHelper.hide();

                activity.showFileInfo(stats);
            }
        }
    }

    /**
     * Two-phase restore. Phase one checks every file against the current lock key and any failure
     * ends the task before the database is touched; phase two inserts the metadata for each file.
     * onPostExecute then shows the error dialog or finishes with RESULT_OK.
     */
    private static class RestoreTask extends AsyncTask<Void, Object, Void> {
        private final WeakReference activityRef;
        private final ProgressDialog progressDialog;

        private final FileLockView.FileStatistics stats = new FileLockView.FileStatistics();

        private RestoreTask(FileLockRestoreActivity activity, ProgressDialog progressDialog) {
            this.activityRef = new WeakReference(activity);
            this.progressDialog = progressDialog;
        }

        /**
         * Shows the shared dialog in an indeterminate calculating state while doInBackground
         * counts.
         */
        @Override
        protected void onPreExecute() {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                activity.progressDialog.setTitle(StringRes.src_a_flr_calculating_restore);
                progressDialog.setMessage(activity.getString(StringRes.src_a_flr_calculating_restore_file));
                activity.progressDialog.setIndeterminate(true);
                activity.progressDialog.show();
            }
        }

        /**
         * Same count as ScanTask's, repeated because this task's own stats supply the progress
         * maximum; the same example numbers apply.
         */
        private void countFiles(FileLockRestoreActivity activity, File[] files) {
            if (files == null) return;
            if (isCancelled()) return;

            for (File file : files) {
                if (file.isDirectory()) {
                    stats.dirCount++;
                    countFiles(activity, file.listFiles((dir, name) -> {
                        return acceptForCount(dir, name);
                    }));
                } else {
                    stats.fileCount++;
                    stats.totalLength += file.length();

                    FileLockView.setFileTypeCount(stats, file);
                }
            }
        }

        private static boolean acceptForCount(File dir, String name) {
            if (name.endsWith(".meta")) return false;
            if (name.equals(".nomedia")) return false;
            return true;
        }

        /**
         * Runs on the UI thread through the handler; switches the dialog to the restore phase with
         * a fresh bar sized to fileCount.
         */
        private void showCheckingProgress() {
            progressDialog.setTitle(StringRes.src_a_flr_restoring);
            progressDialog.setMessage(null);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(stats.fileCount);
            progressDialog.setProgress(0);
        }

        private static boolean acceptForRestore(File dir, String name) {
            if (name.endsWith(".meta")) return false;
            if (name.equals(".nomedia")) return false;
            return true;
        }

        /**
         * Returns true without change when the database already holds metadata for this file name,
         * treating the entry as restored. Otherwise it reads the sibling "<name>.meta" with the
         * current lock key and inserts a record keyed by the file's absolute path. Returns false
         * for bad metadata, an insert result of -1, or any exception.
         */
        private boolean restoreFile(FileLockRestoreActivity activity, File file) {
            activity.log.debug("-------------------------------------------------------------------------------------");
            activity.log.debug("restore " + (file.isDirectory() ? "dir" : "file") + " >> " + file.getAbsolutePath());
            activity.log.debug("-------------------------------------------------------------------------------------");

            try {
                // The lookup uses the bare file name, not the path, so two same-named files in
                // different folders get the same answer.
                boolean restoreType = (EmergencyDatabaseDao.getFileLockMetadata(activity, file.getName()) == null);

                if (!restoreType) {
                    activity.log.info("metadata is not null. no restore type");
                    return true;
                }

                byte[] fileLockKey = FileLockUtils.getFileLockKey(activity);

                // Metadata sits next to the locked entry with ".meta" appended, e.g. photo.jpg has
                // photo.jpg.meta in the same folder; directories use the same scheme.
                File metaFile = new File(file.getParentFile(), file.getName() + ".meta");
                FileLockMetadata meta = FileLockUtils.jsonToFileLockMetadata(metaFile, fileLockKey);

                if (meta.isBad()) {
                    activity.log.error("meta is bad. >> " + metaFile.getAbsolutePath());
                    return false;
                }

                activity.log.debug("name = " + meta.getName());

                // insert meta data

                long id = EmergencyDatabaseDao.insertFileLockMetadata(
                        activity,
                        meta.getUid(),
                        meta.getType(),
                        file.getAbsolutePath(),
                        meta.getName(),
                        meta.getAlias(),
                        meta.getIv(),
                        meta.getThumbnail());

                if (id == -1) {
                    activity.log.error("failed insert file lock metadata.");
                    return false;
                }
            } catch (Exception e) {
                activity.log.error("failed decyrpt file lock.", e);
                return false;
            }

            return true;
        }

        /**
         * Children are restored before their directory, and the directory itself also goes through
         * restoreFile. Only regular files advance checkedCount and the bar, so the bar tops out at
         * fileCount, while directory failures still add to failureCount.
         */
        private void restoreFiles(FileLockRestoreActivity activity, File[] files) {
            if (files == null) return;
            if (isCancelled()) return;

            for (File file : files) {
                if (file.isDirectory()) {
                    restoreFiles(activity, file.listFiles((dir, name) -> {
                        return acceptForRestore(dir, name);
                    }));

                    if (!restoreFile(activity, file)) {
                        stats.failureCount++;
                    }
                } else {
                    stats.checkedCount++;

                    // The activity goes first because onProgressUpdate reads the values by
                    // position: activity, file name, checked count.
                    publishProgress(activity, file.getName(), stats.checkedCount);

                    if (!restoreFile(activity, file)) {
                        stats.failureCount++;
                    }
                }
            }
        }


        @Override
        protected Void doInBackground(Void... params) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            if (activity != null && !activity.isFinishing()) {
                if (isCancelled()) return null;

                // Recounted here so the progress maximum reflects what is on disk now rather than
                // ScanTask's earlier numbers.
                countFiles(activity, activity.files);

                activity.log.debug("max = " + stats.fileCount);

                // check key file by file
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setTitle(StringRes.src_a_flr_checking_restore);
                        progressDialog.setMessage(null);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setMax(stats.fileCount);
                        progressDialog.setProgress(0);
                    }
                });

                // Counters are reset after counting so the check phase starts from zero.
                stats.checkedCount = 0;
                stats.failureCount = 0;

                checkFiles(activity, activity.files);

                // A single failing file ends the task before any insert, so onPostExecute sees
                // failureCount above zero and shows the error dialog instead of finishing.
                if (stats.failureCount > 0) {
                    activity.log.error("failed check key >> " + stats.failureCount);
                    return null;
                }

                activity.log.debug("max = " + stats.fileCount);

                // 실제 동작
                activity.handler.post(() -> showCheckingProgress());

                // Reset again so checkedCount drives the restore bar from 0 and failureCount only
                // reflects restore failures.
                stats.checkedCount = 0;
                stats.failureCount = 0;

                restoreFiles(activity, activity.files);
            }

            return null;
        }

        // true if the file decrypts with the current key or needs no check
        private boolean checkFileKey(FileLockRestoreActivity activity, File file) {
            CipherInputStream cipherInputStream = null;
            try {
                // Same shortcut as restoreFile: an existing record for this name counts as a pass
                // without reading anything.
                boolean restoreType = (EmergencyDatabaseDao.getFileLockMetadata(activity, file.getName()) == null);

                if (!restoreType) {
                    activity.log.info("metadata is not null. no restore type");
                    return true;
                }

                byte[] fileLockKey = FileLockUtils.getFileLockKey(activity);

                String extension = FileUtils.getFilenameExtension(file.getName());
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                File metaFile = new File(file.getParentFile(), file.getName() + ".meta");
                // Parsing the metadata with the current key is the first test; a bad result fails
                // the entry before any content is read.
                FileLockMetadata meta = FileLockUtils.jsonToFileLockMetadata(metaFile, fileLockKey);

                if (meta.isBad()) {
                    activity.log.error("meta is bad. >> " + metaFile.getAbsolutePath());
                    return false;
                }

                // Directories and empty files pass once their metadata reads cleanly, since there
                // is no content to decrypt.
                if (file.isDirectory()) return true;

                if (file.length() == 0) {
                    return true;
                }

                Cipher cipher = null;

                if (mimeType != null && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) {
                    cipher = Cipher.getInstance("AES/CTR/NoPadding");
                }

                if (cipher == null) {
                    cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                }

                // The key comes from the lock key bytes and the IV from the metadata, so both must
                // match how the file was encrypted.
                SecretKeySpec keySpec = new SecretKeySpec(fileLockKey, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(meta.getIv());

                cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

                cipherInputStream = new CipherInputStream(new FileInputStream(file), cipher);

                // At most one 16-byte AES block is read; the result rests on no exception being
                // thrown along the way, and the bytes are not examined.
                byte[] decryptBuffer = new byte[16];

                cipherInputStream.read(decryptBuffer);
            } catch (Exception e) {
                activity.log.error("failed decyrpt file lock.", e);
                return false;
            } finally {
                // Closing the cipher stream also closes the underlying FileInputStream; close
                // errors are ignored because the result is already decided.
                if (cipherInputStream != null) {
                    try {
                        cipherInputStream.close();
                    } catch (IOException ignored) {

                    }
                }
            }

            return true;
        }

        private static boolean acceptForCheck(File dir, String name) {
            if (name.endsWith(".meta")) return false;
            if (name.equals(".nomedia")) return false;
            return true;
        }

        /**
         * Same walk order as restoreFiles: children first, then the directory itself, with only
         * regular files counted toward progress.
         */
        private void checkFiles(FileLockRestoreActivity activity, File[] files) {
            if (files == null) return;
            if (isCancelled()) return;

            for (File file : files) {
                if (file.isDirectory()) {
                    checkFiles(activity, file.listFiles((dir, name) -> {
                        return acceptForCheck(dir, name);
                    }));

                    if (!checkFileKey(activity, file)) {
                        stats.failureCount++;
                    }
                } else {
                    stats.checkedCount++;

                    publishProgress(activity, file.getName(), stats.checkedCount);

                    if (!checkFileKey(activity, file)) {
                        stats.failureCount++;
                    }
                }
            }
        }

        /**
         * Runs on the UI thread with the values passed to publishProgress; the max is reapplied
         * each time from stats.fileCount, which no longer changes once counting has finished.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) values[0];

            progressDialog.setMessage((String) values[1]);
            progressDialog.setMax(stats.fileCount);
            progressDialog.setProgress((Integer) values[2]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            FileLockRestoreActivity activity = (FileLockRestoreActivity) activityRef.get();

            // Nothing is shown if the activity finished meanwhile or the task was cancelled, and
            // destroy then dismisses the dialog.
            if (activity != null && !activity.isFinishing()) {
                if (isCancelled()) return;

                progressDialog.dismiss();

                if (stats.failureCount > 0) {
                    activity.showErrorDialog(stats);
                } else {
                    activity.setResultAndFinish(stats);
                }
            }
        }
    }
}
