package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;

import org.apache.log4j.Logger;

/**
 * 다이얼로그, 토스트, 스낵바 공통 처리
 */
public class DialogUtils {

    private static final Logger logger = Logger.getLogger(DialogUtils.class);

    /**
     * 스크롤이 멈춘 뒤 FAB 을 다시 보여줄 때까지의 시간
     */
    private static final long AUTO_SHOW_DELAY = 1500L;

    /**
     * 빈 레이아웃을 view 로 가진 AlertDialog 빌더. layout 에 view 를 추가하고 builder 로 만든다.
     */
    public static class CustomDialogBuilder {

        public final androidx.appcompat.app.AlertDialog.Builder builder;
        public final LinearLayout layout;

        public CustomDialogBuilder(Context context, boolean withPadding) {
            layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            if (withPadding) {
                int padding = ConversionUtils.dpToPx(context, 20f);
                layout.setPadding(padding, padding / 2, padding, 0);
            }

            builder = new androidx.appcompat.app.AlertDialog.Builder(context).setView(layout);
        }
    }

    public static CustomDialogBuilder getCustomAlertDialogBuilder(Context context) {
        return getCustomAlertDialogBuilder(context, true);
    }

    public static CustomDialogBuilder getCustomAlertDialogBuilder(Context context, boolean withPadding) {
        return new CustomDialogBuilder(context, withPadding);
    }

    public static void showDialog(Context context, String message) {
        showDialog(context, null, message, 0, false);
    }

    public static void showDialog(Context context, String title, String message) {
        showDialog(context, title, message, 0, false);
    }

    /**
     * 확인 버튼 하나인 알림. finishActivity 이면 확인 후 화면(Activity)을 닫는다.
     */
    public static void showDialog(final Context context, String title, String message, int iconResId, boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);

        if (iconResId != 0) {
            builder.setIcon(iconResId);
        }

        if (finishActivity && context instanceof Activity) {
            builder.setCancelable(false).setPositiveButton(android.R.string.ok, (dialog, which) -> ((Activity) context).finish());
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }

        if (context instanceof Activity) {
            show(context, builder.create());
        } else {
            showSystemError(context, builder.create());
        }
    }

    /**
     * Activity 가 닫히는 중이 아니면 다이얼로그를 표시한다.
     */
    public static void show(Context context, Dialog dialog) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            logger.warn("activity is finishing. dialog not shown.");
            return;
        }

        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            logger.error("dialog show error", e);
        }
    }

    public static void show(Context context, ProgressDialog dialog, String message) {
        dialog.setMessage(message);
        show(context, dialog);
    }

    public static boolean isShowActivity(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /**
     * 서비스 등 Activity 가 없는 곳에서 시스템 오버레이 창으로 표시
     */
    public static void showSystemError(Context context, Dialog dialog) {
        showSystemWindow(dialog, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
    }

    public static void showSystemAlert(Context context, Dialog dialog) {
        showSystemWindow(dialog, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    }

    private static void showSystemWindow(Dialog dialog, int type) {
        Window window = dialog.getWindow();
        if (window != null) {
            window.setType(DeviceUtils.getSystemWindowType(type));
        }

        try {
            dialog.show();
        } catch (RuntimeException e) {
            logger.error("system dialog show error", e);
        }
    }

    public static Toast showToast(Context context, String text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast showToast(Context context, String text, int gravity) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        if (gravity != 0) {
            toast.setGravity(gravity, 0, toast.getYOffset());
        }
        toast.show();
        return toast;
    }

    /**
     * 이전 토스트를 닫고 새 토스트를 표시한다.
     */
    public static Toast showToast(Context context, String text, Toast previous) {
        if (previous != null) {
            previous.cancel();
        }
        return showToast(context, text);
    }

    public static Snackbar showSnackbar(View view, String text) {
        return showSnackbar(view, text, Snackbar.LENGTH_LONG);
    }

    public static Snackbar showSnackbar(View view, String text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.show();
        return snackbar;
    }

    /**
     * 메뉴 항목을 글자로 된 action view 로 표시한다 (투어 가이드가 action view 를 가리킨다).
     */
    public static void setCustomActionBarMenuItem(final Activity activity, final MenuItem item) {
        if (item == null) {
            return;
        }

        View view = item.getActionView();
        if (view == null) {
            TextView textView = new TextView(activity);
            int padding = ConversionUtils.dpToPx(activity, 12f);
            textView.setPadding(padding, 0, padding, 0);
            textView.setGravity(Gravity.CENTER);
            textView.setText(item.getTitle());
            item.setActionView(textView);
            view = textView;
        }

        view.setOnClickListener(v -> activity.onOptionsItemSelected(item));
    }

    public static ImageButton getToolbarNavigationImageButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                return (ImageButton) child;
            }
        }
        return null;
    }

    /**
     * 목록을 스크롤하면 FAB 을 숨기고, 스크롤이 멈추면 다시 보여준다.
     */
    public static void attachToViewAutoShow(final FloatingActionButton fab, View view, final Handler handler) {
        if (fab == null || !(view instanceof AbsListView)) {
            return;
        }

        final Runnable showRunnable = () -> fab.show();
        fab.attachToListView((AbsListView) view, new ScrollDirectionListener() {
            @Override
            public void onScrollDown() {
                onScrollUp();
            }

            @Override
            public void onScrollUp() {
                handler.removeCallbacks(showRunnable);
                handler.postDelayed(showRunnable, AUTO_SHOW_DELAY);
            }
        });
    }

    public static void setTypeFace(Context context, View root, String assetPath) {
        try {
            setTypeFace(root, Typeface.createFromAsset(context.getAssets(), assetPath));
        } catch (RuntimeException e) {
            logger.warn("font not found : " + assetPath);
        }
    }

    private static void setTypeFace(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setTypeFace(group.getChildAt(i), typeface);
            }
        }
    }
}
