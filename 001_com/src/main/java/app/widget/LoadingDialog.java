package app.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.apache.log4j.Logger;

/**
 * HTTP 요청 중에 표시하는 "잠시 기다려 주세요" 로딩 다이얼로그
 */
public class LoadingDialog {

    private static final Logger logger = Logger.getLogger(LoadingDialog.class);

    private final Context context;
    private final Dialog dialog;
    private final FrameLayout layout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = this::hide;
    private long timeout;
    private TextView messageText;

    public LoadingDialog(Context context) {
        this.context = context;

        layout = new FrameLayout(context);
        layout.addView(new ProgressBar(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(layout);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setDimAmount(0f);
        }
    }

    public void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    /**
     * 표시 후 millis 가 지나면 자동으로 닫는다 (0 이하면 사용 안 함)
     */
    public void setTimeout(long millis) {
        this.timeout = millis;
    }

    public boolean isShow() {
        return dialog.isShowing();
    }

    public void show() {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        handler.removeCallbacks(timeoutRunnable);
        try {
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (RuntimeException e) {
            logger.error("loading dialog show error", e);
            return;
        }

        if (timeout > 0) {
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    /**
     * 진행 중인 작업의 안내 문구(message)를 함께 표시한다 (title 은 제목 없는 다이얼로그라 쓰지 않는다)
     */
    public void show(CharSequence title, CharSequence message) {
        if (messageText == null) {
            messageText = new TextView(context);
            layout.addView(messageText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        }
        messageText.setText(message);
        show();
    }

    public void hide() {
        handler.removeCallbacks(timeoutRunnable);
        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (RuntimeException e) {
            logger.error("loading dialog hide error", e);
        }
    }
}
