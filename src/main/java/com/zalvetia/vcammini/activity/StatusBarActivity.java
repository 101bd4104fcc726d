/*
 * Adds an optional ViewStatusBar found in initViews and ties its monitoring to the activity's
 * visible lifetime. onStart starts monitoring and refreshes, and onStop stops monitoring before
 * the parent's onStop. The setters forward to the bar and do nothing when the layout lacks
 * R.id.status_bar.
 */
package com.zalvetia.vcammini.activity;

import com.zalvetia.vcammini.R;
import com.zalvetia.vcammini.view.status_bar.ViewStatusBar;

abstract public class StatusBarActivity extends UsbCdcActivity {

    protected ViewStatusBar mViewStatusBar;

    @Override
    public void initViews() {
        // MenuActivity calls this through super before looking up its menu, so the bar is found
        // first.
        mViewStatusBar = (ViewStatusBar) findViewById(R.id.status_bar);
    }

    @Override
    public void onStart() {
        super.onStart();
        if(mViewStatusBar != null){
            // onStart and onStop bracket visibility, so each startMonite is matched by a
            // stopMonite.
            mViewStatusBar.startMonite();
            mViewStatusBar.refresh();
        }
    }

    @Override
    public void onStop() {
        if(mViewStatusBar != null){
            mViewStatusBar.stopMonite();
        }

        super.onStop();
    }

    //////////////////////////////////////////////////////////////////
    //  Utility function for load image resource to ViewStatusBar  //
    //////////////////////////////////////////////////////////////////

    public void statusSetZoomLevel(int level){
        if(mViewStatusBar != null){
            mViewStatusBar.setZoomLevel(level);
        }
    }

    protected void statusSetLabel(Integer imgResId,
                               Integer normalResId)
    {
        if(mViewStatusBar != null){
            mViewStatusBar.setLabel(imgResId, normalResId);
        }

    }

    /**
     * Passing null as the third argument won't compile, because it is ambiguous between this
     * overload and the Integer one below. The argument must be cast to String or Integer.
     */
    protected void statusSetLabel(Integer imgResId,
                               Integer normalResId,
                               String text)
    {
        if(mViewStatusBar != null){
            mViewStatusBar.setLabel(imgResId, normalResId, text);
        }
    }

    /**
     * The third argument is a resource id, unlike the String overload above, which takes literal
     * text.
     */
    protected void statusSetLabel(Integer imgResId,
                               Integer normalResId,
                               Integer targetResId)
    {
        if(mViewStatusBar != null){
            mViewStatusBar.setLabel(imgResId, normalResId, targetResId);
        }
    }
}
