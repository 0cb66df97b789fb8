package info.androidhive.CJCUmedicalCarefully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import info.androidhive.CJCUmedicalCarefully.activity.MainActivity;
import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class ReminderTest extends AppTest {

    private MainActivity main;
    private String uid, today;

    /** Registers through the app and returns the reminders screen it opens on. */
    private View start() {
        main = startAs("王小明", "ming@example.com");
        uid = new SQLiteHandler(main).getUserDetails().get("uid");
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        today = ((TextView) screen.findViewById(R.id.tvShowDate)).getText().toString();
        return screen;
    }

    private void insert(String name, String time) {
        ask("/insertAlert", "uid", uid, "alertName", name, "alertEffect", "頭痛", "alertTime", time);
    }

    private int rowsOn(String date, String eatStatus) throws Exception {
        String reply = ask("/selectRecord", "uid", uid, "selectedDate", date);
        int count = 0;
        JSONArray rows = new JSONArray(reply.equals("null") ? "[]" : reply);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("eatStatus").equals(eatStatus)) count++;
        }
        return count;
    }

    /** Reopens the reminders screen through the drawer and waits for its list. */
    private ListView reload(int rows) {
        ListView list = openScreen(main, R.id.nav_alert).getView().findViewById(R.id.lvAlarm);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private AlertDialog openAdd(View screen) {
        screen.findViewById(R.id.imgbtnAddAlarm).performClick();
        return latestDialog();
    }

    private void add(View screen, String days, int meals, int eatStatus) {
        AlertDialog dialog = openAdd(screen);
        ((EditText) dialog.findViewById(R.id.etMedicineName)).setText("普拿疼");
        ((EditText) dialog.findViewById(R.id.etMedicineEffect)).setText("頭痛");
        ((EditText) dialog.findViewById(R.id.etAlertDay)).setText(days);
        ((RadioButton) dialog.findViewById(meals)).setChecked(true);
        ((RadioButton) dialog.findViewById(eatStatus)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AlarmManager alarms() {
        return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
    }

    @Test
    public void todaysListShowsTheUntakenRemindersOrNothing() {
        View screen = start();
        waitFor(() -> screen.findViewById(R.id.nothingLayout).getVisibility() == View.VISIBLE);

        insert("普拿疼", today + " 08:00:00");
        insert("胃乳片", today + " 18:00:00");
        insert("克流感", "2000/01/01 08:00:00");
        ask("/updateAlertStatus", "uid", uid, "alertName", "普拿疼", "alertTime", today + " 08:00:00", "action", "update");
        ListView list = reload(1);
        View row = row(list, 0);
        assertEquals("胃乳片", ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        assertEquals(today + " 18:00:00", ((TextView) row.findViewById(R.id.textView2)).getText().toString());
        assertEquals("服用", ((TextView) row.findViewById(R.id.button1)).getText().toString());
        assertEquals("刪除", ((TextView) row.findViewById(R.id.button2)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.nothingLayout).getVisibility());
    }

    @Test
    public void theNameFieldSuggestsTheServiceMedicineNames() {
        AutoCompleteTextView name = openAdd(start()).findViewById(R.id.etMedicineName);
        name.setText("阿");
        waitFor(() -> name.getAdapter().getCount() == 1);
        assertEquals("阿斯匹靈", name.getAdapter().getItem(0));
    }

    /** The app's clock (System.currentTimeMillis in the fragments) is set to today at 10:00. */
    @Test
    @Config(instrumentedPackages = "info.androidhive.CJCUmedicalCarefully.fragment")
    public void addingSetsAnAlarmAndARowForEachDayAndMeal() throws Exception {
        View screen = start();
        openAdd(screen).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("請輸入藥名、用藥天數！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());

        Calendar clock = Calendar.getInstance();
        clock.set(Calendar.HOUR_OF_DAY, 10);
        clock.set(Calendar.MINUTE, 0);
        SystemClock.setCurrentTimeMillis(clock.getTimeInMillis());
        add(screen, "2", R.id.twoMeal, R.id.afterMeal);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());

        // Today's 8:00 has passed, so its alarm moves to the day after the last day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        List<String> times = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms()).getScheduledAlarms()) {
            times.add(format.format(alarm.getTriggerAtMs()));
        }
        times.sort(null);
        String[] days = new String[3];
        for (int i = 0; i < 3; i++) {
            days[i] = new SimpleDateFormat("yyyy/MM/dd").format(clock.getTime());
            clock.add(Calendar.DATE, 1);
        }
        assertEquals(List.of(days[0] + " 18:00:00", days[1] + " 08:00:00", days[1] + " 18:00:00",
                days[2] + " 08:00:00"), times);
        waitFor(() -> {
            try {
                return rowsOn(days[0], "未服用") == 1 && rowsOn(days[1], "未服用") == 2
                        && rowsOn(days[2], "未服用") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Half a year of three meals: every alarm stays set beside the others.
        add(screen, "180", R.id.threeMeal, R.id.beforeMeal);
        assertEquals(4 + 180 * 3, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void aFiredAlarmNotifiesTheMedicineAndMeal() {
        add(start(), "1", R.id.oneMeal, R.id.afterMeal);
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("普拿疼") && text.contains("飯後"));
    }

    @Test
    public void takingMarksTheDoseTakenAndDropsTheRow() throws Exception {
        start();
        insert("普拿疼", today + " 08:00:00");
        insert("胃乳片", today + " 18:00:00");
        ListView list = reload(2);
        row(list, 0).findViewById(R.id.button1).performClick();
        assertEquals(1, list.getAdapter().getCount());
        waitFor(() -> {
            try {
                return rowsOn(today, "已服用") == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("胃乳片", ((TextView) row(reload(1), 0).findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void deletingRemovesTheRow() throws Exception {
        start();
        insert("普拿疼", today + " 08:00:00");
        ListView list = reload(1);
        row(list, 0).findViewById(R.id.button2).performClick();
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> ask("/selectRecord", "uid", uid, "selectedDate", today).equals("null"));
    }
}
