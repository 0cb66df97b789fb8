/*
 * Base for Robolectric tests that run the real app against an in-process EService. The service
 * listens on the port of AppConfig.URL_BASE, and the device's ANDROID_ID is fixed to DEVICE. The
 * static helpers follow a user's route: launch MainActivity, follow its redirect to
 * RegisterActivity, fill and submit the form, wait for the reply, then build the MainActivity it
 * starts. Replies come through Volley from other threads, so tests poll with waitFor, which keeps
 * idling the paused main looper. ask and otherUser call the service directly to set up other users
 * and check results.
 */
package info.androidhive.CJCUmedicalCarefully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import info.androidhive.CJCUmedicalCarefully.activity.MainActivity;
import info.androidhive.CJCUmedicalCarefully.activity.RegisterActivity;
import info.androidhive.CJCUmedicalCarefully.app.AppConfig;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import eservice.EService;

/** Starts the e-service stand-in on the address AppConfig names and drives the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public static final String DEVICE = "device-of-me";
    protected EService service;

    @Before
    public void startService() throws Exception {
        service = new EService(URI.create(AppConfig.URL_BASE).getPort());
        // RegisterActivity reads this id when it builds its request, so registrations made through
        // the app carry DEVICE.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
    }

    @After
    public void stopService() {
        service.stop();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, failing after about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // 500 rounds with a sleep of at least 20 ms give the roughly ten seconds. The looper is
        // idled before each check so that replies posted since the last round have been handled.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met in time");
    }

    /** Launches the app with nobody logged in, which opens the register screen. */
    public static RegisterActivity openRegister() {
        // With no login flag set, MainActivity's onCreate starts RegisterActivity and finishes.
        // Robolectric records that intent instead of starting it.
        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
    }

    public static void fillRegister(Activity register, String name, String email) {
        ((EditText) register.findViewById(R.id.etName)).setText(name);
        ((EditText) register.findViewById(R.id.etEmail)).setText(email);
        ((EditText) register.findViewById(R.id.etCellphone)).setText("0912345678");
        ((EditText) register.findViewById(R.id.etBirthday)).setText("1990/01/01");
        ((RadioButton) register.findViewById(R.id.rbMan)).setChecked(true);
        register.findViewById(R.id.btnRegister).performClick();
    }

    /** Registers a user through the register screen and returns the main screen it opens. */
    public static MainActivity startAs(String name, String email) {
        final RegisterActivity register = openRegister();
        fillRegister(register, name, email);
        // RegisterActivity finishes itself only after a successful reply has been stored, so this
        // waits out the whole round trip.
        waitFor(register::isFinishing);
        Intent main = shadowOf(register).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Registers another user on the stand-in, as that user's own device would; returns the uid. */
    public String otherUser(String name, String email, String deviceID) throws Exception {
        String reply = ask("/register", "name", name, "email", email, "cellphone", "0987654321",
                "birthday", "1985/05/05", "sex", "F", "deviceID", deviceID);
        // The direct reply has the same shape the app parses: a one-element array whose object
        // carries unique_id.
        return new JSONArray(reply).getJSONObject(0).getString("unique_id");
    }

    public String ask(String path, String... keysAndValues) {
        Map<String, String> params = new HashMap<>();
        // Arguments are read in pairs, key then value.
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return service.answer(path, params);
    }

    public static Fragment openScreen(MainActivity main, int menuId) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(menuId, 0);
        // The navigation listener's transaction commit runs later on the main looper; idling runs
        // it so the frame holds the new fragment.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Binds row i of a list through its adapter, as the list does when it shows the row. */
    public static android.view.View row(ListView list, int i) {
        // With no view to reuse, the adapter inflates and binds a fresh row, so the result
        // reflects the adapter's current data.
        return list.getAdapter().getView(i, null, list);
    }
}
