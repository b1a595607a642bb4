/*
 * Replaces FloatingGroupExpandableListView of the FloatingGroupExpandableListView library
 * (com.diegocarloslima.fgelv, not served by any registry). Only what NewsFragment uses: a plain
 * ExpandableListView that a layout can inflate (the floating group header is left out).
 */
package com.custom.diegocarloslima.fgelv.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class FloatingGroupExpandableListView extends ExpandableListView {

    public FloatingGroupExpandableListView(Context context) {
        super(context);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingGroupExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
