package com.lanravex.android.emergency.mdm;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * 오버레이 화면(BaseOverlayView)의 바탕 레이아웃
 */
public abstract class BaseFrameLayout extends FrameLayout {

    public BaseFrameLayout(Context context) {
        super(context);
    }
}
