// Stand-in for the maker's compat.app library, which no registry serves: the Application base class.
package compat.app;

import android.app.Application;

public class CompatApplication extends Application {
}
