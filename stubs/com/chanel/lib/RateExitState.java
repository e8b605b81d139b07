// Stand-in for the maker's com.chanel.lib library, which no registry serves: the flag the rating prompt sets
// when the user chose to leave.
package com.chanel.lib;

public class RateExitState {
    private static volatile boolean exitRequested;

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }
}
