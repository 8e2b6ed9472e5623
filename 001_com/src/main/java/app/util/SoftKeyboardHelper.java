package app.util;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * 루트 레이아웃 높이 변화로 소프트 키보드가 열리고 닫히는 것을 알린다.
 */
public class SoftKeyboardHelper implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnSoftKeyboardListener {
        void onSoftKeyboardShow();

        void onSoftKeyboardHide();
    }

    private final ViewGroup rootLayout;
    private OnSoftKeyboardListener callback;
    private boolean shown;

    public SoftKeyboardHelper(ViewGroup rootLayout, InputMethodManager inputMethodManager) {
        this.rootLayout = rootLayout;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(OnSoftKeyboardListener callback) {
        this.callback = callback;
    }

    @Override
    public void onGlobalLayout() {
        // 화면 높이의 1/4 이상 줄었으면 키보드가 열린 것으로 본다.
        int rootHeight = rootLayout.getRootView().getHeight();
        boolean keyboardShown = rootHeight - rootLayout.getHeight() > rootHeight / 4;

        if (keyboardShown != shown) {
            shown = keyboardShown;
            if (callback != null) {
                if (shown) {
                    callback.onSoftKeyboardShow();
                } else {
                    callback.onSoftKeyboardHide();
                }
            }
        }
    }
}
