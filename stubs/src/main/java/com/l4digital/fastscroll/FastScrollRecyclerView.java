// Stand-in for L4Digital FastScroll's FastScrollRecyclerView (not served here): a RecyclerView with a handle on its
// right edge; dragging the handle scrolls to the matching item, and a bubble shows the adapter's section text
// (FastScroller.SectionIndexer) while dragging.
package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class FastScrollRecyclerView extends RecyclerView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private boolean dragging;
    private int position;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(16 * dp);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private boolean scrollable() {
        return computeVerticalScrollRange() > computeVerticalScrollExtent() && getAdapter() != null;
    }

    private float handleTop() {
        float max = computeVerticalScrollRange() - computeVerticalScrollExtent();
        return computeVerticalScrollOffset() / max * (getHeight() - 48 * dp);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!scrollable()) {
            return;
        }
        float top = handleTop();
        paint.setColor(dragging ? 0xFF3F51B5 : 0x99757575);
        canvas.drawRoundRect(getWidth() - 8 * dp, top, getWidth() - 2 * dp, top + 48 * dp, 3 * dp, 3 * dp, paint);
        if (dragging && getAdapter() instanceof FastScroller.SectionIndexer) {
            CharSequence text = ((FastScroller.SectionIndexer) getAdapter()).getSectionText(position);
            if (text != null && text.length() > 0) {
                float x = getWidth() - 48 * dp, y = top + 24 * dp;
                canvas.drawCircle(x, y, 28 * dp, paint);
                paint.setColor(0xFFFFFFFF);
                canvas.drawText(text.toString(), x, y + 6 * dp, paint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && e.getX() >= getWidth() - 24 * dp && scrollable()) {
            dragging = true;
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
        } else if (count > 0 && getLayoutManager() != null) {
            float fraction = Math.max(0, Math.min(1, e.getY() / getHeight()));
            position = Math.round(fraction * (count - 1));
            getLayoutManager().scrollToPosition(position);
        }
        invalidate();
        return true;
    }
}
