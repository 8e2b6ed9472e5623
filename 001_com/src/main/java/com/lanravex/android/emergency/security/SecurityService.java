/*
 * Runs a background service that queues file-lock jobs and handles them one at a time. A job can
 * lock files by encrypting them with AES, release them by decrypting, or copy already locked
 * files. Jobs arrive through the binder's generateFileLock, wait in queue, and startNextTask hands
 * the head job to a FileLockTask on a single-thread executor. The task totals the selection,
 * rebuilds the tree under a root directory through generateFile, and writes a ".meta" JSON side
 * file and a database row for each locked output. Status goes to remote callbacks, local
 * broadcasts and notification 7; the service stops itself once the queue is empty.
 */
package com.lanravex.android.emergency.security;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import com.lanravex.android.emergency.activity.BaseService;
import com.lanravex.android.emergency.http.database.EmergencyDatabaseDao;
import com.lanravex.android.emergency.security.FileLockUtils.ProgressState;
import com.lanravex.android.emergency.security.SecurityInterface.SecurityStub;
import com.lanravex.android.emergency.service.UserNotificationCenter;

import app.config.EmergencyApplication;
import app.config.StringRes;

import app.util.CryptoHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import app.util.BitmapUtil;
import app.util.DeviceSession;
import app.util.FileUtils;
import app.util.ImageUtil;
import app.util.MediaHelper;
import app.util.NotificationUtils;
import app.util.UuidUtils;

public class SecurityService extends BaseService
{
    private static final Logger logger = Logger.getLogger(SecurityService.class);

    public static final boolean SERVICE_FOREGROUND = true;

    /**
     * Sent as a local broadcast, with the job under the "lockInfo" extra, when broadcastStatus
     * receives the End state.
     */
    public static final String ACTION_SECURITY_FILE_LOCK_GENERATED = "com.lanravex.android.emergency.security.ACTION_SECURITY_FILE_LOCK_GENERATED";
    /**
     * Sent as a local broadcast, with the job under the "lockInfo" extra, when broadcastStatus
     * receives the Cancel state (see forceStop).
     */
    public static final String ACTION_SECURITY_FILE_LOCK_CANCELLED = "com.lanravex.android.emergency.security.ACTION_SECURITY_FILE_LOCK_CANCELLED";
    /**
     * The only action forceStopReceiver listens for; receiving it runs forceStop.
     */
    public static final String ACTION_SECURITY_FILE_LOCK_FORCE_STOP = "com.lanravex.android.emergency.security.ACTION_SECURITY_FILE_LOCK_FORCE_STOP";

    private EmergencyApplication appContext;
    private Context context;

    private UserNotificationCenter notificationFactory;
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Holds pending jobs plus the running one. The head is the running job and is removed only by
     * its own task when it ends, so size() counts the running job too. Vector synchronizes each
     * single call; compound checks go through startNextTask's lock.
     */
    private final Vector queue = new Vector();
    /**
     * A single worker thread, together with the currentTask guard, keeps jobs strictly sequential.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the thread that creates the service. It is used to post the End notification and to
     * handle message 1.
     */
    private final Handler handler = new ServiceHandler(this);
    /**
     * Non-null while a job runs. It is read and written under the service monitor in startNextTask
     * and at the end of FileLockTask.run.
     */
    private FileLockTask currentTask;

    /**
     * Created in onCreate; registered remote listeners for status updates.
     */
    private RemoteCallbackList callbacks;
    /**
     * Time of the last progress publish. Zero means nothing has been published yet. It is shared
     * by all files and jobs of this instance, so throttling carries across them.
     */
    private long lastProgressTime;

    private Notification notification;
    /**
     * Null until startForegroundNotification first runs. After that it is non-null, which makes
     * later calls to that method return at once.
     */
    private Boolean foreground;

    private BroadcastReceiver forceStopReceiver;

