/*
 * A plain ViewPager subclass with the two constructors Android calls, one for creation in code and
 * one for inflation from XML with attributes.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the remote's pages (layout fragment_pager).
 */
public class ActivityRemoteViewPager extends ViewPager {
    public ActivityRemoteViewPager(Context context) {
        super(context);
    }

    public ActivityRemoteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
