package app.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ConversionUtils;

/**
 * 대상 view 위에 겹쳐 표시하는 배지 (대상이 없으면 그 자체로 표시)
 */
public class BadgeTextView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    private final View target;
    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeTextView(Context context) {
        this(context, null);
    }

    public BadgeTextView(Context context, View target) {
        super(context);
        this.target = target;

        int padding = ConversionUtils.dpToPx(context, 5f);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(ConversionUtils.dpToPx(context, 8f));
        setBackground(background);

        if (target != null) {
            applyTo(target);
            setVisibility(View.GONE);
        }
    }

    /**
     * 대상 view 를 FrameLayout 으로 감싸고 배지를 그 위에 올린다.
     */
    private void applyTo(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        FrameLayout container = new FrameLayout(getContext());

        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams lp = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(container, index, lp);
        }

        container.addView(target);
        container.addView(this);
    }

    public void setBadgePosition(int badgePosition) {
        this.badgePosition = badgePosition;
    }

    public void show() {
        if (target != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            switch (badgePosition) {
                case POSITION_TOP_LEFT:
                    lp.gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case POSITION_BOTTOM_LEFT:
                    lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                    break;
                case POSITION_BOTTOM_RIGHT:
                    lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                    break;
                case POSITION_CENTER:
                    lp.gravity = Gravity.CENTER;
                    break;
                default:
                    lp.gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
            }
            setLayoutParams(lp);
        }
        setVisibility(View.VISIBLE);
    }
}
