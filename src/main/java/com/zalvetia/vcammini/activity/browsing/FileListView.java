/*
 * A ListView that remembers the last position passed to setSelectionFromTop, so callers can read
 * it back through getPosition().
 */
package com.zalvetia.vcammini.activity.browsing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

final class FileListView extends ListView {

    /**
     * Stays 0 until setSelectionFromTop is called; other ways of scrolling do not update it.
     */
    private int m_position;

    @SuppressLint("NewApi")
    public FileListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FileListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FileListView(Context context) {
        super(context);
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        m_position = position;
        super.setSelectionFromTop(position, y);
    }

    public int getPosition() {
        return m_position;
    }
}
