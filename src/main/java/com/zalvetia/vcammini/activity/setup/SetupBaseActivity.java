/*
 * Shared key handling for setup screens: BREAK closes an open info message or else finishes the
 * screen, and MOVE_HOME is swallowed.
 */
package com.zalvetia.vcammini.activity.setup;

import android.view.KeyEvent;

import com.zalvetia.vcammini.activity.UIUtilsActivity;

public abstract class SetupBaseActivity extends UIUtilsActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BREAK:
                // if popup visible, just hide it
                if (isInfoMessageVisible()) {
                    hideInfoMessage();
                    return true;
                }

                // otherwise, exit it
                finish();
                return true;

            // Consumed with no action, so MOVE_HOME never reaches the parent activity.
            case KeyEvent.KEYCODE_MOVE_HOME:
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
