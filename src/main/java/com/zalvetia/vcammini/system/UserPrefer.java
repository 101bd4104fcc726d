/*
 * Creates a new UserSetting for the given context on every call, with no caching.
 */
package com.zalvetia.vcammini.system;

import android.content.Context;

class UserPrefer {
    public static Setting getSetting(Context context) {
        return new UserSetting(context);
    }
}
