/*
 * Builds a report of what changed among the installed applications, uploads it, and keeps a
 * snapshot to compare the next run against. doInBackgroundWork reads the previous snapshot with
 * readAppMap, then scans every installed package. For each one it writes a JSON object into a
 * private file and marks it new, update or none by comparing the version code, the joined launcher
 * labels and the joined icon MD5s. Packages that exist only in the snapshot are added as remove
 * entries. uploadApps then gzips the file and posts it, and only a response whose result is
 * "success" makes the listener write the current map back through saveApps and writeAppMap.
 */
package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Base64;

import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.EmergencyApplication;
import app.http.HttpRequest;
import app.http.HttpRequestOptions;
import app.http.MultipartPart;
import app.util.AppUtils;
import app.util.BitmapUtil;
import app.util.ConversionUtils;
import app.util.DeviceSession;
import app.util.FileUtils;
import app.util.GzipUtils;
import app.util.ImageUtil;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Runs as a BaseAsyncTask, so the scan and the upload request both start from doInBackgroundWork;
 * progress is published once per scanned package, with no value.
 */
public class SyncTaskInstalledApplication extends BaseAsyncTask {

    /**
     * Icons are resized to this width and height before their bytes are hashed and sent, and the
     * pair is also reported as the "resolution" string.
     */
    public static final int DEFAULT_ICON_WIDTH = 100;

    public static final int DEFAULT_ICON_HEIGHT = 100;

    /**
     * When false, new packages are reported without icon data, and a change that affects only
     * icons writes no act objects; label changes still carry icons.
     */
    private final boolean sendAppImage;

    private final EmergencyApplication app;

    private static final transient Logger logger = Logger.getLogger(SyncTaskInstalledApplication.class);


    /**
     * Defaults to no icon upload and no finish listener.
     */
    public SyncTaskInstalledApplication(Context context) {
        this(context, false);
    }

    public SyncTaskInstalledApplication(Context context, boolean sendAppImage) {
        this(context, null, sendAppImage);
    }

    /**
     * The application context must be an EmergencyApplication, whose config supplies the upload
     * URL.
     */
    public SyncTaskInstalledApplication(Context context, OnFinishedListener onFinishedListener, boolean sendAppImage) {
        super(context, onFinishedListener);
        this.sendAppImage = sendAppImage;
        app = (EmergencyApplication) context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
        // no-op
    }

