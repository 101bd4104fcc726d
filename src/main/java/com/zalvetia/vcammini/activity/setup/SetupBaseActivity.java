/*
 * Shared key handling for setup screens: key 121 closes an open info message or else finishes the
 * screen, and key 122 is swallowed.
 */
package com.zalvetia.vcammini.activity.setup;

import android.view.KeyEvent;

import com.zalvetia.vcammini.activity.UIUtilsActivity;

public abstract class SetupBaseActivity extends UIUtilsActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case 121:
                // if popup visible, just hide it
                if (isInfoMessageVisible()) {
                    hideInfoMessage();
                    return true;
                }

                // otherwise, exit it
                finish();
                return true;

            // Consumed with no action, so key 122 never reaches the parent activity.
            case 122:
                return true;

            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
