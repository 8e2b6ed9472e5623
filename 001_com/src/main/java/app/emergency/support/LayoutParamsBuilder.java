package app.emergency.support;

import android.view.WindowManager;

/**
 * 오버레이 창(BaseWindow)의 WindowManager.LayoutParams 빌더
 */
public class LayoutParamsBuilder {

    private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

    public LayoutParamsBuilder setWidth(int width) {
        layoutParams.width = width;
        return this;
    }

    public LayoutParamsBuilder setHeight(int height) {
        layoutParams.height = height;
        return this;
    }

    public LayoutParamsBuilder setType(int type) {
        layoutParams.type = type;
        return this;
    }

    public LayoutParamsBuilder setFlags(int flags) {
        layoutParams.flags = flags;
        return this;
    }

    public LayoutParamsBuilder setFormat(int format) {
        layoutParams.format = format;
        return this;
    }

    public LayoutParamsBuilder setGravity(int gravity) {
        layoutParams.gravity = gravity;
        return this;
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return layoutParams;
    }
}
