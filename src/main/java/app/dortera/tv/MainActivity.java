package app.dortera.tv;

import android.app.Activity;
import android.os.Bundle;

/** The launcher activity: it starts the update check and continues a pending install. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateChecker.maybeCheck(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateChecker.onResume(this);
    }
}
