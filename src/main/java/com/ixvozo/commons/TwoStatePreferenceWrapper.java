/*
 * Reads and sets the checked state of a preference. On Ice Cream Sandwich and later it casts the
 * preference to TwoStatePreference, and on earlier releases to CheckBoxPreference, so the wrapped
 * preference must match the running API level or the cast throws ClassCastException.
 */
package com.ixvozo.commons;

import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;

public class TwoStatePreferenceWrapper {
    private Preference mPreference;

    /**
     * The type is not checked here; a mismatched preference fails only at the first setChecked or
     * isChecked call.
     */
    public TwoStatePreferenceWrapper(Preference twoStatePreference) {
        mPreference = twoStatePreference;
    }

    public void setChecked(boolean val) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ((TwoStatePreference) mPreference).setChecked(val);
        } else {
            ((CheckBoxPreference) mPreference).setChecked(val);
        }
    }

    public boolean isChecked() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? ((TwoStatePreference) mPreference).isChecked()
            : ((CheckBoxPreference) mPreference).isChecked();
    }
}
