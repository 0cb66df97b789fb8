package info.androidhive.CJCUmedicalCarefully.app;

import android.os.StrictMode;

/**
 * Called before a screen connects: lets the calling thread use the network.
 */
public class Runnable_connect_url {

    public void Runnable_connect_url() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }
}
