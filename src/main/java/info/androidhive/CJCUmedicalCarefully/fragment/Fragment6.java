/*
 * Builds the friends screen: a two-tab pager of child fragments plus a dialog for finding another
 * user by email and sending them a friend request. onCreateView first looks up the views and opens
 * the session and local user store, then attaches the pager adapter, links the tab strip to it,
 * and only then decorates the tabs. Tapping the add button opens a dialog whose views are stored
 * in this fragment's fields. A search posts the email with the current user's uid. The reply
 * either shows the found user, with an add button that posts a friend request, or shows a
 * not-found panel offering to sign out and register.
 */
package info.androidhive.CJCUmedicalCarefully.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import info.androidhive.CJCUmedicalCarefully.R;
import info.androidhive.CJCUmedicalCarefully.activity.RegisterActivity;
import info.androidhive.CJCUmedicalCarefully.app.AppConfig;
import info.androidhive.CJCUmedicalCarefully.app.AppController;
import info.androidhive.CJCUmedicalCarefully.app.Runnable_connect_url;
import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;
import info.androidhive.CJCUmedicalCarefully.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment6 extends Fragment {

    private static final String TAG = Fragment6.class.getSimpleName();
    View rootView;
    /**
     * The dialog views below are rebound each time openAddFried runs, so the network callbacks
     * always update the most recently opened dialog.
     */
    Button btnToAddMember, btnCancelAddFriend, btnAddFriend;
    ImageButton ibtnAddFriends, btnSearchEmail;
    EditText etSearchEmail;
    TextView tvSearchName, tvStatus, tvNotSearchName;
    LinearLayout layoutFriends, layoutToRegister;
    /**
     * Kept from the builder's show() so that the result handlers can close the dialog.
     */
    AlertDialog alert;
    /**
     * session and db are created in createElementValue and must exist before any click handler
     * reads the stored user.
     */
    private SessionManager session;
    private SQLiteHandler db;

    public static final int SERVICES_ALL = 0;
    public static final int SERVICES_FEATURED = 1;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.item_side_favorite, container, false);
        // Must run first, because the following calls dereference viewPager, tabLayout and
        // ibtnAddFriends, which are only looked up there.
        createElementValue();
        setupViewPager(viewPager);
        // Rebuilds the tab strip from the adapter, one tab per page, so there are two tabs at
        // positions 0 and 1.
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager because getTabAt reads the tabs that call created; indexes
        // 0 and 1 then match the two adapter pages.
        setupTabIcons();

        ibtnAddFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddFried();
            }
        });

        return rootView;
    }

    private void setupTabIcons() {
        // Inflated without a parent and then set as the tab's custom view; its text replaces the
        // adapter title, and the drawable goes in the top slot above the text.
        TextView tabOne = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        tabOne.setText("好友列表");
        tabOne.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.friends, 0, 0);
        tabLayout.getTabAt(0).setCustomView(tabOne);

        TextView tabTwo = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.custom_tab, null);
        tabTwo.setText("新朋友");
        tabTwo.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.addfriends, 0, 0);
        tabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Uses the child fragment manager because the pages live inside this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // These instances only count the pages and supply their titles; getItem builds fresh page
        // fragments itself.
        adapter.addFrag(new oneFragment(), "ONE");
        adapter.addFrag(new twoFragment(), "TWO");
        viewPager.setAdapter(adapter);
    }

    /**
     * The page count and titles come from the lists filled by addFrag, while getItem builds pages
     * by position. The two must stay in the same order: position 0 is oneFragment and position 1
     * is twoFragment.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 leave this null; getCount keeps the pager inside that
            // range while exactly two pages are added.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new oneFragment();
                    break;
                case 1:
                    fragment = new twoFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles match pages by insertion index, so getPageTitle(1) gives TWO.
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Inflates a fresh dialog layout on every call and points the shared view fields at it before
     * showing it. Only the search button is wired here; the other buttons get listeners once a
     * search reply arrives.
     */
    private void openAddFried() {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_add_friend, null);
        tvSearchName = (TextView) v.findViewById(R.id.tvSearchName);
        btnAddFriend = (Button) v.findViewById(R.id.btnAddFriend);
        btnSearchEmail = (ImageButton) v.findViewById(R.id.btnSearchEmail);
        etSearchEmail = (EditText) v.findViewById(R.id.etSearchEmail);
        layoutFriends = (LinearLayout) v.findViewById(R.id.layoutFriends);
        tvStatus = (TextView) v.findViewById(R.id.tvStatus);
        layoutToRegister = (LinearLayout) v.findViewById(R.id.layoutToRegister);
        tvNotSearchName = (TextView) v.findViewById(R.id.tvNotSearchName);
        btnToAddMember = (Button) v.findViewById(R.id.btnToAddMember);
        btnCancelAddFriend = (Button) v.findViewById(R.id.btnCancelAddFriend);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(v);
        alert = alertDialog.show();


        btnSearchEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signed-in user's email is read from the local store on each tap. If the
                // trimmed input equals it, a toast is shown and no request is sent.
                String email = db.getUserDetails().get("email");
                String inputEmail = etSearchEmail.getText().toString().trim();
                // Input that is empty after trimming also stops here without any network call.
                if (inputEmail.isEmpty()) {
                    Toast.makeText(getActivity(), "請輸入帳號！", Toast.LENGTH_LONG).show();
                } else if (inputEmail.equals(email)) {
                    Toast.makeText(getActivity(), "這是你的帳號！", Toast.LENGTH_LONG).show();
                } else
                    getUserName(inputEmail);
            }

        });
    }

    /**
     * Posts the searched email together with the caller's uid, then fills the currently open
     * dialog from the first element of the JSON array reply.
     */
    private void getUserName(final String email) {
        String tag_string_req = "req_searchFriend";
        final String uid = db.getUserDetails().get("uid");
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_SEARCHFRIEND,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "UserName response：" + response.toString());
                        try {
                            // Any JSONException in this block sends control to the catch, which is
                            // treated as "user not found". That covers a reply that is not an
                            // array, an empty array, or a first element with no name.
                            JSONArray jasonArray = new JSONArray(response);
                            final JSONObject json_data =jasonArray.getJSONObject(0);
                            // isNull is true both for a missing status key and for a JSON null.
                            // When a status is present, its text replaces the add button, so no
                            // request can be sent from that result.
                            if (!json_data.isNull("status")){
                                layoutFriends.setVisibility(View.VISIBLE);
                                layoutToRegister.setVisibility(View.GONE);
                                String name = json_data.getString("name");
                                String status = json_data.getString("status");
                                tvSearchName.setText(name);
                                tvStatus.setText(status);
                                btnAddFriend.setVisibility(View.GONE);
                                tvStatus.setVisibility(View.VISIBLE);
                            } else {
                                layoutFriends.setVisibility(View.VISIBLE);
                                layoutToRegister.setVisibility(View.GONE);
                                String name = json_data.getString("name");
                                tvSearchName.setText(name);
                                btnAddFriend.setVisibility(View.VISIBLE);
                                tvStatus.setVisibility(View.GONE);
                                // json_data is final so this handler can read the found user's
                                // unique_id later; a new search replaces the listener.
                                btnAddFriend.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            insertFriend(json_data.getString("unique_id"));
                                            // The dialog closes as soon as the request is queued;
                                            // insertFriend reports the outcome later by toast.
                                            alert.dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // The not-found branch hides the result row and shows the register
                            // panel. It is also the only place where the register and cancel
                            // buttons get listeners.
                            layoutFriends.setVisibility(View.GONE);
                            layoutToRegister.setVisibility(View.VISIBLE);
                            String notFound = "很抱歉，搜尋不到此人！";
                            String reasonTitle = "可能原因：";
                            String reasonOne = " 1. 帳號輸入有誤！";
                            String reasonTwo = " 2. 尚未註冊，請按會員註冊。";
                            String message = notFound + "\n\n" + reasonTitle + "\n\n" + reasonOne + "\n" + reasonTwo;
                            tvNotSearchName.setText(message);
                            btnToAddMember.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The stored login flag and user rows are cleared first, which
                                    // signs the current user out before RegisterActivity opens.
                                    session.setLogin(false);
                                    db.deleteUsers();
                                    Intent it = new Intent(getActivity(), RegisterActivity.class);
                                    startActivity(it);
                                }
                            });
                            btnCancelAddFriend.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alert.dismiss();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure only logs and shows a toast; the dialog keeps whatever
                // panel it showed before.
                Log.e(TAG, "UserName Error: " + error.getMessage());
                Toast.makeText(AppController.getInstance(), "搜尋失敗", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as POST form fields; uid was read from the local store when the request was
                // built.
                params.put("email", email);
                params.put("uid", uid);
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
    /**
     * Sends a friend request from the current user ("applicant") to the found user ("recipient").
     * Success is told only once the service has answered, and a failure is told instead.
     */
    private void insertFriend(final String searchUid) {
        // The applicant uid is read from the local store at call time, not cached in a field.
        final String uid = db.getUserDetails().get("uid");
        String tag_string_req = "req_insertFriends";
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_ADDFRIEND, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply body is reported as success whatever it contains; only a Volley error
                // reaches the failure toast.
                Toast.makeText(AppController.getInstance(), "新增成功，等待對方核准", Toast.LENGTH_LONG).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AppController.getInstance(), "新增失敗", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("applicant", uid);
                params.put("recipient", searchUid);
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Must run before any other step of onCreateView. etSearchEmail is looked up here in the root
     * layout, but openAddFried later rebinds it to the dialog's field.
     */
    private void createElementValue() {
        etSearchEmail = (EditText) rootView.findViewById(R.id.etSearchEmail);
        session = new SessionManager(getActivity().getApplicationContext());
        db = new SQLiteHandler(getActivity().getApplicationContext());
//      連線的方法
        Runnable_connect_url R1 = new Runnable_connect_url();
        R1.Runnable_connect_url();
        ibtnAddFriends = (ImageButton) rootView.findViewById(R.id.ibtnAddFriends);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

    }
}
