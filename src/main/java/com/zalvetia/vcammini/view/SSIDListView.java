/*
 * Lists networks and shows a plain text view while the list is empty. It also reports every
 * visibility change to an optional callback. That lets outside code react when the list is shown
 * or hidden.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class SSIDListView extends ListView {
    private Map<String, View> mViews = new HashMap<String, View>();
    private ShowHideCallback mShowHideCallback;
    
    public SSIDListView(Context context) {
        super(context);
        initViews();

    }
    
    public SSIDListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public SSIDListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    
    public SSIDListView setShowHideCallback(ShowHideCallback cb) {
        mShowHideCallback = cb;
        return this;
    }

    public void initViews() {
        TextView loading = new TextView(getContext());
        loading.setText("Searching...");
        // The ListView shows this text view in place of the list whenever its adapter has no
        // items.
        setEmptyView(loading);
    }

    @Override
    public void setVisibility(int visibility) {
        // The superclass applies the change before the callback is told, so the callback sees the
        // new visibility.
        super.setVisibility(visibility);
        // The null check covers calls made before a callback is set, including the ones made
        // during construction.
        if (mShowHideCallback != null)
            mShowHideCallback.visibilitySet(visibility);
    }

    public interface ShowHideCallback {
        public void visibilitySet(int visibility);
    }
}
