/*
 * Decides at launch between the app and the register screen, using the login flag from
 * SessionManager. Only a logged-in user gets the drawer layout. There the toggle links the action
 * bar's home button to the drawer, and the navigation listener swaps the fragment in the content
 * frame for each menu item. It also checks that item, retitles the activity and closes the drawer.
 */
package info.androidhive.CJCUmedicalCarefully.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import info.androidhive.CJCUmedicalCarefully.R;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment1;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment6;
import info.androidhive.CJCUmedicalCarefully.fragment.Fragment7;
import info.androidhive.CJCUmedicalCarefully.helper.SessionManager;

/**
 * Launcher: opens the reminders screen with a side drawer to the reminders, friends and settings
 * screens; with nobody logged in it opens the register screen instead.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing and returning before setContentView means no layout is built, so none of the
        // drawer code below runs for a logged-out user.
        if (!new SessionManager(getApplicationContext()).isLoggedIn()) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Fragment fragment;
                switch (item.getItemId()) {
                    case R.id.nav_friends:
                        fragment = new Fragment6();
                        break;
                    case R.id.nav_setting:
                        fragment = new Fragment7();
                        break;
                    default:
                        fragment = new Fragment1();
                }
                // Uses replace rather than add, so the frame holds only the chosen screen. Any
                // item other than friends or settings, including the reminders item, falls to
                // Fragment1.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                item.setChecked(true);
                setTitle(item.getTitle());
                drawer.closeDrawers();
                return true;
            }
        });
        // Only on a first start is the reminders item fired, to fill the empty frame. After a
        // recreation the fragment manager restores the frame itself, and firing the item again
        // would swap in a fresh fragment.
        if (savedInstanceState == null) {
            navigationView.getMenu().performIdentifierAction(R.id.nav_alert, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer; every other item
        // goes to the default handling.
        return toggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