    /**
     * Writes the JSON side file `file` for the locked output `dest` and inserts the matching
     * database row. The row's uid is dest's file name. name, alias and thumbnail go into the JSON
     * encrypted with key via CryptoHelper, and the IV is stored as Base64. type, thumbnail and
     * alias are added only when non-null, while name must be non-null. The database call is given
     * the arguments as passed. Returns true only when the JSON is written and the insert does not
     * return -1; any exception is logged and gives false.
     */
    public static boolean createAndInsertMetadata(Context context, File file, File dest, String mimeType, String name, String alias, byte[] key, byte[] iv, byte[] thumbnail)
    {
        String uid = dest.getName();

        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        FileOutputStream outputStream = null;
        try
        {
            // Creating a missing file first matters because canWrite reports false for a path that
            // does not exist.
            if (!file.exists())
            {
                file.createNewFile();
            }

            if (!file.canWrite())
            {
                logger.error("file not granted write permission. >> " + file.getAbsolutePath());

                return false;
            }

            JsonObject object = new JsonObject();
            object.addProperty("uid", uid);
            object.addProperty("name", CryptoHelper.getInstance().encrypt(name.getBytes(), key, CryptoHelper.Algorithm.class).getValue());
            object.addProperty("iv", Base64.encodeToString(iv, Base64.DEFAULT));
            object.addProperty("path", dest.getAbsolutePath());

            if (mimeType != null)
            {
                object.addProperty("type", mimeType);
            }

            if (thumbnail != null)
            {
                object.addProperty("thumbnail", CryptoHelper.getInstance().encrypt(thumbnail, key, CryptoHelper.Algorithm.class).getValue());
            }

            if (alias != null)
            {
                object.addProperty("alias", CryptoHelper.getInstance().encrypt(alias.getBytes(), key, CryptoHelper.Algorithm.class).getValue());
            }

            String json = gson.toJson(object);

            // FileOutputStream truncates the file, so an existing side file is fully replaced by
            // the new JSON.
            outputStream = new FileOutputStream(file);
            outputStream.write(json.getBytes());

            // The insert runs after the JSON is written. If it fails, the side file stays on disk
            // even though false is returned.
            long result = EmergencyDatabaseDao.insertFileLockMetadata(context, uid, mimeType, dest.getAbsolutePath(), name, alias, iv, thumbnail);

            if (result == -1)
            {
                logger.error("failed insert file lock metadata.");

                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            logger.error("", ex);
        }
        finally
        {
            // Close errors are ignored because the return value is already decided.
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch(IOException e)
            {
            }
        }

        return false;
    }

    /**
     * One queued job. running is cleared by forceStop from another thread. It is polled before
     * each entry in the tree walks and before each buffer write in generateFile, so a stop takes
     * effect mid-file.
     */
    private class FileLockTask implements Runnable
    {
        SecurityFileLockInfo lockInfo;
        boolean running = true;

        public FileLockTask(SecurityFileLockInfo lockInfo)
        {
            this.lockInfo = lockInfo;
        }

        /**
         * All three name filters reject names ending in ".meta", so side files are never copied,
         * counted or deleted as if they were payload files.
         */
        private static boolean acceptCopyEntry(File dir, String name)
        {
            if (name.endsWith(".meta"))
            {
                return false;
            }

            return true;
        }

        /**
         * Same rule as acceptCopyEntry, applied to the size and count pass.
         */
        private static boolean acceptCalcEntry(File dir, String name)
        {
            if (name.endsWith(".meta"))
            {
                return false;
            }

            return true;
        }

        /**
         * Same rule as acceptCopyEntry, applied to the deletion pass. As a result, .meta files are
         * left inside source directories during clearing.
         */
        private static boolean acceptClearEntry(File dir, String name)
        {
            if (name.endsWith(".meta"))
            {
                return false;
            }

            return true;
        }

        /**
         * Deletes the source tree after a successful job. Directories are cleared depth-first, and
         * a directory is itself deleted only when clearDir is true. run calls this twice: first
         * with false, which removes every file, then with true, which removes the directories.
         * File.delete removes only empty directories, so a directory still holding .meta files
         * survives. After each file deletion, MediaHelper is asked to rescan the path if its type
         * qualifies.
         */
        private void clearOriginals(SecurityFileLockInfo lockInfo, boolean clearDir, File... files)
        {
            if (files == null)
            {
                return;
            }

            for (File file : files)
            {
                if (file.isDirectory())
                {
                    File[] clist = file.listFiles((dir, name) -> {
                        return acceptClearEntry(dir, name);
                    });

                    clearOriginals(lockInfo, clearDir, clist);

                    if (clearDir)
                    {
                        logger.debug("clear dir >> " + file.getPath());

                        file.delete();
                    }
                }
                else
                {
                    boolean result = file.delete();
                    logger.debug("delete org file >> " + result + " >> " + file.getAbsolutePath());

                    // In release mode the source file's name is the uid of its locked entry, so
                    // its database row is removed by that name.
                    if (lockInfo.isRelease())
                    {
                        int count = EmergencyDatabaseDao.deleteFileLockMetadata(context, file.getName());

                        if (count > 0)
                        {
                            File metaFile = new File(file.getParentFile(), file.getName() + ".meta");
                            // The side file is parsed before it is deleted because its stored type
                            // decides whether a media rescan is needed.
                            FileLockMetadata metadata = FileLockUtils.jsonToFileLockMetadata(metaFile);

                            if (metaFile.exists())
                            {
                                metaFile.delete();
                            }

                            if (MediaHelper.isMediaScanFile(metadata.getType()))
                            {
                                MediaHelper.scanFile(context, file);
                            }
                        }
                    }
                    else if (MediaHelper.isMediaScanFile(file))
                    {
                        MediaHelper.scanFile(context, file);
                    }
                }
            }
        }

        /**
         * Mirrors the selection under parent. Each directory is counted and given a new name: the
         * stored plain name in release mode, or a random UUID otherwise. generateFile creates that
         * directory, and the walk then recurses into its non-.meta children. Plain files are
         * counted and processed straight into parent. generateFile's return value is ignored here;
         * failures are tracked only through makeFailed.
         */
        private void processFiles(SecurityFileLockInfo lockInfo, File parent, File... files)
        {
            logger.debug("dir >> " + parent);

            if (files == null)
            {
                return;
            }

            File newParent;
            for (File file : files)
            {
                if (running == false)
                {
                    return;
                }

                if (file.isDirectory())
                {
                    logger.debug("d >> dir: " + parent + " | " + file.getName());

                    lockInfo.setDirCount(lockInfo.getDirCount() + 1);

                    if (lockInfo.isRelease())
                    {
                        FileLockMetadata metadata = EmergencyDatabaseDao.getFileLockMetadata(context, file.getName());
                        // Without stored metadata the plain name cannot be recovered. The job is
                        // marked failed and the remaining entries at this level are abandoned.
                        if (metadata == null)
                        {
                            logger.error("release meta is nul. " + file.getName());
                            lockInfo.setMakeFailed(true);
                            return;
                        }
                        newParent = new File(parent, metadata.getName());
                    }
                    else
                    {
                        newParent = new File(parent, UuidUtils.getRandUUID());
                    }

                    // Passes newParent as the target so generateFile's directory branch creates
                    // it, and writes its side file when locking.
                    generateFile(lockInfo, newParent, file);

                    File[] clist = file.listFiles((dir, name) -> {
                        return acceptCopyEntry(dir, name);
                    });

                    processFiles(lockInfo, newParent, clist);
                }
                else
                {
                    logger.debug("f >> dir: " + parent + " | " + file.getName());

                    lockInfo.setFileCount(lockInfo.getFileCount() + 1);

                    generateFile(lockInfo, parent, file);
                }
            }
        }

        /**
         * Pre-pass over the same selection that totals file count, directory count and byte
         * length. The counts feed the "(n/m)" notification text. For example, two selected files
         * of 3 and 5 bytes give calculateFileCount 2 and calculateLength 8.
         */
        private void calculateFiles(SecurityFileLockInfo lockInfo, File... files)
        {
            if (files == null)
            {
                return;
            }

            for (File file : files)
            {
                if (running == false)
                {
                    return;
                }

                if (file.isDirectory())
                {
                    lockInfo.setCalculateDirCount(lockInfo.getCalculateDirCount() + 1);

                    File[] clist = file.listFiles((dir, name) -> {
                        return acceptCalcEntry(dir, name);
                    });

                    calculateFiles(lockInfo, clist);

                }
                else
                {
                    long length = file.length();

                    lockInfo.setCalculateLength(lockInfo.getCalculateLength() + length);
                    lockInfo.setCalculateFileCount(lockInfo.getCalculateFileCount() + 1);
                }
            }
        }

        /**
         * Handles one entry. Copy mode reuses the source's stored type, thumbnail, IV and name,
         * and copies the bytes unchanged. Generate mode takes the name from the file, guesses the
         * type from its extension and draws a fresh IV. Release mode reads the stored metadata
         * keyed by the locked file's name. Returns true on success. On failure it sets makeFailed
         * and may delete the partial output. Any exception is logged and ends in the failure path
         * of the finally block.
         */
        private boolean generateFile(SecurityFileLockInfo lockInfo, File newDir, File file)
        {
            FileInputStream fis = null;
            OutputStream os = null;
            boolean result = false;
            boolean stopped = false;
            byte[] iv = null;
            String type = null;
            File output = null;
            byte[] thumbnail = null;

            try
            {
                long length = file.length();

                byte[] key = FileLockUtils.getFileLockKey(context);

                String title;
                String name;
                FileLockMetadata meta;

                if (lockInfo.isCopy())
                {
                    meta = EmergencyDatabaseDao.getFileLockMetadata(context, file.getName());

                    if (meta == null)
                    {
                        logger.error("copy metadata is null. >> " + file.getName());
                        // Returning here leaves output null, so the finally block only marks the
                        // job failed.
                        return false;
                    }

                    type = meta.getType();
                    thumbnail = meta.getThumbnail();
                    iv = meta.getIv();
                    name = meta.getName();
                    title = context.getString(StringRes.src_s_s_make_title, context.getString(StringRes.src_a_sm_copy));
                }
                else if (lockInfo.isRelease() == false)
                {
                    meta = null;
                    name = file.getName();
                    title = context.getString(StringRes.src_s_s_make_title, context.getString(StringRes.src_a_sm_generate));

                    String extension = FileUtils.getFilenameExtension(file.getName());
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

                    // 16 bytes matches the AES block size, which IvParameterSpec needs for both
                    // CBC and CTR.
                    iv = new byte[16];
                    SecureRandom random = new SecureRandom();
                    random.nextBytes(iv);
                }
                else
                {
                    meta = EmergencyDatabaseDao.getFileLockMetadata(context, file.getName());

                    if (meta == null)
                    {
                        logger.error("copy metadata is null. >> " + file.getName());
                        return false;
                    }

                    type = meta.getType();
                    thumbnail = meta.getThumbnail();
                    iv = meta.getIv();
                    name = meta.getName();
                    title = context.getString(StringRes.src_s_s_make_title, context.getString(StringRes.src_a_sm_release));
                }

                File metaFile = null;
                if (file.isDirectory() == false)
                {
                    // Per-file fields are set before the StartFile broadcast so listeners see the
                    // file now being processed.
                    lockInfo.setFilePath(file.getAbsolutePath());

                    lockInfo.setName(name);
                    lockInfo.setProgress(0);

                    notifyStatus(SecurityService.this, lockInfo, ProgressState.StartFile);

                    // Release restores the stored plain name. Lock and copy use a fresh UUID name
                    // with a "<uuid>.meta" sibling, which is the path + ".meta" layout
                    // updateMetadata relies on.
                    if (lockInfo.isRelease())
                    {
                        output = new File(newDir, meta.getName());

                        metaFile = new File(file.getParentFile(), file.getName() + ".meta");
                    }
                    else
                    {
                        output = new File(newDir, UuidUtils.getRandUUID());
                        metaFile = new File(newDir, output.getName() + ".meta");
                    }

                    logger.debug("\ttype = " + type);

                    String msg = title;
                    // processFiles increments fileCount before this call, so the first of three
                    // files shows "title..(1/3)". A single selected file shows "title.. " instead.
                    if (lockInfo.getCalculateFileCount() > 1)
                    {
                        msg = title + "..(" + lockInfo.getFileCount() + "/" + lockInfo.getCalculateFileCount() + ")";
                    }
                    else
                    {
                        msg = title + ".. ";
                    }

                    updateNotificationText(msg, name);

                    Bitmap bitmap = null;

                    fis = new FileInputStream(file);

                    // Copy writes the ciphertext unchanged. The new entry keeps the source's IV
                    // and thumbnail, but its metadata is recorded under a new UUID.
                    if (lockInfo.isCopy())
                    {
                        os = new FileOutputStream(output);
                    }
                    else
                    {
                        Cipher cipher = null;

                        // The mode is chosen from the type, and release gets the type from stored
                        // metadata, so decryption uses the same mode as encryption did. CTR adds
                        // no padding, so output length equals input length. The CBC fallback pads
                        // with PKCS5 up to the next 16-byte multiple: for example, a 20-byte file
                        // encrypts to 32 bytes.
                        if (type != null)
                        {
                            // video and audio use CTR mode, everything else falls back to CBC below
                            if (type.startsWith("video") || type.startsWith("audio"))
                            {
                                cipher = Cipher.getInstance("AES/CTR/NoPadding");

                                bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), 1);
                                if (bitmap == null)
                                {
                                    // The embedded-picture fallback is tried only when generating,
                                    // because only then is the source readable plaintext.
                                    if (type.startsWith("audio")
                                            && lockInfo.isRelease() == false
                                            && lockInfo.isCopy() == false)
                                    {
                                        bitmap = MediaHelper.getMediaMetadataPicture(file.getAbsolutePath());
                                    }
                                }
                            }
                            else if (type.startsWith("image"))
                            {
                                bitmap = ThumbnailUtils.createImageThumbnail(file.getAbsolutePath(), 1);
                            }

                            // Runs for every non-null type, replacing any thumbnail gathered so
                            // far with the result for this bitmap. The bitmap is then released.
                            thumbnail = BitmapUtil.toByteArray(bitmap);
                            ImageUtil.releaseImage(bitmap);
                            logger.debug("thumbnail size = " + (thumbnail == null ? null : thumbnail.length));
                        }

                        if (cipher == null)
                        {
                            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        }

                        SecretKeySpec skey = new SecretKeySpec(key, "AES");
                        IvParameterSpec paramSpec = new IvParameterSpec(iv);
                        // Release decrypts with the same key and the stored IV; every other mode
                        // reaches this point only when encrypting.
                        if (lockInfo.isRelease())
                        {
                            cipher.init(Cipher.DECRYPT_MODE, skey, paramSpec);
                        }
                        else
                        {
                            cipher.init(Cipher.ENCRYPT_MODE, skey, paramSpec);
                        }
                        // CipherOutputStream writes the final block, including CBC padding, only
                        // on close, and that close happens in the finally block.
                        os = new CipherOutputStream(new FileOutputStream(output), cipher);
                    }

                    byte[] buffer = new byte[8192];
                    long nread = 0;
                    int len = 0;
                    // Reads in 8192-byte chunks and checks running before each write. Progress is
                    // reported after every chunk but throttled in updateProgressNotification. An
                    // empty file never enters the loop, so no progress is published for it.
                    while ((len = fis.read(buffer)) != -1)
                    {
                        if (running == false)
                        {
                            // stopped tells the finally block this failure came from a stop
                            // request, which changes whether the output is deleted.
                            stopped = true;
                            logger.warn("stopped.");
                            return false;
                        }

                        nread += len;

                        os.write(buffer, 0, len);

                        updateProgress(SecurityService.this, lockInfo, length, nread);
                    }
                }
                else
                {
                    type = "directory";
                    // Releasing a directory only creates it under its plain name; the mkdirs
                    // result is ignored. The locked directory's side file is removed only when
                    // deleteOnSuccess is set. No metadata is written.
                    if (lockInfo.isRelease())
                    {
                        boolean created = newDir.mkdirs();
                        if (lockInfo.isDeleteOnSuccess())
                        {
                            metaFile = new File(file.getParent(), file.getName() + ".meta");

                            if (metaFile.exists())
                            {
                                metaFile.delete();
                            }
                        }

                        logger.debug("\tcreate release directory >> " + newDir.getAbsolutePath() + " >> " + created);
                        result = true;
                        return true;
                    }
                    else
                    {
                        // A locked directory's side file sits next to it as "<uuid>.meta", and the
                        // recorded path is the directory itself.
                        metaFile = new File(newDir.getParent()
                                    , newDir.getName() + ".meta");
                        output = newDir;

                        logger.debug("\tcreate directory >> " + newDir.getAbsolutePath() + " >> " + newDir.mkdirs());
                    }
                }

                // Uses the task's own lockInfo, which is the same object every caller passes in.
                // Only lock and copy record metadata; in release, reaching this point means
                // success.
                if (this.lockInfo.isRelease() == false)
                {
                    result = createAndInsertMetadata(context, metaFile, output, type, name, null, key, iv, thumbnail);
                }
                else
                {
                    result = true;
                }

                logger.debug("\tresult success ? " + result);

                return result;
            }
            catch (Exception e)
            {
                logger.error("", e);
            }
            finally
            {
                try
                {
                    if (fis != null) fis.close();
                }
                catch (IOException e)
                {
                }

                try
                {
                    // A close failure here sets result false, so the code below treats the entry
                    // as failed.
                    if (os != null) os.close();
                }
                catch (IOException e)
                {
                    logger.error("", e);
                    result = false;
                }

                if (result)
                {
                    // On success, the source file is rescanned when its type is one MediaHelper
                    // scans.
                    if (file.isFile()
                        && MediaHelper.isMediaScanFile(type)
                    )
                    {
                        MediaHelper.scanFile(context, file);
                    }
                }
                else
                {
                    if (lockInfo.isMakeFailed() == false)
                    {
                        lockInfo.setMakeFailed(true);
                    }

                    // The output is deleted after any stop, and after any lock or copy failure. A
                    // release failure not caused by a stop keeps the partial output. File.delete
                    // does not remove a non-empty directory.
                    if (output != null && (stopped == false && lockInfo.isRelease()) == false)
                    {
                        boolean deleted = output.delete();
                        logger.debug("output deleted ["+ deleted + "] >> " + output.getAbsolutePath());
                    }
                }
            }
            // Reached only after an exception is caught; every other path returns inside the try
            // block.
            return false;
        }

