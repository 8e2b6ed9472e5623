/*
 * Shows a draggable floating overlay with a main button, a close button and a separate count
 * window, and turns a long press on the main button into a timed emergency call. A
 * DragTouchListener feeds every touch on the main button through one GestureDetector. Scrolls move
 * the overlay within the screen, and a single tap reveals the close button. A long press shows the
 * count window beside the overlay and posts a one-second countdown on the shared handler. Reaching
 * zero sends a local broadcast, while a new touch-down, a scroll or a lifted finger cancels the
 * countdown first; the same handler hides the close button five seconds after a tap, and unload
 * clears all of its pending work.
 */
package app.emergency.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AnimIds;
import app.config.EmergencyApplication;
import app.config.LayoutRes;
import app.config.MipmapResourceIds;
import app.config.StringRes;
import app.config.StyleIds;
import app.config.ViewIds;
import app.util.ConversionUtils;
import app.util.DeviceUtils;
import app.util.DialogUtils;
import app.util.PrefUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

public class EmergencyCallWidget extends BaseWindow {

    /**
     * Gesture handling for the main button. It owns the countdown state (tapCount, pendingTask,
     * longPressed) and moves the whole overlay window, not just the button, through
     * getLayoutParams and the window manager.
     */
    private class DragTouchListener implements OnTouchListener {

        private final EmergencyApplication app;

        private final View view;
        private final GestureDetector gestureDetector;
        /**
         * Seconds left in the countdown; reloaded from preferences on each long press and
         * decremented once per tick by pendingTask.
         */
        private final AtomicInteger tapCount;
        private final long touchSlop;

        private int defaultCount = 5;

        /**
         * True from a long press until resetDragState runs; only while it is set does a reset
         * cancel the countdown and hide the count window.
         */
        private boolean longPressed;

        /**
         * Window position at touch-down; each onScroll computes the new position from these plus
         * the total finger travel since the down event, not from the previous move.
         */
        private int startX;
        private int startY;

        private boolean moved;
        private Animation clickAnimation;
        /**
         * Countdown tick posted on the handler; kept so resetDragState can remove it.
         */
        private Runnable pendingTask;

