// Stand-in for the Naver Map SDK's Overlay: the base of what is put on a NaverMap (kept in its overlay list).
package com.naver.maps.map.overlay;

import com.naver.maps.map.NaverMap;

public abstract class Overlay {
    private NaverMap map;
    private Object tag;
    private int zIndex;
    private OnClickListener onClickListener;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** puts this overlay on the map, or takes it off with null */
    public void setMap(NaverMap map) {
        if (this.map != null) {
            this.map.getOverlays().remove(this);
        }
        this.map = map;
        if (map != null) {
            map.getOverlays().add(this);
        }
    }

    public NaverMap getMap() {
        return map;
    }

    public boolean isAdded() {
        return map != null;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    /** a click on this overlay: true when its listener took it */
    public boolean performClick() {
        return onClickListener != null && onClickListener.onClick(this);
    }

    public interface OnClickListener {
        boolean onClick(Overlay overlay);
    }
}
