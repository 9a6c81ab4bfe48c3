// Stand-in for the Android support library's AppCompatActivity (not served here): the platform's
// Activity, with setSupportActionBar handing the toolbar to Activity.setActionBar.
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
