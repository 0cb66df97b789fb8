/*
 * Shows the signed-in user's friends and, for each friend, a dialog of that friend's medication
 * alerts for a chosen day, with a way to push a reminder. onCreateView reads the local user's uid
 * through SQLiteHandler, and getMyFriends posts it to the friends endpoint; the JSON reply fills
 * lt_list, which adapter draws with one button per friend. That button opens a dialog whose record
 * list is filled into lt_list2 by getFriendsMedicalSituation and drawn by adapter2; the calendar
 * dialog changes selectedDate and fetches again. For an untaken alert dated today, the row's
 * button calls getFriendDeviceID, whose reply is passed on to sendNotification.
 */
package info.androidhive.CJCUmedicalCarefully.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import info.androidhive.CJCUmedicalCarefully.R;
import info.androidhive.CJCUmedicalCarefully.app.AppConfig;
import info.androidhive.CJCUmedicalCarefully.app.AppController;
import info.androidhive.CJCUmedicalCarefully.app.Runnable_connect_url;
import info.androidhive.CJCUmedicalCarefully.helper.SQLiteHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class oneFragment extends Fragment {
    private static final String TAG = oneFragment.class.getSimpleName(); //stringRequesat logcat

    /**
     * Set in onCreateView. getMyFriends reads the stored user's uid from it and sendNotification
     * reads the name, so it must be assigned before either of them runs.
     */
    private SQLiteHandler db;

    ListView listFriends;
    TextView tvNothing;

    /**
     * Rows for adapter, one map per friend with keys name and uid, replaced on each friends reply.
     * The field is final, so the adapter always reads the same list while its contents change.
     */
    final ArrayList<HashMap<String, String>> lt_list = new ArrayList<HashMap<String, String>>();
    /**
     * Rows for adapter2, one map per alert with keys fUid, alertName, alertEffect, alertTime and
     * eatStatus. Emptied at the start of every record fetch.
     */
    final ArrayList<HashMap<String, String>> lt_list2 = new ArrayList<HashMap<String, String>>();

    /**
     * Views of the record dialog. They are reassigned each time openFriendsMedicalSituation
     * inflates a new dialog, so the record callbacks and openCalendar update the most recently
     * opened one.
     */
    ListView lvRecord;
    TextView tvNothing2;
    TextView tvOpenCalendar;
    ImageButton ibCalendar;

    /**
     * Day in yyyy/MM/dd form for the record dialog. It is set to today when the dialog opens and
     * overwritten on each calendar tap, and it is what getFriendsMedicalSituation receives on open
     * and on the calendar's positive button.
     */
    String selectedDate;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //初始化 Layout.
        View rootView = inflater.inflate(R.layout.fragment_one, container, false);
        Runnable_connect_url R1 = new Runnable_connect_url();    //呼叫類別
        R1.Runnable_connect_url();

        //各項初始化
        listFriends = (ListView) rootView.findViewById(R.id.listFriends);
        tvNothing = (TextView) rootView.findViewById(R.id.tvNothing);

        // SQLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());

        //呼叫getMyFriends()
        getMyFriends();

        return rootView;
    }

    /**
     * Posts the local user's uid to URL_GETMYFRIENDS. On reply it either shows tvNothing or
     * rebuilds lt_list from the JSON array and attaches adapter. The request goes through the
     * app-wide Volley queue, so the list appears only after the callback fires on the main thread.
     */
    private void getMyFriends() {
        // Tag used to cancel the request
        String tag_string_req = "req_getMyFriends";

        // Fetching user details from sqlite
        HashMap<String, String> user = db.getUserDetails();
        // Read once here and captured as final, because getParams is called later, when Volley
        // builds the request body.
        final String uid = user.get("uid");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GETMYFRIENDS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "提醒傳回值：" + response.toString());

                // An empty answer is the four-character text null, not an empty JSON array. A
                // reply of [] would take the else branch and show an empty list instead of
                // tvNothing.
                if (response.equals("null")) {
                    listFriends.setVisibility(View.GONE);
                    tvNothing.setVisibility(View.VISIBLE);
                } else {
                    listFriends.setVisibility(View.VISIBLE);
                    tvNothing.setVisibility(View.GONE);

                    try {
                        JSONArray result = new JSONArray(response);
                        // Cleared only after the reply parses as an array, so a malformed reply
                        // keeps the previous friends. If a field is missing partway through,
                        // lt_list holds the rows parsed so far and the adapter is not reattached.
                        lt_list.clear();

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json_data = result.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("name", json_data.getString("name"));
                            // The server's unique_id is stored under uid. The row button passes it
                            // to openFriendsMedicalSituation.
                            map.put("uid", json_data.getString("unique_id"));

                            lt_list.add(map);
                        }

                        // Setting the adapter again on each reply makes the ListView re-read
                        // lt_list from the start.
                        listFriends.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the list keeps whatever rows and visibility it had.
                Log.e(TAG, "Search Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the request url
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Builds a record dialog for one friend uid and labels it with today's date. It starts the
     * fetch for that day, wires the calendar button to openCalendar with the same uid, and then
     * shows the dialog. The fetch can start first because its views are already found in the
     * inflated layout.
     */
    private void openFriendsMedicalSituation(final String uid) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_side_record, null);
        lvRecord = (ListView) v.findViewById(R.id.lvRecord);
        tvNothing2 = (TextView) v.findViewById(R.id.tvNothing);
        tvOpenCalendar = (TextView) v.findViewById(R.id.tvOpenCalendar);
        ibCalendar = (ImageButton) v.findViewById(R.id.ibCalendar);
        Calendar dat = Calendar.getInstance();
        // This pattern matches the ten-character date part that adapter2 cuts from alertTime to
        // decide whether a row is today's.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        selectedDate = sdf.format(dat.getTime());
        tvOpenCalendar.setText(selectedDate);

        getFriendsMedicalSituation(uid, selectedDate);

        ibCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCalendar(uid);
            }
        });

        new AlertDialog.Builder(getActivity())
                .setView(v)
                .show();
    }

    /**
     * Shows a CalendarView dialog. Each tapped day overwrites selectedDate, and only the positive
     * button copies it to the record dialog's label and fetches again for uid.
     */
    public void openCalendar(final String uid) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_add_calendar, null);
        CalendarView cvSelectCalendar = (CalendarView) v.findViewById(R.id.cvSelectCalendar);
        cvSelectCalendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                // Starts from the current instant so that only the date fields change. The time of
                // day does not appear in the formatted text.
                Calendar dat = Calendar.getInstance();
                dat.set(Calendar.YEAR, year);
                // CalendarView reports months from 0, the same base that Calendar.MONTH uses, so
                // month 0 formats as 01 in the pattern below.
                dat.set(Calendar.MONTH, month);
                dat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                selectedDate = sdf.format(dat.getTime());
            }
        });
        new AlertDialog.Builder(getActivity())
                .setView(v)
                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes to the record dialog's label field, so this relies on
                        // openFriendsMedicalSituation having set that field first.
                        tvOpenCalendar.setText(selectedDate);
                        getFriendsMedicalSituation(uid, selectedDate);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Fetches friend uid's alerts for selectedDate from URL_selectRecord and fills lt_list2 for
     * adapter2. The parameter hides the field, so getParams sends the value passed in even if the
     * field changes before the request is built.
     */
    private void getFriendsMedicalSituation(final String uid, final String selectedDate) {
        // Tag used to cancel the request
        String tag_string_req = "req_friendRecord";

        // Emptying and notifying before the request removes the previous day's or friend's rows at
        // once, so the dialog does not show old rows while it waits.
        lt_list2.clear();
        // Update the ListView
        adapter2.notifyDataSetChanged();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_selectRecord, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "提醒傳回值：" + response.toString());

                // Uses the same literal null convention as the friends reply.
                if (response.equals("null")) {
                    lvRecord.setVisibility(View.GONE);
                    tvNothing2.setVisibility(View.VISIBLE);
                } else {
                    lvRecord.setVisibility(View.VISIBLE);
                    tvNothing2.setVisibility(View.GONE);

                    try {
                        JSONArray result = new JSONArray(response);
                        // Emptied again here, so a reply to an earlier date or friend that is still
                        // pending is not mixed into these rows.
                        lt_list2.clear();

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json_data = result.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            // The friend's uid is copied into each row so that the remind button
                            // in adapter2 can pass it to getFriendDeviceID.
                            map.put("fUid", uid);
                            map.put("alertName", json_data.getString("alertName"));
                            map.put("alertEffect", json_data.getString("alertEffect"));
                            map.put("alertTime", json_data.getString("alertTime"));
                            // eatStatus chooses the icon and whether the remind button shows in
                            // adapter2.
                            map.put("eatStatus", json_data.getString("eatStatus"));

                            lt_list2.add(map);
                        }

                        lvRecord.setAdapter(adapter2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the request url
                Map<String, String> params = new HashMap<String, String>();
                params.put("uid", uid);

                params.put("selectedDate", selectedDate);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * First step of a reminder. It asks URL_getFriendDeviceID for the friend's device id, then
     * passes the first entry's deviceID, with the alert name and time, to sendNotification.
     * Nothing is sent when the reply is not an array holding a deviceID in element 0, because the
     * JSONException is only printed.
     */
    public void getFriendDeviceID(final String fUid, final String alertName, final String alertTime) {
        // Tag used to cancel the request
        String tag_string_req = "req_getFriendDeviceID";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_getFriendDeviceID, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "提醒傳回值：" + response.toString());

                try {
                    JSONArray result = new JSONArray(response);

                    // Only the first element is used; any further entries in the array are
                    // ignored.
                    JSONObject json_data = result.getJSONObject(0);
                    String deviceID = json_data.getString("deviceID");

                    sendNotification(deviceID, alertName, alertTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Search Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the request url
                Map<String, String> params = new HashMap<String, String>();
                params.put("fUid", fUid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts a push request to URL_sendNotification addressed by regId. The title and body lines
     * are built from the local user's name and the alert, and the reply is only logged.
     */
    public void sendNotification(final String deviceID, final String alertName, final String alertTime) {
        // Tag used to cancel the request
        String tag_string_req = "req_usendNotification";

        // Fetching user details from sqlite
        HashMap<String, String> user = db.getUserDetails();
        final String name = user.get("name");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_sendNotification, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "提醒傳回值：" + response.toString());
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Search Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to the request url
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "alert");
                params.put("name", "藥小心 - 來自" + name + "的提醒");
                // Each value carries a fixed label prefix; for example, alertName X is sent as
                // 用藥名稱：X.
                params.put("alertName", "用藥名稱：" + alertName);
                params.put("alertTime", "用藥時間：" + alertTime);
                params.put("regId", deviceID);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Draws lt_list as rows holding an icon, the friend's name and a button that opens that
     * friend's record dialog. Every item id is 0, so rows cannot be told apart by id.
     */
    public final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return lt_list.size();
        }

        @Override
        public Object getItem(int position) {
            return lt_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // findViewById runs only when a row view is first inflated. Recycled views reuse the
            // TagView stored in their tag.
            TagView vTag;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_myfriends, null);
                vTag = new TagView();
                vTag.image = (AppCompatImageView) convertView.findViewById(R.id.imageView1);
                vTag.text = (AppCompatTextView) convertView.findViewById(R.id.textView1);
                vTag.button = (AppCompatButton) convertView.findViewById(R.id.button1);
                convertView.setTag(vTag);
            } else {
                vTag = (TagView) convertView.getTag();
            }
            // The icon is decoded and scaled to 80 by 80 pixels on every bind, for new and
            // recycled rows alike.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user);
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
            vTag.image.setImageBitmap(newBitmap);
            vTag.text.setText(lt_list.get(position).get("name"));
            vTag.button.setText("用藥情況");

            Log.d("待審核姓名：", lt_list.get(position).get("name").toString());

            // The listener is set again on each bind so that a recycled view opens the friend at
            // its current position.
            vTag.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFriendsMedicalSituation(lt_list.get(position).get("uid"));
                }
            });

            return convertView;
        }
    };

    /**
     * Holder shared by both adapters: adapter fills image, text and button, while adapter2 fills
     * the four alert fields. It is an inner, non-static class, so each instance holds a reference
     * to the fragment.
     */
    public class TagView {
        public AppCompatButton alertButton;
        public AppCompatImageView alertImageView;
        public AppCompatTextView alertText;
        public AppCompatTextView alertText2;
        public AppCompatImageView image;
        public AppCompatTextView text;
        public AppCompatButton button;
    }

    /**
     * Draws lt_list2 as alert rows. Each row shows a cross icon for status 未服用 and a tick for any
     * other status, plus the effect and time texts. The remind button is shown only for untaken
     * alerts dated today.
     */
    public final BaseAdapter adapter2 = new BaseAdapter() {
        @Override
        public int getCount() {
            return lt_list2.size();
        }

        @Override
        public Object getItem(int position) {
            return lt_list2.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String fUid = lt_list2.get(position).get("fUid");
            final String alertName = lt_list2.get(position).get("alertName");

            final String alertEffect = lt_list2.get(position).get("alertEffect");
            final String alertTime = lt_list2.get(position).get("alertTime");
            final String eatStatus = lt_list2.get(position).get("eatStatus");

            // Today is recomputed for every row bound, so a dialog left open past midnight
            // compares against the new day on its next redraw.
            Calendar dat = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
            String today = sdf.format(dat.getTime());
            Log.d("today：", today);

            // Date part (yyyy/MM/dd) of the alert time
            String alertToday = alertTime.substring(0, 10);
            Log.d("alertToday：", alertToday);

            TagView vTag;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_myrecord, null);
                vTag = new TagView();
                vTag.alertImageView = (AppCompatImageView) convertView.findViewById(R.id.imageView1);
                vTag.alertText = (AppCompatTextView) convertView.findViewById(R.id.textView1);
                vTag.alertText2 = (AppCompatTextView) convertView.findViewById(R.id.textView2);
                vTag.alertButton = (AppCompatButton) convertView.findViewById(R.id.button1);
                convertView.setTag(vTag);
            } else {
                vTag = (TagView) convertView.getTag();
            }

            // Example: status 未服用 with alertToday equal to today shows the cross and a visible 提醒
            // button. The same status on another day shows the cross with the button invisible,
            // though it still takes up its space.
            if (eatStatus.equals("未服用")) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cross);
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
                vTag.alertImageView.setImageBitmap(newBitmap);

                if (today.equals(alertToday)){
                    vTag.alertButton.setText("提醒");
                    vTag.alertButton.setVisibility(View.VISIBLE);
                } else {
                    vTag.alertButton.setVisibility(View.INVISIBLE);
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick);
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
                vTag.alertImageView.setImageBitmap(newBitmap);

                vTag.alertButton.setVisibility(View.INVISIBLE);
            }

            vTag.alertText.setText(alertEffect);
            vTag.alertText2.setText(alertTime);

            // The listener is attached even when the button is invisible. Invisible views receive
            // no clicks, so only rows with a visible button can send a reminder.
            vTag.alertButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFriendDeviceID(fUid, alertName, alertTime);

                    // The toast shows right away, before getFriendDeviceID or sendNotification
                    // gets any reply.
                    Toast.makeText(getActivity(), "已提醒", Toast.LENGTH_SHORT).show();
                }
            });

            return convertView;
        }
    };

}
