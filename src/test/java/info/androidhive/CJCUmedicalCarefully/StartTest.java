package info.androidhive.CJCUmedicalCarefully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.androidhive.CJCUmedicalCarefully.activity.MainActivity;
import info.androidhive.CJCUmedicalCarefully.activity.RegisterActivity;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment1;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment6;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment7;
import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;
import info.androidhive.CJCUmedicalCarefully.helper.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

    @Test
    public void usersRegisterAndATakenEmailIsRefused() {
        RegisterActivity register = openRegister();
        register.findViewById(R.id.btnRegister).performClick();
        assertEquals("請輸入完整資料！", ShadowToast.getTextOfLatestToast());

        MainActivity main = startAs("王小明", "ming@example.com");
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        assertEquals("ming@example.com", db.getUserDetails().get("email"));
        assertTrue(ask("/getFriendDeviceID", "fUid", db.getUserDetails().get("uid")).contains(DEVICE));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment1);

        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(false);
        db.deleteUsers();
        final RegisterActivity again = openRegister();
        fillRegister(again, "李大華", "ming@example.com");
        waitFor(() -> "此帳號已被註冊！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        fillRegister(again, "李大華", "hua@example.com");
        waitFor(again::isFinishing);
        assertEquals("李大華", db.getUserDetails().get("name"));
    }

    @Test
    public void theDrawerOpensTheThreeScreens() {
        MainActivity main = startAs("王小明", "ming@example.com");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment1);
        assertTrue(openScreen(main, R.id.nav_friends) instanceof Fragment6);
        assertTrue(openScreen(main, R.id.nav_setting) instanceof Fragment7);
        assertTrue(openScreen(main, R.id.nav_alert) instanceof Fragment1);
        assertEquals("用藥提醒", main.getTitle().toString());
    }
}
