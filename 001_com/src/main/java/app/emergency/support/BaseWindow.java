package app.emergency.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.apache.log4j.Logger;

/**
 * WindowManager 에 직접 붙이는 떠 있는 오버레이 창
 */
public abstract class BaseWindow extends FrameLayout {

    protected final Logger logger = Logger.getLogger(getClass());

    private final WindowManager windowManager;
    private final WindowManager.LayoutParams layoutParams;
    private boolean attached;

    public BaseWindow(Context context, int layoutRes, boolean focusable, WindowManager.LayoutParams layoutParams) {
        super(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = layoutParams;

        setFocusable(focusable);
        setFocusableInTouchMode(focusable);

        View view = LayoutInflater.from(context).inflate(layoutRes, this, true);
        bindViews(view);
    }

    protected abstract void bindViews(View view);

    public WindowManager getWindowManager() {
        return windowManager;
    }

    @Override
    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }

    /**
     * true 이면 창을 화면에 붙이고, false 이면 뗀다.
     */
    public BaseWindow setShowDisplay(boolean showDisplay) {
        try {
            if (showDisplay && !attached) {
                windowManager.addView(this, layoutParams);
                attached = true;
            } else if (!showDisplay && attached) {
                windowManager.removeView(this);
                attached = false;
            }
        } catch (RuntimeException e) {
            logger.error("window " + (showDisplay ? "add" : "remove") + " error", e);
        }
        return this;
    }

    public void show() {
        setShowDisplay(true);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void unload() {
        setShowDisplay(false);
    }
}
