/*
 * Carries pager state: which first, previous, next and last links are available, plus the current
 * and maximum page numbers, returned as strings.
 */
package com.brivitor.trmpclient.objects;

public class PageNavigator {
    public boolean mFirst;
    public boolean mPrev;
    public boolean mNext;
    public boolean mLast;
    public int cur_page;
    public int max_page;

    public boolean isFirst() {
        return mFirst;
    }
    public boolean isPrev() {
        return mPrev;
    }
    public boolean isNext() {
        return mNext;
    }
    public boolean isLast() {
        return mLast;
    }

    public String getLastPage() {
        return max_page + "";
    }
    /**
     * Plain arithmetic: cur_page 3 gives "4" here and "2" from getPrevPage, whatever mNext or
     * mPrev say.
     */
    public String getNextPage() {
        return (cur_page+1) +  "";
    }

    public String getPrevPage() {
        return (cur_page-1) + "";
    }
}
