// Stand-in for appcompat-v7's ActionBarActivity, which no reachable registry serves: a plain
// support FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
