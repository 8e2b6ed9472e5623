// Stand-in for ebanx SwipeButton's OnStateChangeListener (not served here).
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
