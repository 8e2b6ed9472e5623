package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.apache.log4j.Logger;

import app.config.StringRes;

/**
 * Location Provider 활성화 여부를 점검하고 사용자를 설정 화면으로 유도하기 위한 헬퍼 클래스입니다.
 * <p>
 * Provider 활성화 여부를 체크하고 사용자 안내 다이얼로그를 띄우는 로직을 제공합니다.
 * </p>
 */
public class LocationSettingsHelper {
    private static final Logger log = Logger.getLogger(LocationSettingsHelper.class);

    /**
     * 위치 Provider(GPS/NETWORK)가 활성화되어 있는지 확인하고,
     * 비활성화라면 사용자에게 설정 화면으로 이동하도록 다이얼로그를 표시합니다.
     *
     * <p>
     * 이 메서드는 startActivityForResult 없이 "설정으로 이동"만 제공하는 버전입니다.
     * </p>
     *
     * @param activity  호출 컨텍스트가 되는 Activity
     * @param message   다이얼로그 메시지
     * @return          사용 가능한 Provider가 있으면 true, 없으면 false
     */
    public static boolean validAndShowRedirectLocationEnabled(final Activity activity, String message) {
        // requestCode 0 means a plain startActivity, so no result comes back to the Activity.
        return validAndShowRedirectLocationEnabled(activity, message, 0);
    }

    /**
     * 특정 Provider(목록)가 활성화되어 있는지 확인하고,
     * 비활성화라면 사용자에게 위치 설정 화면(ACTION_LOCATION_SOURCE_SETTINGS)으로 이동하도록 다이얼로그를 표시합니다.
     *
     * <p>
     * providerList를 전달하지 않으면 기본적으로 GPS 또는 NETWORK 중 하나라도 활성화되어 있으면 통과합니다.
     * </p>
     * <p>
     * 예) providerList가 ["gps"]라면 gps가 활성화되어 있어야만 통과합니다.
     * </p>
     *
     * @param activity  호출 컨텍스트가 되는 Activity
     * @param message   다이얼로그 메시지
     * @param requestCode 설정 화면에서 결과를 받기 위한 requestCode.
     *                    0 이면 startActivityForResult 없이 startActivity로 이동합니다.
     * @param providerList 확인할 Provider 목록 (예: LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
     *
     * @return 조건을 만족하면 true, 아니면 false
     */
    public static boolean validAndShowRedirectLocationEnabled(final Activity activity, String message, final int requestCode, final String... providerList) {
        // Returns false as soon as the dialog is shown. Callers must check again after the user
        // returns, e.g. in onActivityResult when a nonzero requestCode was given.
        if (!isLocationProviderEnabled(activity, providerList)) {
            DialogUtils.show(activity, new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(StringRes.settings),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // 0 is reserved for the no-result path, so it cannot
                                            // be used as a real request code.
                                            if (requestCode == 0) {
                                                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            } else {
                                                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                                            }
                                        }
                                    }
                    )
                    .setNegativeButton(android.R.string.no, null)
                    .create()
            );
            return false;
        }
        return true;
    }

    /**
     * 지정된 Provider(목록)가 활성화되어 있는지 확인합니다.
     *
     * <p>
     * providerList가 null/empty이면 기본적으로 "gps" 또는 "network" 중 하나라도 활성화되어 있으면 true입니다.
     * </p>
     * <p>
     * providerList가 지정되면 providerList에 있는 Provider가 모두 활성화되어 있어야 true입니다.
     * </p>
     *
     * @param context 컨텍스트
     * @param providerList 확인할 Provider 목록 (예: LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
     * @return 조건을 만족하면 true, 아니면 false
     */
    public static boolean isLocationProviderEnabled(Context context, String... providerList) {
        boolean enabled = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (providerList == null || providerList.length == 0) {
            boolean gps = false;
            boolean network = false;

            try {
                // Each provider is queried in its own try, so an exception for one does not hide
                // the other. An exception counts as disabled.
                gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
            }
            try {
                network = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
            }

            enabled = gps || network;
        } else {
            // Every listed provider must be enabled; the loop stops at the first one reported
            // disabled.
            for (String provider : providerList) {
                try {
                    enabled = manager.isProviderEnabled(provider);
                } catch (Exception e) {
                }
                if (!enabled) {
                    break;
                }
            }
        }

        return enabled;
    }
}