        /**
         * Job lifecycle. It broadcasts Start, resolves the root directory and builds the
         * selection, then totals it and processes it. If deleteOnSuccess is set, the job was not
         * stopped and nothing failed, the originals are cleared. Every exception is caught, so the
         * queue cleanup below always runs.
         */
        @Override
        public void run()
        {
            logger.info("===========================================================================================");
            logger.info("generate file lock ...");
            logger.info("\t lockInfo = " + lockInfo);
            logger.info("===========================================================================================");

            try
            {
                notifyStatus(SecurityService.this, lockInfo, ProgressState.Start);

                File rootDir = null;

                if (lockInfo.isRelease())
                {
                    // In release mode currentPath holds a Uri string that is resolved to a file
                    // path; otherwise it is already a path.
                    String path = FileUtils.getRealPath(context, Uri.parse(lockInfo.getCurrentPath()));

                    rootDir = new File(path);
                }
                else
                {
                    rootDir = new File(lockInfo.getCurrentPath());
                }

                logger.debug("root dir >> " + rootDir.getAbsolutePath());

                String mode = null;

                // Copy is checked first, so a job flagged as both copy and release is treated as
                // copy for this label.
                if (lockInfo.isCopy())
                {
                    mode = getString(StringRes.src_a_sm_copy);
                }
                else if (lockInfo.isResotre())
                {
                    mode = getString(StringRes.src_v_fl_restore);
                }
                else if (lockInfo.isRelease())
                {
                    mode = getString(StringRes.src_a_sm_release);
                }
                else
                {
                    mode = getString(StringRes.src_a_sm_generate);
                }

                getString(StringRes.src_s_s_lock_copy_ing_title, mode);

                String msg = getString(StringRes.src_s_s_lock_ready);
                updateNotificationText(msg, null);
                // Clearing the ticker stops later progress updates from re-announcing the
                // notification.
                notificationBuilder.setTicker(null);

                // Each Uri is resolved to a path. If resolving fails, the exception abandons the
                // job and falls through to the cleanup below.
                File[] files = new File[lockInfo.getUris().size()];
                for (int i = 0; i < files.length; i++)
                {
                    Uri uri = (Uri) lockInfo.getUris().get(i);
                    File file = new File(FileUtils.getRealPath(context, uri));

                    logger.debug("add file path >> " + file.getAbsolutePath());

                    files[i] = file;
                }

                calculateFiles(lockInfo, files);

                processFiles(lockInfo, rootDir, files);

                if (running && lockInfo.isDeleteOnSuccess())
                {
                    logger.info("delete on success ... " + rootDir);
                    
                    if (lockInfo.isMakeFailed())
                    {
                        logger.warn("make is failed. skip clear loop.");
                    }
                    else
                    {
                        clearOriginals(lockInfo, false, files);
                        clearOriginals(lockInfo, true, files);
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("", e);
            }

            // Removal runs after a failure too. After a force stop the queue is already clear and
            // nothing is removed.
            queue.remove(lockInfo);

            // Uses the same monitor as startNextTask, so a job enqueued from a binder thread
            // cannot be missed between clearing currentTask and checking the queue.
            synchronized (SecurityService.this)
            {
                currentTask = null;
                startNextTask();
            }
            
            // If startNextTask already began another job, the queue is non-empty and the service
            // stays alive.
            if (queue.isEmpty())
            {
                // After a force stop running is false: Cancel has already been sent, so End is
                // skipped, but the service still stops.
                if (running)
                {
                    // Posting moves the End callbacks and broadcast onto the handler's thread.
                    handler.post(() -> {
                        notifyEnded();
                    });
                }

                stopSelf();
            }
        }

        private void notifyEnded()
        {
            notifyStatus(SecurityService.this, lockInfo, ProgressState.End);
        }

    }

    /**
     * Holds the service only weakly, so a pending message does not keep a destroyed service alive.
     * Message 1 stops the service only if no job is queued or running.
     */
    private static class ServiceHandler extends Handler
    {
        private final WeakReference serviceRef;

        private ServiceHandler(SecurityService ms)
        {
            this.serviceRef = new WeakReference(ms);
        }

        @Override
        public void handleMessage(Message msg)
        {
            SecurityService service = (SecurityService)serviceRef.get();
            if (service == null)
            {
                return;
            }

            switch(msg.what)
            {
                case 1:
                {
                    if (getQueue(service).isEmpty())
                    {
                        logger.info("shutdown security service.");

                        service.stopSelf();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Binder entry points run on binder threads. Null callbacks are ignored. generateFileLock
     * enqueues the job and starts it at once if no job is running.
     */
    private final SecurityStub binder = new SecurityStub()
    {
        @Override
        public void registerCallback(SecurityCallback callback)
        {
            if (callback != null)
            {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(SecurityCallback callback)
        {
            if (callback != null)
            {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void generateFileLock(SecurityFileLockInfo lockInfo) throws RemoteException
        {
            queue.add(lockInfo);

            startNextTask();
        }

        @Override
        public int getGenerateQueueSize() throws RemoteException
        {
            // Includes the job currently running, because that job stays at the head of the queue
            // until it finishes.
            return queue.size();
        }
    };
    
    /**
     * Starts the head job only when none is running. The head stays in the queue until its task
     * removes it. The log counts waiting jobs as size minus one: three queued jobs with one
     * running logs 2, and an empty queue logs -1.
     */
    private synchronized void startNextTask()
    {
        if (queue.isEmpty() == false && currentTask == null)
        {
            currentTask = new FileLockTask((SecurityFileLockInfo) queue.get(0));

            executor.execute(currentTask);
        }
        else
        {
            logger.info("waiting... " + (queue.size()-1));
        }
    }

    /**
     * Flags the running task to stop and drops all queued jobs. Cancel is then broadcast for the
     * interrupted job. Because the queue is already empty, the task's end-of-run code finds
     * nothing to remove and stops the service.
     */
    private void forceStop()
    {
        logger.warn("===============================================================================");
        logger.warn("force stop >> " + queue.size());
        logger.warn("===============================================================================");

        if (currentTask != null)
        {
            currentTask.running = false;
        }

        queue.clear();

        if (currentTask != null)
        {
            broadcastStatus(currentTask.lockInfo, ProgressState.Cancel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        logger.debug("onBind >> " + intent);

        return binder;
    }
    
    /**
     * Creates the callback list and registers the force-stop receiver. Binder and receiver use
     * depend on both existing.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        context = this;
        appContext = (EmergencyApplication) getApplicationContext();

        logger.debug("onCreate()");

        notificationFactory = new UserNotificationCenter(this, forceStopReceiver);

        initNotificationManager();

        callbacks = new RemoteCallbackList<>();

        registerForceStopReceiver();
    }

    private void initNotificationManager()
    {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * A start request while security is disabled stops the service immediately instead of going
     * foreground. START_STICKY is returned in both cases.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        logger.debug("onStartCommand() >> ");

        if (DeviceSession.isSecurityEnable(this) == false)
        {
            logger.info("service is not granted. shutdown service.");

            stopSelf();

            return START_STICKY;
        }

        setupNotification(intent);

        return START_STICKY;
    }

    /**
     * notificationBuilder stays null until this runs, and every notification update dereferences
     * it. A job therefore needs this start path to have run first.
     */
    private void setupNotification(Intent intent)
    {
        notificationBuilder = notificationFactory.createSecurityNotificationBuilder();
        notification = notificationFactory.createSecurityNotification(notificationBuilder);

        startForegroundNotification(7);
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        logger.debug("onUnbind >> " + intent);

        return true;
    }
    
    /**
     * Records the state on the job and notifies every remote callback. A failing callback is
     * logged and skipped. beginBroadcast must not be nested, so the list is locked; this matters
     * because progress arrives from the worker thread while Cancel and End arrive from others.
     * Only Cancel and End also go out as local broadcasts.
     */
    private void broadcastStatus(SecurityFileLockInfo lockInfo, ProgressState state)
    {
        lockInfo.setStatus(state);

        synchronized (callbacks)
        {
            int n = callbacks.beginBroadcast();

            for (int i = 0; i < n; i++)
            {
                try
                {
                    ((SecurityCallback)callbacks.getBroadcastItem(i)).onFileLockStatus(lockInfo);
                }
                catch(RemoteException e)
                {
                    logger.error("", e);
                }
            }

            callbacks.finishBroadcast();
        }

        Intent intent;
        switch(state)
        {
            case Cancel:
                intent = new Intent(ACTION_SECURITY_FILE_LOCK_CANCELLED);
                intent.putExtra("lockInfo", (Serializable) lockInfo);

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            case End:
                intent = new Intent(ACTION_SECURITY_FILE_LOCK_GENERATED);
                intent.putExtra("lockInfo", (Serializable) lockInfo);

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
        }
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this process can trigger a force
     * stop.
     */
    private void registerForceStopReceiver()
    {
        forceStopReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                logger.debug("broadcast action >> " + intent.getAction());

                if (intent.getAction().equals(ACTION_SECURITY_FILE_LOCK_FORCE_STOP))
                {
                    forceStopService(SecurityService.this);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SECURITY_FILE_LOCK_FORCE_STOP);

        LocalBroadcastManager.getInstance(this).registerReceiver(forceStopReceiver, filter);
    }

    /**
     * Runs its body only on the first call, because foreground is non-null afterwards. It posts
     * the notification under 7 and then calls startForeground with the given id, which
     * setupNotification passes as 7.
     */
    private void startForegroundNotification(int id)
    {
        if (foreground != null)
        {
            return ;
        }

        if (foreground != null && foreground.booleanValue())
        {
            stopForeground(true);

            foreground = false;

            NotificationUtils.cancel(this, id);
        }

        Notification notification = this.notification;

        NotificationUtils.notify(this, 7, notification);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        else
        {
            startForeground(id, notification);
        }
        foreground = true;
    }

    /**
     * Leaves foreground only if it was entered, but always cancels notification 7.
     */
    private void stopForegroundNotification()
    {
        if (foreground != null && foreground.booleanValue())
        {
            stopForeground(true);

            foreground = false;
        }

        NotificationUtils.cancel(this, 7);
    }
    
    /**
     * Leaves foreground, unregisters the receiver and discards handler messages and runnables that
     * have not yet run.
     */
    @Override
    public void onDestroy()
    {
        logger.debug("onDestroy()");

        stopForegroundNotification();
        
        if (forceStopReceiver != null)
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(forceStopReceiver);
            forceStopReceiver= null;
        }

        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }


    /**
     * startForegroundService requires the service to call startForeground soon after starting.
     * onStartCommand does this through setupNotification, except when it stops the service
     * instead.
     */
    public static void startService(Context context, Intent intent)
    {
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Each text change also resets the progress bar to none (max 0, not indeterminate).
     */
    private void updateNotificationText(String title, String text)
    {
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setProgress(0, 0, false);

        NotificationUtils.notify(context, 7, notificationBuilder.build());
    }

    /**
     * Publishes at most about once per second, plus the very first call. The percentage truncates:
     * 4096 of 16384 bytes gives 25. lockInfo's progress is updated only when a publish happens, so
     * listeners see sampled values.
     */
    private void updateProgressNotification(SecurityFileLockInfo lockInfo, long max, long progress)
    {
        if (lastProgressTime == 0
            || (System.currentTimeMillis() - lastProgressTime) > 1000)
        {
            int p = (int)(((double)progress/(double)max) * 100);
            notificationBuilder.setProgress(100, p, false);
            NotificationUtils.notify(context, 7, notificationBuilder.build());

            lockInfo.setProgress(progress);
            broadcastStatus(lockInfo, ProgressState.Running);

            lastProgressTime = System.currentTimeMillis();
        }
    }

    /**
     * The static bridges below let the inner task and receiver call the service's private members
     * through an explicit instance.
     */
    static void forceStopService(SecurityService service)
    {
        service.forceStop();
    }

    static void notifyStatus(SecurityService service, SecurityFileLockInfo lockInfo, ProgressState state)
    {
        service.broadcastStatus(lockInfo, state);
    }

    static void updateNotificationText(SecurityService service, String title, String text)
    {
        service.updateNotificationText(title, text);
    }

    static void updateProgress(SecurityService service, SecurityFileLockInfo lockInfo, long max, long progress)
    {
        service.updateProgressNotification(lockInfo, max, progress);
    }

    /**
     * Renames a locked entry. The JSON is rebuilt from meta with the new name, encrypted by the
     * current key, and thumbnail and alias are re-encrypted when present. The database row's
     * "name" column gets the plain name. Returns false for null meta, a missing or unwritable side
     * file, an update result of -1, or any exception.
     */
    public static boolean updateMetadata(Context context, FileLockMetadata meta, String name)
    {
        if (meta == null)
        {
            return false;
        }

        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        FileOutputStream outputStream = null;
        try
        {
            // Locked outputs keep their side file at output path + ".meta". This holds for both
            // files and directories as generateFile writes them.
            File metaFile = new File(meta.getPath() + ".meta");

            if (metaFile.exists() == false)
            {
                logger.error("metadata is not found. " + metaFile.getAbsolutePath());

                return false;
            }

            if (metaFile.canWrite() == false)
            {
                logger.error("file not granted write permission. >> " + metaFile.getAbsolutePath());

                return false;
            }

            byte[] key = FileLockUtils.getFileLockKey(context);

            JsonObject object = new JsonObject();
            object.addProperty("uid", meta.getUid());
            object.addProperty("name", CryptoHelper.getInstance().encrypt(name.getBytes(), key, CryptoHelper.Algorithm.class).getValue());
            object.addProperty("iv", Base64.encodeToString(meta.getIv(), Base64.DEFAULT));
            object.addProperty("path", meta.getPath());

            if (meta.getType() != null)
            {
                object.addProperty("type", meta.getType());
            }

            if (meta.getThumbnail() != null)
            {
                object.addProperty("thumbnail", CryptoHelper.getInstance().encrypt(meta.getThumbnail(), key, CryptoHelper.Algorithm.class).getValue());
            }

            if (meta.getAlias() != null)
            {
                object.addProperty("alias", CryptoHelper.getInstance().encrypt(meta.getAlias().getBytes(), key, CryptoHelper.Algorithm.class).getValue());
            }

            String json = gson.toJson(object);

            outputStream = new FileOutputStream(metaFile);
            outputStream.write(json.getBytes());

            ContentValues values = new ContentValues();
            values.put("name", name);

            long result = EmergencyDatabaseDao.updateFileLockMetadata(context, meta.getUid(), values);

            if (result == -1)
            {
                logger.error("failed insert file lock metadata.");

                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            logger.error("", ex);
        }
        finally
        {
            try
            {
                if (outputStream != null)
                {
                    outputStream.close();
                }
            }
            catch(IOException e)
            {
            }
        }

        return false;
    }

    /**
     * Package-level static accessors that expose the service's logger, callbacks, queue, context,
     * handler, builder and task start to other classes in this package.
     */
    static Logger getLogger()
    {
        return logger;
    }

    static RemoteCallbackList getCallbacks(SecurityService service)
    {
        return service.callbacks;
    }

    static Vector getQueue(SecurityService service) {return service.queue;}

    static Context getContext(SecurityService service) { return service.context;}

    static Handler getHandler(SecurityService service) { return service.handler;}

    static NotificationCompat.Builder getNotificationBuilder(SecurityService service) { return service.notificationBuilder;}

    static void runNextTask(SecurityService service) { service.startNextTask();}
}
