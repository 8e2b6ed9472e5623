package app.util;

import android.app.Dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ActivityUtils {

    /** 프래그먼트가 붙어 있고 액티비티가 종료 중이 아니면 true */
    public static boolean isSafe(Fragment fragment) {
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving() || fragment.isDetached()) {
            return false;
        }
        FragmentActivity activity = fragment.getActivity();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static Fragment getCurrentFragment(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    public static boolean isShow(Dialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    public static boolean isShow(DialogFragment dialog) {
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }
}
