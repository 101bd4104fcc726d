/*
 * Shows an image with an optional message line as a brief notice. It inflates its layout into
 * itself and uses the fade timer inherited from TouchView. setImage resets the fade setup and
 * shortens the hide delay, but it does not make the view visible; the caller must call touch for
 * that.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvetia.vcammini.R;

public class ImageFlashInfo extends TouchView {
    private ImageView mImg;
    private TextView  mMess;
    
    public ImageFlashInfo(Context context) {
        super(context);
        initViews();
    }
    
    public ImageFlashInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }
    
    public ImageFlashInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }
    
    protected void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_image_flash_info, this);
        mImg = (ImageView)findViewById(R.id.view_image_flash_img);
        mMess = (TextView)findViewById(R.id.message);
    }
    
    public void setImage(int r, Integer mess) {
        // The Integer is used as a string resource id and resolved to its text before the String
        // overload runs.
        setImage(r, getResources().getText(mess).toString());
    }
    
    public void setImage(int r, String mess) {
        // Passing null to config means no callback runs when the fade starts; the 2000 value is in
        // milliseconds, as TouchView sleeps for it.
        config(null);
        setHideDuration(2000);
        mImg.setImageResource(r);
        // A null message hides the text view with GONE, so it takes no space and only the image
        // shows.
        if (mess == null) {
            mMess.setVisibility(View.GONE);
        } else {
            mMess.setVisibility(View.VISIBLE);
            mMess.setText(mess);
        }
    }
}