        private DragTouchListener(final View view) {
            this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDown(MotionEvent e) {
                    // Cancels a countdown left over from an earlier long press before a new
                    // gesture starts.
                    resetDragState();

                    containerLayout.clearAnimation();

                    // Records the overlay's position so onScroll can offset from it.
                    DragTouchListener.this.startX = getLayoutParams().x;
                    DragTouchListener.this.startY = getLayoutParams().y;
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // A tap only reveals the close button; WidgetHandler hides it again five
                    // seconds later unless hideCloseButton runs first.
                    showCloseButton();
                    return true;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Dragging hides the close button and cancels a countdown, so a long press
                    // followed by movement never places a call.
                    hideCloseButton();

                    resetDragState();

                    containerLayout.clearAnimation();

                    // stays true only while the widget is not clamped to a screen edge
                    boolean ret = true;
                    DragTouchListener.this.moved = true;

                    DisplayMetrics metrics = EmergencyCallWidget.this.metrics;
                    // The horizontal travel is subtracted, so moving the finger right lowers x and
                    // moving it left raises it, while y follows the finger directly.
                    int newX = DragTouchListener.this.startX - (int) (e2.getRawX() - e1.getRawX());
                    int newY = DragTouchListener.this.startY + (int) (e2.getRawY() - e1.getRawY());

                    // Keeps the main button fully on screen horizontally. Example: screen 1080 px
                    // wide, button 150 px, newX 1000: 150 + 1000 >= 1080, so newX becomes 930.
                    if (newX < 0) {
                        newX = 0;
                        ret = false;
                    } else if (DragTouchListener.this.view.getWidth() + newX >= metrics.widthPixels) {
                        newX = metrics.widthPixels - DragTouchListener.this.view.getWidth();
                        ret = false;
                    }

                    // The vertical limit is half the screen height minus half the button height in
                    // either direction, treating y as an offset from the vertical centre. Example:
                    // screen 2000 px, button 200 px: limit 900, so newY 1000 becomes 900 and newY
                    // -950 becomes -900.
                    if (newY < 0 && Math.abs(newY) + DragTouchListener.this.view.getHeight() / 2 >= metrics.heightPixels / 2) {
                        newY = -Math.abs(metrics.heightPixels / 2 - DragTouchListener.this.view.getHeight() / 2);
                        ret = false;
                    } else if (newY > 0 && Math.abs(newY) >= metrics.heightPixels / 2 - DragTouchListener.this.view.getHeight() / 2) {
                        newY = metrics.heightPixels / 2 - DragTouchListener.this.view.getHeight() / 2;
                        ret = false;
                    }

                    getLayoutParams().x = newX;
                    getLayoutParams().y = newY;

                    // A clamped move returns false, so onTouch falls through to its own lift and
                    // cancel checks for that event.
                    getWindowManager().updateViewLayout(EmergencyCallWidget.this, getLayoutParams());
                    return ret;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // When disabled through setLongPressEnabled, a long press does nothing.
                    if (!isLongPressEnabled())
                        return;

                    // Reloads the start count on every long press so a changed preference takes
                    // effect without recreating the widget; with no stored value it counts from 3.
                    DragTouchListener.this.tapCount.set(PrefUtils.get(PrefUtils.def(DragTouchListener.this.app)).getInt("beginEmergencyCallWidgetCount", 3));

                    hideCloseButton();

                    containerLayout.clearAnimation();

                    DragTouchListener.this.clickAnimation = AnimationUtils.loadAnimation(getContext(), AnimIds.click);
                    DragTouchListener.this.view.startAnimation(DragTouchListener.this.clickAnimation);

                    mainButton.setSelected(true);
                    vibrator.vibrate(100);

                    DisplayMetrics metrics = EmergencyCallWidget.this.metrics;
                    // Places the count window beside the overlay at larger x, unless that would
                    // pass the screen width, in which case it goes below x. Example: x 900,
                    // overlay 150, count window 100, screen 1080: 1150 > 1080, so x becomes 800;
                    // at x 0 it would be 150.
                    int newX = getLayoutParams().x + getWidth() + subWidget.getWidth() > metrics.widthPixels ?
                            getLayoutParams().x - subWidget.getWidth() : getLayoutParams().x + getWidth();
                    int newY = getLayoutParams().y;

                    subWidget.getLayoutParams().x = newX;
                    subWidget.getLayoutParams().y = newY;

                    getWindowManager().updateViewLayout(subWidget, subWidget.getLayoutParams());

                    // Shows the full start count before the first tick; the first decrement
                    // happens one second later.
                    subWidget.countText.setText(String.valueOf(DragTouchListener.this.tapCount.get()));
                    subWidget.setVisibility(View.VISIBLE);

                    // The count text gets no left margin for this placement.
                    updateLayoutMargin(Gravity.RIGHT);

                    DragTouchListener.this.longPressed = true;

                    // counts down once per second and fires the emergency call at zero
                    DragTouchListener.this.pendingTask = new Runnable() {
                        @Override
                        public void run() {
                            // Example with a start count of 3: ticks at 1 s and 2 s show 2 and 1
                            // with a short vibration; the tick at 3 s reaches 0, vibrates longer
                            // and sends the call without reposting.
                            int remainTime = DragTouchListener.this.tapCount.decrementAndGet();
                            if (remainTime > 0) {
                                vibrator.vibrate(50);

                                subWidget.countText.setText(String.valueOf(remainTime));
                                EmergencyCallWidget.this.handler.postDelayed(this, 1000);
                            } else {
                                vibrator.vibrate(300);

                                sendEmergencyCall();
                            }
                        }
                    };
                    // First tick runs one second after the long press.
                    EmergencyCallWidget.this.handler.postDelayed(DragTouchListener.this.pendingTask, 1 * 1000);
                }
            });

