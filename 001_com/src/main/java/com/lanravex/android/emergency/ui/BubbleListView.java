/*
 * A ListView that, before handing a size change on to ListView, checks whether its measured height
 * fell below the previous height while it still holds items.
 */
package com.lanravex.android.emergency.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class BubbleListView extends ListView {

    public BubbleListView(Context context) {
        super(context);
    }

    public BubbleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (getMeasuredHeight() < View.MeasureSpec.getSize(oldh) && getCount() > 0) {
            getLastVisiblePosition();
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
