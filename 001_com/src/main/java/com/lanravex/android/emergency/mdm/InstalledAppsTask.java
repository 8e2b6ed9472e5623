/*
 * Builds a JSON description of one installed package: its label, version code, system flag,
 * whether it has a launcher entry, first install time, a phone/message/other type code, and an
 * "acts" array of launcher entries. doInBackgroundWork does all the work and returns TRUE or
 * FALSE. On success the text is kept in json and read afterwards through getData. Any failure
 * leaves json null.
 */
package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.util.Base64;

import app.config.EmergencyApplication;

import com.lanravex.android.emergency.mdm.SyncTaskInstalledApplication.AppInfo;
import com.lanravex.android.emergency.mdm.SyncTaskInstalledApplication.AppLaucherActInfo;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import app.util.AppUtils;
import app.util.BitmapUtil;
import app.util.ConversionUtils;
import app.util.ImageUtil;

/**
 * 설치된 어플리케이션 정보를 JSON 으로 구성
 */
public class InstalledAppsTask extends BaseAsyncTask {

    private static final Logger logger = Logger.getLogger(InstalledAppsTask.class);

    private final EmergencyApplication appContext;

    private final String packageName;
    /**
     * When false, each act entry carries only its label and the icon, resolution and md5 fields
     * are left out, although the icons are still loaded and hashed.
     */
    private final boolean sendAppImage;

    /**
     * Set only when the whole document was written, so it stays null if the task failed or has not
     * run.
     */
    private String json;

    public InstalledAppsTask(Context context, String packageName, boolean sendAppImage,
                             OnFinishedListener listener) {
        super(context, listener);

        this.packageName = packageName;
        this.sendAppImage = sendAppImage;

        appContext = (EmergencyApplication) context.getApplicationContext();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Forwards to the typed worker, and its Boolean becomes this task's result.
        return doInBackgroundWork((Void[]) params);
    }

    @Override
    protected Boolean doInBackgroundWork(Void... params) {
        logger.info("## Starting....notify new instaled apps  >>  " + packageName + " sendAppImage:" + sendAppImage);

        StringWriter sw = null;
        JsonWriter writer = null;

        try {
            sw = new StringWriter();
            writer = new JsonWriter(sw);
            // Four-space indentation makes the logged and returned JSON multi-line, not a compact
            // single line.
            writer.setIndent("    ");

            List<ResolveInfo> phoneApps = AppUtils.getPhoneApps(context);
            List<ResolveInfo> messageApps = AppUtils.getMessageApps(context);
            // Keyed by package name: a present key means the package has a launcher entry, and the
            // list size decides below whether each activity is reported separately.
            Map<String, List<ResolveInfo>> launcherApps = AppUtils.getMainLaucherMap(context);

            // An unknown package makes getApplicationInfo throw NameNotFoundException, which the
            // catch below turns into a FALSE result.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(packageName, 0);

            if (ai == null) {
                logger.warn("not installed package !");
                return Boolean.FALSE;
            }

            final String pname = ai.packageName;

            PackageInfo packageInfo = AppUtils.getPackageInfo(context, pname);

            if (packageInfo == null) {
                return Boolean.FALSE;
            }

            int versionCode = packageInfo.versionCode;
            String label = AppUtils.geAppLabel(context, pname);
            List<AppLaucherActInfo> actInfos = new ArrayList<>();

            // Only packages with two or more launcher activities get one act per activity, each
            // with its own label and icon. A package with one launcher activity, or none, goes to
            // the else branch and is described by the app label and app icon. For example, an app
            // exposing two launcher activities yields an acts array of two objects, and an app
            // with one yields a single object.
            if (launcherApps.containsKey(pname) && launcherApps.get(pname).size() > 1) {
                List<ResolveInfo> listResolveInfo = launcherApps.get(pname);

                String totalActLabel = "";

                for (ResolveInfo resolve : listResolveInfo) {
                    AppLaucherActInfo actInfo = new AppLaucherActInfo();
                    actInfo.setLabel(AppUtils.geActLabel(context, pname, resolve.activityInfo.name));
                    totalActLabel += actInfo.getLabel();

                    logger.debug("\t\tlabel >> " + actInfo.getLabel() + " :" + resolve.activityInfo.name);

                    Bitmap icon = BitmapUtil.toBitmap(AppUtils.getAppIcon(context, pname, resolve.activityInfo.name));
                    // Icons are scaled to 100x100 so that the md5 and the "resolution" value
                    // written later describe the same image.
                    icon = BitmapUtil.resize(icon, 100, 100);

                    byte[] data = BitmapUtil.toByteArray(icon);
                    // The bitmap is released once its bytes are taken, and only the byte array is
                    // kept on the act info.
                    ImageUtil.releaseImage(icon);

                    actInfo.setIconData(data);
                    actInfo.setMd5(ConversionUtils.md5(data));

                    totalActLabel += actInfo.getMd5();
                    actInfos.add(actInfo);
                }
            } else { //Application label
                AppLaucherActInfo appActInfo = new AppLaucherActInfo();
                appActInfo.setLabel(label);

                String totalActLabel = appActInfo.getLabel();

                Bitmap icon = BitmapUtil.toBitmap(AppUtils.getAppIcon(context, pname));
                icon = BitmapUtil.resize(icon, 100, 100);

                byte[] data = BitmapUtil.toByteArray(icon);
                appActInfo.setIconData(data);
                ImageUtil.releaseImage(icon);

                appActInfo.setMd5(ConversionUtils.md5(data));
                totalActLabel += appActInfo.getMd5();

                actInfos.add(appActInfo);
            }

            writer.beginObject();
            writer.name("packageName").value(pname);

            AppInfo syncAppInfo = new AppInfo();
            syncAppInfo.setPackageName(pname);
            syncAppInfo.setVersionCode(versionCode);
            // FLAG_SYSTEM is bit 0, so the masked value is either 0 or 1 and comparing with 1
            // tests that bit.
            syncAppInfo.setSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) == 1);

