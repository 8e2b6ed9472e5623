package com.lanravex.android.emergency.util;

/**
 * 서버 목록 응답의 "paging" 블록
 */
public class PagingUtils {

    private int totalCount;
    private int viewDataCount;
    private int currentPage;
    private int totalPage;

    public int getTotalCount() {
        return totalCount;
    }

    public int getViewDataCount() {
        return viewDataCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    /** 목록에 표시할 번호 (전체 건수부터 거꾸로) */
    public static int getNumberOfIndex(int index, int totalCount, int viewDataCount, int currentPage) {
        return totalCount - (currentPage - 1) * viewDataCount - index;
    }
}
