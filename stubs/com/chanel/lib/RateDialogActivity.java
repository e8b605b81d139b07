// Stand-in for the maker's com.chanel.lib library, which no registry serves: where the rating prompt keeps its count.
package com.chanel.lib;

public class RateDialogActivity {
    public static final String PREFS_NAME = "rate_dialog";
    public static final String KEY_LAUNCH_COUNT = "launch_count";
}
