package app.config;

import android.content.Context;

import app.util.PrefUtils;

public abstract class PreferenceKeys {
    // MDM 등록, 정책, 사용 시간, 해제 코드 실패 기록
    private static final String[] MDM_KEYS = {"mdmRegistered", "mdmLastPolicyUid", "mdmPolicyLoadSyncProcessed",
            "mdmFailedCodeCount", "mdmFailedCodeCountTime", "policyData", "policyUseTimeDate", "policyUseTimeMillis",
            "policyRunningPackages"};

    public static void clearMdm(Context context) {
        for (String key : MDM_KEYS) {
            PrefUtils.remove(context, key);
        }
    }
}
