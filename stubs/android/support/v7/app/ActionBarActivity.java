/*
 * Stand-in for appcompat's ActionBarActivity (appcompat is not served to this build): a plain
 * Activity whose support action bar is the platform's own action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

public class ActionBarActivity extends Activity {

    /**
     * Returns the platform ActionBar, whereas appcompat returns its own ActionBar class.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
