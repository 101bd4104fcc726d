/*
 * Keeps a frame visible while it is being touched and fades it out after a quiet period. touch
 * shows the view and starts a background thread that sleeps for the hide delay and then posts the
 * fade onto the UI thread. A later touch interrupts the earlier thread, so only the newest timer
 * fires. config sets up the fade animation, its end listener that hides the view, and a callback
 * run as the fade starts; subclasses call it before touch.
 */
package com.zalvetia.vcammini.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class TouchView extends FrameLayout {
    
    /**
     * Delay in milliseconds, because it is passed straight to Thread.sleep.
     */
    private int mHideDuration = 5000;
    
    private Animation fadeOutAnimation = new AlphaAnimation(1f, 0f);
    
    private Thread mClock;
    private FadeOutCallback mPostCallback;
    
    private Runnable mPostHideRunnable = new Runnable() {
        
        @Override
        public void run() {
            // If the view was hidden in the meantime, no fade starts and the callback is skipped.
            if (getVisibility() == View.VISIBLE) {
                startAnimation(fadeOutAnimation);
                if (mPostCallback != null)
                    mPostCallback.postHide();
            }
        }
    };
    
    private Runnable mClockRunnable = new Runnable() {
        
        @Override
        public void run() {
            try {
                Thread.sleep(mHideDuration);
                // post runs the fade on the UI thread, since the clock thread must not start
                // animations itself.
                post(mPostHideRunnable);
            } catch (InterruptedException e) {
                // interrupted by a newer touch; that timer takes over
            }
        }
    };

    public TouchView(Context context) {
        super(context);
    }
    
    public TouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TouchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * synchronized so that concurrent touches cannot leave two clock threads running.
     */
    public synchronized void touch() {
        if (mClock != null) {
            mClock.interrupt();
            mClock = null;
        }
        mClock = new Thread(mClockRunnable);
        mClock.start();
        setVisibility(View.VISIBLE);
    }
    
    protected void config(FadeOutCallback callback) {
        mPostCallback = callback;
        // The listener that sets GONE is attached only here, so without a call to config the view
        // is never hidden after the delay.
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator()); 
        fadeOutAnimation.setDuration(300);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(View.GONE);
            }
        });
    }
    
    protected void setHideDuration(int millis) {
        mHideDuration = millis;
    }

    public interface FadeOutCallback {
        public void postHide();
    }
}