    @Override
    protected Boolean doInBackgroundWork(Void... params) {
        long start = System.currentTimeMillis();
        // The report is opened through openFileOutput by its bare name, so it lands in
        // getFilesDir(), where f points; f is kept for the size log and for deletion in finally.
        File f = new File(context.getFilesDir(), "sync_installed_apps.json");
        JsonWriter jsonWriter = null;
        // null here means no snapshot exists or it could not be read; every package is then
        // reported as new and no remove entries are produced.
        Map<String, AppInfo> prevAppMap = readAppMap();
        Map<String, AppInfo> currAppMap = new HashMap<>();

        boolean sended = false;

        // Phone and message handler lists are fetched once before the loop and used to set appType
        // for each new or updated package.
        List<ResolveInfo> phoneIntetnetList = AppUtils.getPhoneApps(context);
        List<ResolveInfo> messageIntetnetList = AppUtils.getMessageApps(context);

        try {
            //  write file save
            jsonWriter = new JsonWriter(new OutputStreamWriter(context.openFileOutput(f.getName(), Context.MODE_PRIVATE)));

            int size = 0;
            jsonWriter.setIndent("    ");
            // Maps a package name to its main-launcher ResolveInfo entries; a package missing from
            // it is written with launcher false and gets a single act built from its app label and
            // app icon.
            Map<String, List<ResolveInfo>> mainLauncherMap = AppUtils.getMainLaucherMap(context);
            List<ApplicationInfo> installList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            logger.info("## Starting....apps scan >>  " + installList.size() + " sendAppImage:" + sendAppImage);
            size = installList.size();
            jsonWriter.beginObject();
            jsonWriter.name("datas");
            jsonWriter.beginArray();
            for (int i = 0; i < size; i++) {
                String packageName = "";
                // Cancellation is checked before each package; returning FALSE still runs finally,
                // so the partial file is deleted and no upload or snapshot write happens.
                if (isCancelled()) {
                    logger.debug("apps scan is cancelled. !");
                    return Boolean.FALSE;
                }

                publishProgress();

                ApplicationInfo info = installList.get(i);
                if (info == null) {
                    continue;
                }
                packageName = info.packageName;
                // Packages whose PackageInfo can't be obtained are skipped and left out of
                // currAppMap, so if they were in the snapshot they are reported as removed.
                PackageInfo packageInfo = AppUtils.getPackageInfo(context, info.packageName);
                if (packageInfo == null) {
                    continue;
                }

                AppInfo appInfo = null;

                // appInfo holds the snapshot entry and stays null for a package seen for the first
                // time.
                if (prevAppMap != null && prevAppMap.containsKey(packageName)) {
                    appInfo = prevAppMap.get(packageName);
                }

                int versionCode = packageInfo.versionCode;
                List<AppLaucherActInfo > actInfos = null;

                String labels = "";
                String md5s = "";

                String label = AppUtils.geAppLabel(context, packageName);
                actInfos = new ArrayList<AppLaucherActInfo>();

                if (mainLauncherMap.containsKey(packageName)) {
                    List<ResolveInfo> resInfos = (List<ResolveInfo>)mainLauncherMap.get(packageName);
                    // With more than one launcher activity, each activity gets its own act with
                    // its own label and icon, and labels and md5s are joined in activity order,
                    // e.g. "Mail" and "Calendar" give "MailCalendar"; with exactly one activity,
                    // the app label and app icon are used instead.
                    if (resInfos.size() > 1) {
                        for (ResolveInfo resInfo : resInfos) {
                            AppLaucherActInfo actInfo = new AppLaucherActInfo();
                            actInfo.setLabel(AppUtils.geActLabel(context, packageName, resInfo.activityInfo.name));
                            labels += actInfo.getLabel();
                            logger.debug("\t\tlabel >>>>>>> " + actInfo.getLabel() + " :" + resInfo.activityInfo.name);
                            Bitmap icon = BitmapUtil.toBitmap(AppUtils.getAppIcon(context, packageName, resInfo.activityInfo.name));
                            icon = BitmapUtil.resize(icon, DEFAULT_ICON_WIDTH, DEFAULT_ICON_HEIGHT);
                            // The icon bytes are captured before the bitmap is released; only the
                            // byte array is kept in the act.
                            byte[] _bi = BitmapUtil.toByteArray(icon);
                            ImageUtil.releaseImage(icon);

                            actInfo.setIconData(_bi);
                            actInfo.setMd5(ConversionUtils.md5(_bi));
                            md5s += actInfo.getMd5();
                            actInfos.add(actInfo);
                        }
                    } else {
                        AppLaucherActInfo actInfo = new AppLaucherActInfo();
                        actInfo.setLabel(label);
                        labels = actInfo.getLabel();
                        Bitmap icon = BitmapUtil.toBitmap(AppUtils.getAppIcon(context, packageName));
                        icon = BitmapUtil.resize(icon, DEFAULT_ICON_WIDTH, DEFAULT_ICON_HEIGHT);
                        byte[] _bi = BitmapUtil.toByteArray(icon);
                        actInfo.setIconData(_bi);
                        ImageUtil.releaseImage(icon);
                        actInfo.setMd5(ConversionUtils.md5(_bi));
                        md5s = actInfo.getMd5();
                        actInfos.add(actInfo);
                    }
                } else {
                    AppLaucherActInfo actInfo = new AppLaucherActInfo();
                    actInfo.setLabel(label);
                    labels = actInfo.getLabel();
                    Bitmap icon = BitmapUtil.toBitmap(AppUtils.getAppIcon(context, packageName));
                    icon = BitmapUtil.resize(icon, DEFAULT_ICON_WIDTH, DEFAULT_ICON_HEIGHT);
                    byte[] iconData = BitmapUtil.toByteArray(icon);
                    actInfo.setIconData(iconData);
                    ImageUtil.releaseImage(icon);
                    actInfo.setMd5(ConversionUtils.md5(iconData));
                    md5s = actInfo.getMd5();
                    actInfos.add(actInfo);
                }


                boolean isChangeInfo = false;
                if (appInfo != null) {
                    // A change needs a snapshot entry, and the comparison uses the snapshot's
                    // getLabels and getMd5s, which join values the same way as here; e.g. a
                    // previous "MailCalendar" against a current "Mail" counts as a change even
                    // with the same versionCode.
                    isChangeInfo = appInfo.getVersionCode() != versionCode || !appInfo.getLabels().equals(labels) || !appInfo.getMd5s().equals(md5s);
                }
                jsonWriter.beginObject();
                jsonWriter.name("packageName").value(packageName);
                String type = "";
                // Full details are written only for new or changed packages; an unchanged one gets
                // just packageName and type "none", and its snapshot entry is carried over as it
                // is into currAppMap.
                if (isChangeInfo || appInfo == null) {
                    // For an update these keep the snapshot's joined labels and MD5s so the act
                    // loop can tell which part changed; for a new package they equal the current
                    // values.
                    String _labels = labels;
                    String _md5s = md5s;
                    if (appInfo != null) {
                        _labels = appInfo.getLabels();
                        _md5s = appInfo.getMd5s();
                    }

                    type = isChangeInfo ? "update" : "new";
                    // A fresh AppInfo replaces the snapshot entry so the stored snapshot holds the
                    // current version, system flag and acts.
                    appInfo = new AppInfo();
                    appInfo.setPackageName(packageName);
                    appInfo.setVersionCode(versionCode);
                    appInfo.setSystem((info.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM);
                    jsonWriter.name("label").value(label);
                    jsonWriter.name("versionCode").value(appInfo.getVersionCode());
                    jsonWriter.name("system").value(appInfo.isSystem());
                    jsonWriter.name("launcher").value(mainLauncherMap.containsKey(packageName));
                    jsonWriter.name("installedDate").value(packageInfo.firstInstallTime);
                    // N: normal app, P: phone app, M: message app
                    String appType = "N";
                    // Both lists are always scanned, so a package that handles both phone and
                    // message intents ends up as "M".
                    for (ResolveInfo resolveInfo : phoneIntetnetList) {
                        if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                            appType = "P";
                            break;
                        }
                    }

                    for (ResolveInfo resolveInfo : messageIntetnetList) {
                        if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                            appType = "M";
                            break;
                        }

                    }

                    jsonWriter.name("appType").value(appType);
                    jsonWriter.name("acts");
                    jsonWriter.beginArray();
                    for (AppLaucherActInfo actInfo :actInfos){
                        // Act objects are written for every act of a new package, but for an
                        // update only when the labels changed or, with sendAppImage on, the MD5s
                        // changed; e.g. an update caused only by versionCode writes an empty acts
                        // array.
                        if (type.equals("new") || type.equals("update") && sendAppImage && !_md5s.equals(md5s)|| type.equals("update") && !_labels.equals(labels)){
                            jsonWriter.beginObject();
                            jsonWriter.name("label").value(actInfo.getLabel());
                            // Icon, resolution and md5 follow the same rule, except that a new
                            // package carries them only when sendAppImage is true, so with it off
                            // a new package gets acts with labels only.
                            if (type.equals("new") && sendAppImage || type.equals("update")  && sendAppImage && !_md5s.equals(md5s) || type.equals("update") && !_labels.equals(labels)) {
                                String dataString = Base64.encodeToString(actInfo.getIconData(), Base64.NO_WRAP);
                                jsonWriter.name("icon").value(dataString);
                                jsonWriter.name("resolution").value(DEFAULT_ICON_WIDTH + "x" + DEFAULT_ICON_HEIGHT);
                                jsonWriter.name("md5").value(actInfo.getMd5());
                                logger.debug("icon " + dataString);
                            }
                            jsonWriter.endObject();
                        }
                    }
                    jsonWriter.endArray();
                    // iconData is still held in memory here, but that field is transient and is
                    // dropped when the map is serialized.
                    appInfo.setAppLaucherActInfos(actInfos);
                } else {
                    type = "none";
                }
                jsonWriter.name("type").value(type);

                logger.debug("[" + (i+1) + "/" + size + "] scan application >> [" + packageName + "] type=" + type);
                jsonWriter.endObject();

                // Every package that passed the null checks goes into currAppMap, whether new,
                // updated or unchanged, so it can serve as the next snapshot.
                currAppMap.put(packageName, appInfo);
            }

            // availabe remove package is exists
            if (prevAppMap != null) {
                // A package counts as removed when its snapshot name is missing from currAppMap;
                // these entries carry only type and packageName and go into the same datas array.
                for (Map.Entry<String, AppInfo> entry : prevAppMap.entrySet()) {
                    AppInfo prevAppInfo = entry.getValue();
                    if (!currAppMap.containsKey(prevAppInfo.getPackageName())) {
                        logger.debug("removed package >> " + prevAppInfo.getPackageName());
                        jsonWriter.beginObject();
                        jsonWriter.name("type").value("remove");
                        jsonWriter.name("packageName").value(prevAppInfo.getPackageName());
                        jsonWriter.endObject();
                    }
                }
            }

            jsonWriter.endArray();
            jsonWriter.endObject();
            // The writer is closed before the upload so the file is complete when it is
            // compressed; the close in finally covers the exception and cancel paths.
            jsonWriter.close();
            logger.info("scan finished. " + (System.currentTimeMillis() - start) + " ms. fileSize = " + Formatter.formatFileSize(context, f.length()));
            // currAppMap is handed to the upload listener, which writes it as the new snapshot
            // only on a success response.
            uploadApps(currAppMap, f);

            // sended becomes true once uploadApps returns, including its early return after a
            // failed compression; the server's answer does not affect this result.
            sended = true;
        } catch (Exception e) {
            // Any exception during the scan or the upload setup is logged, and the task returns
            // false.
            logger.error("", e);
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException e) {
                    // ignore !
                }
            }

            // Both maps are cleared and the uncompressed report is deleted on every path; the
            // compressed copy made by uploadApps is not touched here, and resourceClear removes
            // it.
            if (prevAppMap != null) {
                prevAppMap.clear();
            }

            currAppMap.clear();
            // delete
            f.delete();
        }

        return sended;
    }


    /**
     * Static bridge that lets the anonymous listener in uploadApps write the snapshot through the
     * private writeAppMap.
     */
    static void saveApps(SyncTaskInstalledApplication task, Map<String, AppInfo> appInfos) {
        task.writeAppMap(appInfos);
    }

    static Logger getLogger() {
        return logger;
    }

    //  upload server
    private void uploadApps(final Map<String, AppInfo> appMap, File file) {
        // On API 30 and above the compressed copy goes to the common document directory, otherwise
        // next to the JSON report in the files directory.
        File zipFile = resolveDataFile("sync_installed_apps_compressed.json", file);

        // If compression fails nothing is sent and the snapshot stays as it was, so the next run
        // reports the same differences again.
        if (!GzipUtils.compress(file, zipFile)) {
            logger.error("[sync-request] compress failed.");
            return;
        }

        HttpRequest httpRequest = new HttpRequest();
        // Posts as multipart with the user token parameters and the gzip file as the "data" part,
        // and expects a JSON response.
        httpRequest.setUrl(app.getConfig().getHttpUrl(context, "/device/user/mdm/sync/installed/apps.do"))
                .setMethod(HttpRequestOptions.HttpMethod.POST)
                .setUseRequestBackground(false)
                .setMultipartRequest(true)
                .setResponseBody(HttpRequestOptions.ResponseType.JSON)
                .addParameterMap(DeviceSession.getUserTokenParameterMap(context))
                .addMultipartData(new MultipartPart("data", 1, zipFile.getName()));

        httpRequest.setListener(new HttpRequestOptions.HttpResponseListener() {
            @Override
            public void onFailure(HttpRequest request) {
                logger.error("onFailure");
            }

            @Override
            public void onSuccess(HttpRequest request, Object result) {
                logger.info("onSuccess");
                try {
                    JSONObject jobj = (JSONObject) result;
                    String resultString = jobj.getString("result");
                    // Only a literal "success" in the result field saves the new snapshot; any
                    // other value, a missing field, or onFailure leaves the old snapshot, so the
                    // next scan repeats the same comparison.
                    if (resultString.equals("success")) {
                        logger.debug("upload success.");
                        saveApps(SyncTaskInstalledApplication.this, appMap);
                    } else {
                        logger.error("upload failed. response result >> " + resultString);
                    }
                } catch (Exception ex) {
                    logger.error("", ex);
                }
            }
        });

        httpRequest.execute(context);
    }

    private File resolveDataFile(String filename, File f) {
        File returnFile = null;

        // Only the exact compressed-report name is handled here; any other name resolves to
        // installed_apps.dat, with f used as a file in the first case and as a directory in the
        // second.
        if (filename.equals("sync_installed_apps_compressed.json")) {
            if (Build.VERSION.SDK_INT >= 30) {
                returnFile = new File(FileUtils.commonDocumentDirPath(""), "sync_installed_apps_compressed.json");
            } else {
                returnFile = new File(f.getParent(), "sync_installed_apps_compressed.json");
            }
        } else {
            if (Build.VERSION.SDK_INT >= 30) {
                returnFile = new File(FileUtils.commonDocumentDirPath(""), "installed_apps.dat");
            } else {
                returnFile = new File(f.toString(), "installed_apps.dat");
            }
        }

        return returnFile;
    }

    @SuppressWarnings("unchecked")
    private Map<String, AppInfo> readAppMap() {
        Map<String, AppInfo> map = null;

        // Only the name of the resolved file is used: existence is checked in getFilesDir() and
        // the stream is opened with openFileInput, so the snapshot is read from the files
        // directory on every API level.
        File file = resolveDataFile("installed_apps.dat", context.getFilesDir());
        if (!new File(context.getFilesDir(), file.getName()).exists()) {
            return null;
        }

        ObjectInputStream ois = null;
        try {
            FileInputStream fis = context.openFileInput(file.getName());

            ois = new ObjectInputStream(fis);
            // A read or cast failure is logged and leaves map null, so the next scan treats all
            // packages as new, just as when no file exists.
            map = (Map<String, AppInfo>) ois.readObject();
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                }
            }
        }

        return map;
    }

    private void writeAppMap(Map<String, AppInfo> map) {
        // As in readAppMap only the name is used, so openFileOutput overwrites installed_apps.dat
        // in the files directory on every API level.
        File f = resolveDataFile("installed_apps.dat", context.getFilesDir());
        ObjectOutputStream oos = null;
        try {
            FileOutputStream fos = context.openFileOutput(f.getName(), Context.MODE_PRIVATE);

            oos = new ObjectOutputStream(fos);
            oos.writeObject(map);
            oos.flush();
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Deletes the snapshot and the compressed report, looking for the report in the same
     * API-dependent place uploadApps writes it; after this the next scan reports every package as
     * new.
     */
    public static void resourceClear(Context context) {
        File filePayload = null;
        if (Build.VERSION.SDK_INT >= 30) {
            filePayload = new File(context.getFilesDir(), "installed_apps.dat");
            filePayload.delete();
            filePayload = new File(FileUtils.commonDocumentDirPath(""), "sync_installed_apps_compressed.json");
            filePayload.delete();
        } else {
            filePayload = new File(context.getFilesDir(), "installed_apps.dat");
            filePayload.delete();
            filePayload = new File(context.getFilesDir(), "sync_installed_apps_compressed.json");
            filePayload.delete();
        }
    }

    /**
     * Snapshot entry for one package; each act keeps its label and icon MD5 so later runs can
     * compare the joined values without storing icons.
     */
    public static class AppInfo implements Serializable {
        /**
         * A fixed serialVersionUID keeps a stored snapshot deserializable while the class's fields
         * stay compatible.
         */
        private static final long serialVersionUID = 4258553164041635643L;

        private String packageName;
        private int versionCode;
        private boolean system;
        private List<AppLaucherActInfo> appLaucherActInfos;

        // no-args
        public AppInfo() {
        }

        /**
         * @return the appLaucherActInfos
         */
        public List<AppLaucherActInfo> getAppLaucherActInfos() {
            return appLaucherActInfos;
        }

        /** 현재 라벨 문자열 모두를 이어 붙여 반환한다. */
        public String getLabels() {
            // Returns "" for a null or empty act list.
            String labels = "";
            if (appLaucherActInfos != null && !appLaucherActInfos.isEmpty()) {
                for (AppLaucherActInfo info : appLaucherActInfos) {
                    labels += info.getLabel();
                }
            }

            return labels;
        }

        /** 현재 아이콘 md5 문자열 모두를 이어 붙여 반환한다. */
        public String getMd5s() {
            // Returns "" for a null or empty act list, so the comparison sees a change unless the
            // current joined MD5s are also empty.
            String md5s = "";
            if (appLaucherActInfos != null && !appLaucherActInfos.isEmpty()) {
                for (AppLaucherActInfo info : appLaucherActInfos) {
                    md5s += info.getMd5();
                }
            }

            return md5s;
        }

        /**
         * @return the packageName
         */
        public String getPackageName() {
            return packageName;
        }

        /**
         * @return the versionCode
         */
        public int getVersionCode() {
            return versionCode;
        }

        /**
         * @return the system
         */
        public boolean isSystem() {
            return system;
        }

        /**
         * @param appLaucherActInfos the appLaucherActInfos to set
         */
        public void setAppLaucherActInfos(List<AppLaucherActInfo> appLaucherActInfos) {
            this.appLaucherActInfos = appLaucherActInfos;
        }

        /**
         * @param packageName the packageName to set
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        /**
         * @param system the system to set
         */
        public void setSystem(boolean system) {
            this.system = system;
        }

        /**
         * @param versionCode the versionCode to set
         */
        public void setVersionCode(int versionCode) {
            this.versionCode = versionCode;
        }

    }


    /**
     * One launcher entry: label and md5 are serialized into the snapshot, but iconData is
     * transient, so after readAppMap it is null and only freshly scanned acts have icon bytes.
     */
    public static class AppLaucherActInfo implements Serializable {
        private String label;
        private transient byte[] iconData;
        private String md5;

        public AppLaucherActInfo() {
        }

        public byte[] getIconData() {
            return iconData;
        }

        public String getLabel() {
            return label;
        }

        public String getMd5() {
            return md5;
        }

        public void setIconData(byte[] iconData) {
            this.iconData = iconData;
        }

        public void setLabel(String label) {
            this.label = label;
        }


        public void setMd5(String md5) {
            this.md5 = md5;
        }
    }
}
