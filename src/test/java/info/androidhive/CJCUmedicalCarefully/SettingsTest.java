package info.androidhive.CJCUmedicalCarefully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    private static String text(View screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFormShowsTheLocalUser() {
        View screen = openScreen(startAs("王小明", "ming@example.com"), R.id.nav_setting).getView();
        assertEquals("王小明", text(screen, R.id.etUpdateName));
        assertEquals("ming@example.com", text(screen, R.id.etUpdteEmail));
        assertEquals("0912345678", text(screen, R.id.etUpdatePhone));
        assertEquals("1990/01/01", text(screen, R.id.etUpdateBirthday));
        assertTrue(((RadioButton) screen.findViewById(R.id.rbUpdteMan)).isChecked());
    }

    @Test
    public void modifyingSendsTheEditsAndTheLocalRowTakesTheReply() {
        View screen = openScreen(startAs("王小明", "ming@example.com"), R.id.nav_setting).getView();
        ((EditText) screen.findViewById(R.id.etUpdateName)).setText("王大明");
        ((EditText) screen.findViewById(R.id.etUpdatePhone)).setText("0911111111");
        ((RadioButton) screen.findViewById(R.id.rbUpdteWoman)).setChecked(true);
        screen.findViewById(R.id.btnUpdateMemberData).performClick();
        waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        SQLiteHandler db = new SQLiteHandler(screen.getContext());
        assertEquals("王大明", db.getUserDetails().get("name"));
        HashMap<String, String> user = db.getUserDetails();
        assertEquals("0911111111", user.get("cellphone"));
        assertEquals("F", user.get("sex"));
        assertTrue(ask("/searchFriend", "email", "ming@example.com", "uid", "").contains("王大明"));
    }

    @Test
    public void theIconsSayWhatTheyAre() {
        View screen = openScreen(startAs("王小明", "ming@example.com"), R.id.nav_setting).getView();
        screen.findViewById(R.id.ivEmail).performClick();
        assertEquals("這是你的電子信箱", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ivPhone).performClick();
        assertEquals("這是你的手機", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.ivBirthday).performClick();
        assertEquals("這是你的生日", ShadowToast.getTextOfLatestToast());
    }
}