            this.app = (EmergencyApplication) view.getContext().getApplicationContext();

            this.tapCount = new AtomicInteger(PrefUtils.get(PrefUtils.def(this.app)).getInt("beginEmergencyCallWidgetCount", 3));
            this.touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

            this.view = view;
        }

        public boolean onTouch(View v, MotionEvent ev) {
            // Events the detector handles (touch-down, unclamped scrolls, single taps) end here;
            // the rest reach the lift and cancel check below.
            if (this.gestureDetector.onTouchEvent(ev))
                return true;

            // A lifted or cancelled touch stops the countdown. After a long press the detector
            // does not handle the lift, so this reset runs, and the call is only sent if the
            // finger stays down until the count reaches zero.
            if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                resetDragState();

                if (this.moved) {
                    this.moved = false;
                }
                return true;
            }
            return false;
        }

        /**
         * Undoes everything a long press set up; it does nothing when no long press is active, so
         * it can run on every touch-down, scroll and lift.
         */
        private void resetDragState() {
            if (this.longPressed) {
                this.longPressed = false;

                mainButton.setSelected(false);

                EmergencyCallWidget.this.handler.removeCallbacks(this.pendingTask);

                subWidget.setVisibility(View.GONE);

                subWidget.countText.setText(null);
                // Resets the count from the app configuration; the next long press overwrites it
                // from preferences again.
                this.tapCount.set(this.app.getConfig().getEmergencyCallPressedCount());
            }
        }
    }

    /**
     * Detector listener that claims every touch-down, so the close button's detector returns true
     * on ACTION_DOWN.
     */
    private class TouchDownListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    }

    /**
     * Separate overlay window showing the remaining count; positioned and shown by onLongPress,
     * hidden by resetDragState.
     */
    private class CountWidget extends BaseWindow {

        private TextView countText;

        public CountWidget(Context context, int layoutRes, boolean focusable, android.view.WindowManager.LayoutParams layoutParams) {
            super(context, layoutRes, focusable, layoutParams);
        }

        @Override
        protected void bindViews(View view) {
            this.countText = (TextView) view.findViewById(ViewIds.countText);
        }
    }

    @Override
    public void show() {
        show(true);
    }

    public void show(boolean visible) {
        super.show();
    }

    /**
     * Builds the count window as its own system-type, non-focusable overlay with right and
     * vertically centred gravity, then wires the close and main buttons.
     */
    @Override
    protected void bindViews(View view) {

        // SubWidget
        this.subWidget = new CountWidget(getContext(), LayoutRes.widget_emergency_sub, true, new LayoutParamsBuilder().setWidth(WindowManager.LayoutParams.WRAP_CONTENT).setHeight(WindowManager.LayoutParams.WRAP_CONTENT)
                .setType(DeviceUtils.getSystemWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR))
                .setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                .setFormat(PixelFormat.TRANSLUCENT).setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL).getLayoutParams());
        // The count window starts hidden until a long press.
        this.subWidget.setShowDisplay(true).hide();

        // box
        this.containerLayout = (LinearLayout) view.findViewById(ViewIds.mainLayout);

        this.closeButton = (ImageView) view.findViewById(ViewIds.closeBtn);
        // The settings dialog opens on the touch-down itself, not on a completed tap.
        this.closeButton.setOnTouchListener(new OnTouchListener() {
            private final GestureDetector detector = new GestureDetector(getContext(), new TouchDownListener());

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (this.detector.onTouchEvent(event)) {
                    showSettingsDialog();
                    return true;
                }
                    return false;
            }
        });

        this.mainButton = (ImageView) view.findViewById(ViewIds.mainBtn);
        // All drag, tap and long-press handling hangs off the main button.
        this.mainButton.setOnTouchListener(new DragTouchListener(this.mainButton));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Refreshes screen metrics on each layout so drag clamping and count-window placement use
        // the current display size, for example after rotation.
        super.onLayout(changed, left, top, right, bottom);
        DisplayMetrics metrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.metrics = metrics;
    }

    @Override
    public void unload() {
        // Removes the count window too and drops every pending handler message and runnable,
        // stopping a running countdown and the close-button timer.
        super.unload();

        if (this.subWidget != null)
            this.subWidget.unload();

        this.handler.removeCallbacksAndMessages(null);
    }

    /**
     * Metrics are read here as well, so a drag before the first layout still has screen bounds.
     */
    public EmergencyCallWidget(Context context, int layoutRes, boolean focusable, WindowManager.LayoutParams layoutParams) {
        super(context, layoutRes, focusable, layoutParams);

        this.app = (EmergencyApplication) context.getApplicationContext();
        logger.debug("app : " + this.app);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        this.metrics = metrics;
        this.vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public boolean isLongPressEnabled() {
        return this.longPressEnabled;
    }

    public void setLongPressEnabled(boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
    }

    /**
     * Shared by the countdown ticks and the delayed close-button hide.
     */
    private final Handler handler = new WidgetHandler(this);
    private final EmergencyApplication app;
    private final Vibrator vibrator;

    private LinearLayout containerLayout;
    private ImageView mainButton;
    private ImageView closeButton;

    private DisplayMetrics metrics;

    private CountWidget subWidget;

    private boolean longPressEnabled = true;

    /**
     * Sets the count text margin for the side the count window sits on: 20 dp on the left for
     * LEFT, none for RIGHT; any other gravity leaves the params unchanged.
     */
    private void updateLayoutMargin(int gravity) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) subWidget.countText.getLayoutParams();
        int margin = ConversionUtils.dpToPx(getContext(), 20.0F);

        if (gravity == Gravity.LEFT)
            lp.leftMargin = margin;
        else if (gravity == Gravity.RIGHT)
            lp.leftMargin = 0;

        subWidget.countText.setLayoutParams(lp);
    }

    /**
     * Holds the widget weakly, so a queued message does not keep it reachable; once it is
     * collected the message is dropped. Message 1 hides the close button.
     */
    private static class WidgetHandler extends Handler {
        private final WeakReference ownerRef;

        private WidgetHandler(EmergencyCallWidget owner) {
            this.ownerRef = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message message) {
            EmergencyCallWidget owner = (EmergencyCallWidget) this.ownerRef.get();
            if (owner != null) {
                if (message.what == 1)
                    owner.hideCloseButton();
            }
        }
    }

    /**
     * Posts through LocalBroadcastManager, so only receivers registered with it in this process
     * get the call request.
     */
    private void sendEmergencyCall() {
        logger.debug("execute emergency call !");

        Intent intent = new Intent("com.lanravex.android.emergency.service.ACTION_EXECUTE_EMERGENCY_CALL");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Drops the pending timed hide, since the button is hidden now.
     */
    private void hideCloseButton() {
        this.handler.removeMessages(1);
        this.closeButton.setVisibility(View.INVISIBLE);
    }

    private void showCloseButton() {
        this.closeButton.setVisibility(View.VISIBLE);
        // Schedules message 1 so WidgetHandler hides the button after five seconds.
        this.handler.sendEmptyMessageDelayed(1, 5 * 1000);
    }

    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), StyleIds.AppTheme))
                .setIcon(MipmapResourceIds.ic_launcher)
                .setTitle(StringRes.src_view_ew_show_widget);

        // Item 0 hides the widget for now; item 1 also stores the disabled flag in default
        // preferences and shows an info toast before hiding.
        builder.setItems(new String[] {getContext().getString(StringRes.src_view_ew_hidden_only_one), getContext().getString(StringRes.src_view_ew_hidden_always)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        hide();
                        break;

                    case 1:
                        PrefUtils.put(PrefUtils.def(getContext()), "emergencyCallWidgetEnable", Boolean.FALSE); // 버튼 숨김

                        DialogUtils.showToast(getContext(), getContext().getString(StringRes.src_view_ew_settings_info_message));
                        hide();
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        DialogUtils.showSystemError(getContext(), dialog);
    }
}
