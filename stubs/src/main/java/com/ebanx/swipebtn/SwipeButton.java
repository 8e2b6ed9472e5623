// Stand-in for the app's modified copy of ebanx SwipeButton (not served here): a bar with a centred text (HTML,
// clickable through setTextOnClickListener even while the button is disabled) and a thumb at its left. Dragging the
// thumb (when enabled) past 85% of the way expands the button: it becomes active and the listener hears it;
// otherwise the thumb goes back. collapseButton() brings an active button back.
package com.ebanx.swipebtn;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SwipeButton extends RelativeLayout {
    private final TextView centerText;
    private final View thumb;
    private OnStateChangeListener listener;
    private boolean active;
    private float downX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        centerText = new TextView(context);
        centerText.setGravity(Gravity.CENTER);
        addView(centerText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        thumb = new View(context);
        thumb.setBackgroundColor(0xFF3F51B5);
        addView(thumb, new LayoutParams((int) (56 * getResources().getDisplayMetrics().density), LayoutParams.MATCH_PARENT));
        thumb.setOnTouchListener((v, event) -> onThumbTouch(event));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isActive() {
        return active;
    }

    public void setText(String text) {
        centerText.setText(text == null ? "" : Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    public void setTextOnClickListener(View.OnClickListener listener) {
        centerText.setOnClickListener(listener);
        centerText.setClickable(listener != null);
    }

    public void collapseButton() {
        thumb.setTranslationX(0);
        setActive(false);
    }

    private boolean onThumbTouch(MotionEvent event) {
        if (!isEnabled() || active) {
            return false;
        }
        float end = getWidth() - thumb.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                thumb.setTranslationX(Math.max(0, Math.min(end, event.getRawX() - downX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (end > 0 && thumb.getTranslationX() >= end * 0.85f) {
                    thumb.setTranslationX(end);
                    setActive(true);
                } else {
                    thumb.setTranslationX(0);
                }
        }
        return true;
    }

    private void setActive(boolean active) {
        this.active = active;
        if (listener != null) {
            listener.onStateChange(active);
        }
    }
}
