/*
 * Drives the friends screen through the real app. Each test registers the app user with start, and
 * creates other users and friend links directly on the service with ask. It then opens the friends
 * screen from the drawer and checks the two tab pages, the search dialog, the pending-request list
 * and a friend's dose records. Assertions on anything that waits for a network reply sit inside
 * waitFor. The service is queried afterwards to prove that clicks in the app changed its state.
 */
package info.androidhive.CJCUmedicalCarefully;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.androidhive.CJCUmedicalCarefully.activity.MainActivity;
import info.androidhive.CJCUmedicalCarefully.activity.RegisterActivity;
import info.androidhive.CJCUmedicalCarefully.fragment.oneFragment;
import info.androidhive.CJCUmedicalCarefully.fragment.twoFragment;
import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;
import info.androidhive.CJCUmedicalCarefully.helper.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class FriendsTest extends AppTest {

    private MainActivity main;
    private String me;

    private void start() {
        main = startAs("王小明", "ming@example.com");
        // The uid stored locally during registration is the id the service knows the app user by.
        // ask calls made on the user's behalf use it.
        me = new SQLiteHandler(main).getUserDetails().get("uid");
    }

    private View friendsScreen() {
        return openScreen(main, R.id.nav_friends).getView();
    }

    /** The view of the shown tab page of that type, once the pager has made it. */
    private View page(Class<? extends Fragment> type) {
        // The lambda can capture only effectively final locals, so a one-slot array carries the
        // found view back out of it.
        View[] found = new View[1];
        Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        waitFor(() -> {
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // Requiring the view to be attached skips pages the pager has created but not yet
                // placed on screen.
                if (type.isInstance(f) && f.getView() != null && f.getView().isAttachedToWindow()) found[0] = f.getView();
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static TextView text(View parent, int id) {
        return parent.findViewById(id);
    }

    private static TextView text(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static AlertDialog search(View screen, String email) {
        screen.findViewById(R.id.ibtnAddFriends).performClick();
        AlertDialog dialog = latestDialog();
        search(dialog, email);
        return dialog;
    }

    private static void search(AlertDialog dialog, String email) {
        ((EditText) dialog.findViewById(R.id.etSearchEmail)).setText(email);
        dialog.findViewById(R.id.btnSearchEmail).performClick();
    }

    private static void checkTab(TabLayout tabs, int i, String title) {
        TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
        assertEquals(title, tab.getText().toString());
        // Index 1 of getCompoundDrawables is the top drawable, so each tab's icon must sit above
        // its title.
        assertNotNull(tab.getCompoundDrawables()[1]);
    }

    @Test
    public void theTwoTabsShowTitlesIconsAndPagesAlsoAfterComingBack() {
        start();
        // The second pass proves the tabs and pages are rebuilt when the user comes back to the
        // screen, not only on the first open.
        for (int visit = 0; visit < 2; visit++) {
            TabLayout tabs = friendsScreen().findViewById(R.id.tabs);
            assertEquals(2, tabs.getTabCount());
            checkTab(tabs, 0, "好友列表");
            checkTab(tabs, 1, "新朋友");
            View friends = page(oneFragment.class), waiting = page(twoFragment.class);
            // Both pages show their empty-state text because the newly registered user has no
            // friends and no pending requests.
            waitFor(() -> friends.findViewById(R.id.tvNothing).getVisibility() == View.VISIBLE
                    && waiting.findViewById(R.id.tvNothing).getVisibility() == View.VISIBLE);
            // The pages belong to the screen, not to the activity, so none are left behind.
            assertEquals(1, main.getSupportFragmentManager().getFragments().size());
            // Opening settings replaces the friends screen, so the next pass opens it afresh.
            openScreen(main, R.id.nav_setting);
        }
    }

    @Test
    public void searchingByEmailTellsWhoIsFoundAndSendsTheRequest() throws Exception {
        start();
        String hua = otherUser("李大華", "hua@example.com", "device-of-hua");
        View screen = friendsScreen();
        // No waitFor is used because an empty email is answered with a toast at once. The same
        // holds for the user's own email below.
        AlertDialog dialog = search(screen, "");
        assertEquals("請輸入帳號！", ShadowToast.getTextOfLatestToast());
        search(dialog, "ming@example.com");
        assertEquals("這是你的帳號！", ShadowToast.getTextOfLatestToast());
        search(dialog, "nobody@example.com");
        // An unknown email switches the dialog to its register-offer layout, whose text begins
        // with the not-found message.
        waitFor(() -> dialog.findViewById(R.id.layoutToRegister).getVisibility() == View.VISIBLE);
        assertTrue(text(dialog, R.id.tvNotSearchName).getText().toString().startsWith("很抱歉，搜尋不到此人！"));

        search(dialog, "hua@example.com");
        waitFor(() -> dialog.findViewById(R.id.layoutFriends).getVisibility() == View.VISIBLE);
        // A found user swaps layouts: the register offer hides and the friend layout shows the
        // name. With no earlier request the status line stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.layoutToRegister).getVisibility());
        assertEquals("李大華", text(dialog, R.id.tvSearchName).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tvStatus).getVisibility());
        dialog.findViewById(R.id.btnAddFriend).performClick();
        // The dialog closes on the click itself, while the result toast only comes after the
        // service replies.
        assertFalse(dialog.isShowing());
        waitFor(() -> "新增成功，等待對方核准".equals(ShadowToast.getTextOfLatestToast()));
        // The other user's pending list now names the app user, so the request reached the
        // service.
        assertTrue(ask("/getWaitForVerify", "uid", hua).contains("王小明"));

        AlertDialog again = search(screen, "hua@example.com");
        waitFor(() -> again.findViewById(R.id.layoutFriends).getVisibility() == View.VISIBLE);
        // Searching the same user again shows the pending status and hides the add button, so the
        // dialog cannot send a second request.
        assertEquals("已送出邀請，等待對方核准", text(again, R.id.tvStatus).getText().toString());
        assertEquals(View.GONE, again.findViewById(R.id.btnAddFriend).getVisibility());

        // A request the service never gets is told as failed, not as sent.
        otherUser("陳美美", "mei@example.com", "device-of-mei");
        AlertDialog third = search(screen, "mei@example.com");
        waitFor(() -> third.findViewById(R.id.layoutFriends).getVisibility() == View.VISIBLE);
        // Stopped after the search reply has arrived but before the click, so only the add request
        // fails.
        service.stop();
        third.findViewById(R.id.btnAddFriend).performClick();
        waitFor(() -> "新增失敗".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notFoundOffersToRegisterOrCancel() {
        start();
        View screen = friendsScreen();
        AlertDialog dialog = search(screen, "nobody@example.com");
        waitFor(() -> dialog.findViewById(R.id.layoutToRegister).getVisibility() == View.VISIBLE);
        dialog.findViewById(R.id.btnCancelAddFriend).performClick();
        assertFalse(dialog.isShowing());

        AlertDialog again = search(screen, "nobody@example.com");
        waitFor(() -> again.findViewById(R.id.layoutToRegister).getVisibility() == View.VISIBLE);
        again.findViewById(R.id.btnToAddMember).performClick();
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(new SQLiteHandler(main).getUserDetails().isEmpty());
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingMakesBothFriendsAndRefusingDropsTheRequest() throws Exception {
        start();
        String hua = otherUser("李大華", "hua@example.com", "device-of-hua");
        String mei = otherUser("陳美美", "mei@example.com", "device-of-mei");
        // Both requests are made on the service with the app user as recipient. The waiting page
        // therefore lists two rows, in the order they were made.
        ask("/addFriend", "applicant", hua, "recipient", me);
        ask("/addFriend", "applicant", mei, "recipient", me);
        friendsScreen();
        ListView waiting = page(twoFragment.class).findViewById(R.id.listWaitForVerify);
        waitFor(() -> waiting.getAdapter() != null && waiting.getAdapter().getCount() == 2);
        View first = row(waiting, 0);
        assertEquals("李大華", text(first, R.id.textView1).getText().toString());
        // button1 accepts. The toast appears without waiting and the accepted row leaves the list,
        // so row 0 now holds the second applicant.
        first.findViewById(R.id.button1).performClick();
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
        View second = row(waiting, 0);
        assertEquals("陳美美", text(second, R.id.textView1).getText().toString());
        // button2 refuses, which empties the waiting list.
        second.findViewById(R.id.button2).performClick();
        assertEquals(0, waiting.getAdapter().getCount());

        // The server side is checked. The accepted applicant now lists the app user as a friend.
        // Searching for the refused one returns only name and unique_id, with no pending state
        // left.
        waitFor(() -> ask("/getMyFriends", "uid", hua).contains("王小明")
                && ask("/searchFriend", "email", "mei@example.com", "uid", me).equals("[{\"name\":\"陳美美\",\"unique_id\":\"" + mei + "\"}]"));
        // Reopening the friends screen reloads the friends page, which should hold only the
        // accepted user.
        friendsScreen();
        ListView friends = page(oneFragment.class).findViewById(R.id.listFriends);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        assertEquals("李大華", text(row(friends, 0), R.id.textView1).getText().toString());
    }

    /** The colour in the middle of a row's tick or cross image. */
    private static int mark(View row) {
        ImageView image = row.findViewById(R.id.imageView1);
        // Reads one pixel of the decoded bitmap. The NATIVE graphics mode on the test that uses
        // this supplies real pixel data.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(40, 40);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFriendsDosesShowByDateAndAnUntakenOneCanBeReminded() throws Exception {
        start();
        String hua = otherUser("李大華", "hua@example.com", "device-of-hua");
        // The friendship is made directly on the service: the app user applies, and the other user
        // accepts with action update.
        ask("/addFriend", "applicant", me, "recipient", hua);
        ask("/acceptORrefuseFriend", "uid", hua, "Fuid", me, "action", "update");
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        Calendar date = Calendar.getInstance();
        String today = day.format(date.getTime());
        date.add(Calendar.DATE, -1);
        String yesterday = day.format(date.getTime());
        // Three doses are created: 08:00 and 18:00 today, and 08:00 yesterday. Only today's 08:00
        // dose is marked taken below, which leaves today's 18:00 untaken.
        for (String time : List.of(today + " 08:00:00", today + " 18:00:00", yesterday + " 08:00:00")) {
            ask("/insertAlert", "uid", hua, "alertName", "脈優錠", "alertEffect", "高血壓", "alertTime", time);
        }
        ask("/updateAlertStatus", "uid", hua, "alertName", "脈優錠", "alertTime", today + " 08:00:00", "action", "update");

        friendsScreen();
        ListView friends = page(oneFragment.class).findViewById(R.id.listFriends);
        waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 1);
        row(friends, 0).findViewById(R.id.button1).performClick();
        AlertDialog dialog = latestDialog();
        ListView records = dialog.findViewById(R.id.lvRecord);
        // Only today's two doses appear, because the records dialog first shows the current date.
        waitFor(() -> records.getAdapter() != null && records.getAdapter().getCount() == 2);
        View taken = row(records, 0), untaken = row(records, 1);
        // The taken dose shows the tick colour and hides its reminder button.
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), mark(taken));
        assertEquals(View.INVISIBLE, taken.findViewById(R.id.button1).getVisibility());
        // The untaken dose shows the cross colour and its effect text, and keeps a visible
        // reminder button.
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), mark(untaken));
        assertEquals("高血壓", text(untaken, R.id.textView1).getText().toString());
        assertEquals(View.VISIBLE, untaken.findViewById(R.id.button1).getVisibility());

        untaken.findViewById(R.id.button1).performClick();
        // The service keeps the messages it delivers by device id, so the reminder is looked up
        // under the friend's device.
        waitFor(() -> !service.messagesFor("device-of-hua").isEmpty());
        // The message carries the sender's name, the medicine and the time of the untaken dose.
        assertEquals("藥小心 - 來自王小明的提醒\n用藥名稱：脈優錠\n用藥時間：" + today + " 18:00:00",
                service.messagesFor("device-of-hua").get(0));

        dialog.findViewById(R.id.ibCalendar).performClick();
        AlertDialog calendarDialog = latestDialog();
        CalendarView calendar = calendarDialog.findViewById(R.id.cvSelectCalendar);
        // The calendar's date-change listener is taken from its internal delegate and called
        // directly with yesterday's date, as a tap on the calendar would call it.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // Calendar.MONTH is zero-based, the same as the month argument of onSelectedDayChange.
        listener.onSelectedDayChange(calendar, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH));
        // Confirming puts the selected date into the dialog's date label and reloads the records
        // for that day.
        calendarDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(yesterday, text(dialog, R.id.tvOpenCalendar).getText().toString());
        // Yesterday has a single dose. It is untaken, so it shows the cross colour, but unlike
        // today's untaken dose it offers no reminder button.
        waitFor(() -> records.getAdapter().getCount() == 1);
        View past = row(records, 0);
        assertEquals(Color.rgb(0xC6, 0x28, 0x28), mark(past));
        assertEquals(View.INVISIBLE, past.findViewById(R.id.button1).getVisibility());
    }
}
