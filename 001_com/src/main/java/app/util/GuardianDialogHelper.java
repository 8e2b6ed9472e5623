package app.util;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 14세 미만 법정대리인 동의 안내 다이얼로그
 */
public class GuardianDialogHelper {

    public static void showGuardianDialogWithSelector(Activity activity, String title, String message, String positiveText,
                                                      String negativeText, final Runnable onPositive) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, (dialogInterface, which) -> onPositive.run())
                .setNegativeButton(negativeText, null)
                .create();
        DialogUtils.show(activity, dialog);
    }
}