            writer.name("label").value(label);
            writer.name("versionCode").value(syncAppInfo.getVersionCode());
            writer.name("system").value(syncAppInfo.isSystem());
            writer.name("launcher").value(launcherApps.containsKey(pname));
            writer.name("installedDate").value(packageInfo.firstInstallTime);

            //App type
            String appType = "N";

            // Phone apps are checked first and message apps second without resetting appType, so a
            // package found in both lists ends as "M" and one found in neither stays "N".
            for (ResolveInfo item : phoneApps) {
                ActivityInfo actInfo = item.activityInfo;

                if (actInfo.packageName.equals(pname)) {
                    appType = "P";
                    break;
                }
            }

            for (ResolveInfo item : messageApps) {
                ActivityInfo actInfo = item.activityInfo;

                if (actInfo.packageName.equals(pname)) {
                    appType = "M";
                    break;
                }
            }

            writer.name("appType").value(appType);

            //app act label info
            writer.name("acts");
            writer.beginArray();
            for (AppLaucherActInfo actInfo : actInfos) {
                writer.beginObject();
                writer.name("label").value(actInfo.getLabel());

                if (sendAppImage) {
                    byte[] data = actInfo.getIconData();
                    // Base64.DEFAULT inserts line breaks into long output, so the icon string
                    // contains newlines inside the JSON value.
                    String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                    writer.name("icon").value(base64);
                    writer.name("resolution").value("100x100");
                    writer.name("md5").value(actInfo.getMd5());
                }

                writer.endObject();
            }
            writer.endArray();
            writer.endObject();

            json = sw.toString();

            logger.debug("json data >> " + json);

            writer.close();

            return Boolean.TRUE;
        } catch (Exception err) {
            // Any exception, including IO errors from the writer, is logged and ends in FALSE with
            // json left unset.
            logger.error("", err);
        } finally {
            // Closes the writer on every exit path, and the IOException is swallowed so a close
            // failure cannot replace the method's result.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }

        return Boolean.FALSE;
    }

    public String getData() {
        // Returns null unless doInBackgroundWork completed with TRUE.
        return json;
    }
}
