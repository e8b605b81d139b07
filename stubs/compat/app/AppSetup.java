// Stand-in for the maker's compat.app library, which no registry serves: its start-up hook has nothing to set up here.
package compat.app;

import android.app.Application;

public class AppSetup {
    public static void init(Application application) {
    }
}
