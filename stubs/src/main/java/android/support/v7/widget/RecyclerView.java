/*
 * Stand-in for the old support library's RecyclerView (com.android.support:recyclerview-v7, not served here). The
 * served melnykov FloatingActionButton 1.3.0 names this type in its scroll-detector API, so it must exist for the
 * button to load; the app itself uses androidx's RecyclerView and never attaches the button to this one.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private OnScrollListener onScrollListener;

    public RecyclerView(Context context) {
        super(context);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrolled(this, l - oldl, t - oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
