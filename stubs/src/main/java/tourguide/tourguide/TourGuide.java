// Stand-in for worker8 TourGuide's TourGuide (not served here): playOn(view) puts the overlay, the pointer and the
// tooltip that were set over the activity's window around that view; cleanUp() takes them away again.
package tourguide.tourguide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TourGuide {
    public enum Technique {
        CLICK
    }

    protected final Activity mActivity;
    public Overlay mOverlay;
    protected Pointer mPointer;
    protected ToolTip mToolTip;
    protected Technique mTechnique;
    private final List<View> shown = new ArrayList<>();

    protected TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        mTechnique = technique;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        mPointer = pointer;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup root = (ViewGroup) mActivity.getWindow().getDecorView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        Rect hole = new Rect(at[0], at[1], at[0] + target.getWidth(), at[1] + target.getHeight());
        if (mOverlay != null) {
            show(root, new OverlayView(mActivity, mOverlay, hole), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        }
        if (mPointer != null) {
            int size = (int) (32 * mActivity.getResources().getDisplayMetrics().density);
            ShapeDrawable dot = new ShapeDrawable(new OvalShape());
            dot.getPaint().setColor(mPointer.color);
            View pointer = new View(mActivity);
            pointer.setBackground(dot);
            show(root, pointer, size, size, hole.centerX() - size / 2, hole.centerY() - size / 2);
        }
        if (mToolTip != null) {
            showToolTip(root, hole);
        }
        return this;
    }

    private void showToolTip(ViewGroup root, Rect hole) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (mToolTip.title != null) {
            text.append(mToolTip.title, new StyleSpan(Typeface.BOLD), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mToolTip.description != null) {
            text.append(text.length() > 0 ? "\n" : "").append(mToolTip.description);
        }
        int padding = (int) (12 * mActivity.getResources().getDisplayMetrics().density);
        TextView view = new TextView(mActivity);
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(mToolTip.backgroundColor);
        view.setPadding(padding, padding, padding, padding);
        view.setElevation(mToolTip.shadow ? padding / 2f : 0);
        int rootWidth = root.getWidth() > 0 ? root.getWidth() : mActivity.getResources().getDisplayMetrics().widthPixels;
        view.measure(View.MeasureSpec.makeMeasureSpec(rootWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        int width = view.getMeasuredWidth(), height = view.getMeasuredHeight();
        int horizontal = mToolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int x = horizontal == Gravity.LEFT ? hole.centerX() - width : horizontal == Gravity.RIGHT ? hole.centerX() : hole.centerX() - width / 2;
        int y = (mToolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? hole.top - height : hole.bottom;
        show(root, view, width, height, Math.max(0, Math.min(rootWidth - width, x)), Math.max(0, y));
    }

    private void show(ViewGroup root, View view, int width, int height, int left, int top) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        root.addView(view, params);
        shown.add(view);
    }

    public void cleanUp() {
        for (View view : shown) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        shown.clear();
    }

    private static class OverlayView extends View {
        private final Overlay overlay;
        private final Rect hole;

        OverlayView(Context context, Overlay overlay, Rect hole) {
            super(context);
            this.overlay = overlay;
            this.hole = hole;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipOutRect(hole);
            canvas.drawColor(overlay.backgroundColor);
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (hole.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP && overlay.onClickListener != null) {
                overlay.onClickListener.onClick(this);
            }
            return true;
        }
    }
}
