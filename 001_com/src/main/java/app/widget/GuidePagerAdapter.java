package app.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import app.util.ConversionUtils;

/**
 * 이미지 안내 페이지 어댑터와 아래쪽 점(dot) 표시
 */
public class GuidePagerAdapter extends PagerAdapter {

    public interface OnDotClickListener {
        void onClick(int index);
    }

    public static class Builder {

        private final Context context;
        private final int[] imageResIds;
        private LinearLayout pagerDots;
        private int dotActiveResId;
        private int dotNoneResId;

        private Builder(Context context, int[] imageResIds) {
            this.context = context;
            this.imageResIds = imageResIds;
        }

        public Builder pagerDots(LinearLayout pagerDots) {
            this.pagerDots = pagerDots;
            return this;
        }

        public Builder dotActiveResId(int dotActiveResId) {
            this.dotActiveResId = dotActiveResId;
            return this;
        }

        public Builder dotNoneResId(int dotNoneResId) {
            this.dotNoneResId = dotNoneResId;
            return this;
        }

        public GuidePagerAdapter build() {
            return new GuidePagerAdapter(this);
        }
    }

    private final Context context;
    private final int[] imageResIds;
    private final LinearLayout pagerDots;
    private final int dotActiveResId;
    private final int dotNoneResId;
    private int currentPosition;

    private GuidePagerAdapter(Builder builder) {
        this.context = builder.context;
        this.imageResIds = builder.imageResIds;
        this.pagerDots = builder.pagerDots;
        this.dotActiveResId = builder.dotActiveResId;
        this.dotNoneResId = builder.dotNoneResId;
    }

    public static Builder builder(Context context, int[] imageResIds) {
        return new Builder(context, imageResIds);
    }

    @Override
    public int getCount() {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(imageResIds[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void showPagerDotsIndicator(OnDotClickListener listener) {
        showPagerDotsIndicator(listener, ConversionUtils.dpToPx(context, 8f), ConversionUtils.dpToPx(context, 4f));
    }

    public void showPagerDotsIndicator(final OnDotClickListener listener, int dotSize, int dotMargin) {
        pagerDots.removeAllViews();

        for (int i = 0; i < getCount(); i++) {
            final int index = i;
            ImageView dot = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            lp.setMargins(dotMargin, 0, dotMargin, 0);
            dot.setLayoutParams(lp);
            dot.setOnClickListener(v -> listener.onClick(index));
            pagerDots.addView(dot);
        }

        updatePageItem(currentPosition);
    }

    /**
     * 선택된 페이지의 점만 활성 이미지로 바꾼다.
     */
    public void updatePageItem(int position) {
        currentPosition = position;

        for (int i = 0; i < pagerDots.getChildCount(); i++) {
            ((ImageView) pagerDots.getChildAt(i)).setImageResource(i == position ? dotActiveResId : dotNoneResId);
        }
    }
}
