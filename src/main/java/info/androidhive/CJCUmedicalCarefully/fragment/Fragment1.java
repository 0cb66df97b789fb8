/*
 * Shows a medication reminder screen: it fetches medicine names for autocomplete and the current
 * user's reminders for today from a server, and lists the reminders with take and delete buttons.
 * Adding a reminder through a dialog schedules one AlarmManager broadcast per meal slot per day,
 * posts each alarm to the server, then reloads the list. All network work uses Volley POST
 * requests whose listeners update the fragment's fields and views. lt_list is shared between
 * getAlert, which fills it, and the adapter, which reads it and removes rows from it.
 * createElementValue must run first, because it binds the views and creates the SQLite handler
 * that supplies the uid for every request.
 */
package info.androidhive.CJCUmedicalCarefully.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import info.androidhive.CJCUmedicalCarefully.Broadcast.AlarmReceiver;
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

public class Fragment1 extends Fragment{


    private static final String TAG = Fragment1.class.getSimpleName();
    /**
     * Local user store; getAlert, startAlarm and updateAlertStatus read the uid from
     * getUserDetails, so createElementValue must set it before they run.
     */
    private SQLiteHandler db;
    private ImageButton imgbtnAddAlarm;
    /**
     * Overwritten on each startAlarm call, so after adding a reminder it holds only the last
     * alarm's PendingIntent.
     */
    private PendingIntent alarmIntent;
    /**
     * Today's date as yyyy/MM/dd, set once in onCreateView and reused by the add dialog to reload
     * the same day's list.
     */
    String date;
    private AlarmManager alarmManager;
    /**
     * Before-meal or after-meal label picked in the add dialog, put into each alarm's intent.
     */
    String eatStatus;
    private RadioGroup rgAlertMethod,rgEatStatus;
    private EditText etAlertDay;
    private TextView tvNothing,tvShowDate;
    AutoCompleteTextView etMedicineName,etMedicineEffect;
    ImageView ivFinger;
    ListView lvAlarm;
    LinearLayout nothingLayout;
    /**
     * Backing rows for the list adapter. getAlert's response empties it before adding the rows it
     * parses.
     */
    final ArrayList<HashMap<String, String>> lt_list = new ArrayList<>();
    /**
     * Medicine names parsed from setMedicalName's response and offered as suggestions in the add
     * dialog; it fills only when that response arrives.
     */
    ArrayList<String> inSideList = new ArrayList<String>();
    View rootView ;



    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container,Bundle saveInstanceState)
    {

        // createElementValue looks its views up in rootView, so the layout must be inflated before
        // that call.
        rootView = inflater.inflate(R.layout.item_side_alert,container,false);
        createElementValue();
        // The request is only queued here; names reach inSideList later, when the response comes
        // back.
        setMedicalName();


        Calendar dat = Calendar.getInstance();

        SimpleDateFormat dates = new SimpleDateFormat("yyyy/MM/dd");
        // Create a date string.
         date = dates.format(dat.getTime());
        tvShowDate.setText(date);

        // Asks the server for this user's reminders on today's date; the list or the empty-state
        // layout appears once the response arrives.
        getAlert(date);

        imgbtnAddAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Passes the field itself, so the dialog sees whatever names setMedicalName has
                // added by the time of the click.
                openStartAlarmAlert(inSideList);
            }

        });



        return rootView;
    }



    //取得e-service傳回來的MySQL資料
    private void setMedicalName() {

        String tag_string_req = "req_setMedicalName";
        // Sent with no parameters; the response is parsed as a JSON array of objects, each read
        // for an mCName field.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_setMedicalName, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "medicalName response：" + response.toString());

                try {
                    JSONArray result = new JSONArray(response);
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject json_data = result.getJSONObject(i);
                        String mCName = json_data.getString("mCName");

                        inSideList.add(mCName);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "medicalName Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    public void openStartAlarmAlert(ArrayList<String> medicalName) {


        // Inflated fresh for each dialog, so the view fields assigned below point at this dialog's
        // widgets.
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_add_alarm, null);

        // Fixed list of conditions offered as suggestions for the effect field; the field still
        // takes any typed text.
        final String[] medicalEffect = new String[]{
                "高血壓", "高血脂", "高血糖", "A型肝炎",
                "B型肝炎", "肥胖", "急性鼻竇炎", "急性支氣炎",
                "痛風", "泌尿道感染", "中耳炎", "冬季溼疹", "流行性感冒", "肺炎雙球菌疫苗",
                "登革熱", "腸病毒", "漢他病毒", "痔瘡", "氣喘", "灰指甲",
                "慢性支氣管炎", "水痘", "胃炎", "保健食品"
        };





        ArrayAdapter<String> medicalNameAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.select_dialog_item, medicalName);

        ArrayAdapter<String> medicalEffectAdapter = new ArrayAdapter<String>(getActivity() ,
                android.R.layout.select_dialog_item, medicalEffect );

        etMedicineName = (AutoCompleteTextView)v.findViewById(R.id.etMedicineName);
        etMedicineEffect = (AutoCompleteTextView)v.findViewById(R.id.etMedicineEffect);

        // Suggestions start showing after the first typed character.
        etMedicineName.setThreshold(1);
        etMedicineEffect.setThreshold(1);

        etMedicineName.setAdapter(medicalNameAdapter);
        etMedicineEffect.setAdapter(medicalEffectAdapter);



        rgAlertMethod = (RadioGroup)v.findViewById(R.id.rgAlertMethod);
        rgEatStatus = (RadioGroup)v.findViewById(R.id.rgEatStatus);
        etAlertDay = (EditText)v.findViewById(R.id.etAlertDay);


        new AlertDialog.Builder(getActivity())
                .setTitle("新增提醒")
                .setView(v)
                .setPositiveButton("新增", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {



                        final String userMedicineName = etMedicineName.getText().toString().trim();
                        final String userMedicalEffect = etMedicineEffect.getText().toString().trim();
                        final String no = etAlertDay.getText().toString().trim();
                        // All three fields must be non-blank after trimming; otherwise no alarm is
                        // scheduled and a toast asks for the name and days.
                        if(!"".equals(userMedicineName)&&
                                !"".equals(userMedicalEffect) &&
                                !"".equals(no)) {
                            // Number of consecutive days, counted from today as day 0, that get
                            // alarms; 0 schedules nothing but still reloads the list.
                            final int userDay = Integer.parseInt(no);

                            final int mealCount;
                            int []AlertHour = null;

                            // The chosen alert method sets the slots per day: three, two or one.
                            // With no button checked, mealCount is 0 and the loops below schedule
                            // nothing.
                            switch (rgAlertMethod.getCheckedRadioButtonId()) {
                                case R.id.threeMeal:
                                    mealCount = 3;
                                    AlertHour = new int[mealCount];
                                    break;
                                case R.id.twoMeal:
                                    mealCount = 2;
                                    AlertHour = new int[mealCount];
                                    break;
                                case R.id.oneMeal:
                                    mealCount = 1;
                                    AlertHour = new int[mealCount];
                                    break;

                                default:
                                    mealCount = 0;
                            }

                            switch (rgEatStatus.getCheckedRadioButtonId()) {
                                case R.id.beforeMeal:
                                    eatStatus = "飯前";
                                    break;
                                case R.id.afterMeal:
                                    eatStatus = "飯後";
                                    break;
                            }


                            // Each day i and slot j give one alarm. For two meals over 3 days this
                            // runs the hours 8 and 18 on days 0, 1 and 2, which makes 6 alarms,
                            // and each is also sent to the server.
                            for (int i = 0; i <userDay; i++)
                            {
                                for (int j = 0; j < mealCount; j++)
                                {

                                    // The slot hours depend only on mealCount: 8 for one meal, 8
                                    // and 18 for two, and 8, 12 and 18 for three.
                                    if(mealCount == 1)
                                        AlertHour[0] = 8;
                                    else if(mealCount == 2) {
                                        AlertHour[0] = 8;
                                        AlertHour[1] = 18;
                                    }
                                    else {
                                        AlertHour[0] = 8;
                                        AlertHour[1] = 12;
                                        AlertHour[2] = 18;
                                    }

                                    startAlarm(userMedicineName,userMedicalEffect,AlertHour[j],i,userDay,eatStatus);

                                }

                            }



                            // The old rows are dropped first, so the list shows none of them while
                            // the refresh is pending.
                            lt_list.clear();
                            lvAlarm.setAdapter(null);
                            // Queued right after the inserts without waiting for their replies,
                            // since each insert is its own request.
                            getAlert(date);
                            Toast.makeText(getActivity(),"新增成功",Toast.LENGTH_LONG).show();


                        }else{
                            Toast.makeText(getActivity(),"請輸入藥名、用藥天數！",Toast.LENGTH_LONG).show();

                        }

                    }
                })
                .setNegativeButton("取消", null)
                .show();

    }

    /**
     * Schedules one alarm at the given hour, day days after today, and records it on the server.
     * userDay is used only to move a slot that has already passed.
     */
    private void startAlarm(String userMedicineName,String etMedicineEffect,int hour,int day,int userDay,String eatStatus) {

        // Each alarm takes the next request code kept in the preferences, so no two alarms share
        // one PendingIntent and none replaces another.
        SharedPreferences codes = getActivity().getSharedPreferences("alarmCodes", Context.MODE_PRIVATE);
        int UNIQUE_CODE = codes.getInt("next", 0);
        codes.edit().putInt("next", UNIQUE_CODE + 1).apply();


        // The uid of the signed-in user from the local store, sent with the insert so the server
        // files the reminder under that user.
        String UID = db.getUserDetails().get("uid");
        long systemTime = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.add rolls over month and year ends, so a day offset past the month's last day
        // still gives the right date.
        calendar.add(Calendar.DATE, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long selectTime = calendar.getTimeInMillis();

        // A slot that has already passed, such as day 0 at 8 when it is 10:00 now, moves to the day
        // after the last one, where no other alarm of this reminder stands. Without this,
        // AlarmManager would fire it at once.
        if(systemTime > selectTime)
            calendar.add(Calendar.DAY_OF_MONTH, userDay);

        SimpleDateFormat df=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Formatted after the shift, so the server stores the time the alarm is set for.
        String Time=df.format(calendar.getTime());

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra("medicalName",userMedicineName);
        intent.putExtra("eatStatus",eatStatus);
        // The intent carries only the medicine name and meal status for AlarmReceiver; the effect
        // goes only to the server.
        alarmIntent = PendingIntent.getBroadcast(getActivity(), UNIQUE_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager)getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm goes off.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

        // Time has the form yyyy/MM/dd HH:mm:ss, so a three-meal noon slot ends in 12:00:00.
        insertAlertInMySQL(UID,userMedicineName,etMedicineEffect,Time);



    }

    /**
     * Posts one reminder as form fields. Both listeners are empty, so the screen shows the new
     * reminder only when getAlert runs again.
     */
    private void insertAlertInMySQL(final String uid, final String alertName, final String alertEffect, final String alertTime ){

        // Tag used to cancel the request
        String tag_string_req = "req_alert";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_INSERTALERT, new Response.Listener<String>(){

            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("alertName", alertName);
                params.put("alertEffect", alertEffect);
                params.put("alertTime", alertTime);

                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }



    /**
     * Loads this user's reminders for one date into lt_list and attaches the adapter so the list
     * redraws from those rows.
     */
    private void getAlert(final String date) {

        // Tag used to cancel the request
        String tag_string_req = "req_alert";
        final String uid = db.getUserDetails().get("uid");




        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_SELECTALERT, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "alert response：" + response.toString());


                // The server answers with the literal text null when there are no reminders; the
                // list is then hidden and the empty-state layout shown.
                if (response.equals("null")) {

                    lvAlarm.setVisibility(View.GONE);
                    nothingLayout.setVisibility(View.VISIBLE);

                } else {


                    // Visibility is switched before parsing, so the list shows even if the parsing
                    // below fails.
                    lvAlarm.setVisibility(View.VISIBLE);
                    nothingLayout.setVisibility(View.GONE);

                    try {
                        JSONArray result = new JSONArray(response);
                        lt_list.clear();
                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json_data = result.getJSONObject(i);

                            final HashMap<String, String> map = new HashMap<>();
                            map.put("alertName", json_data.getString("alertName"));
                            map.put("alertTime", json_data.getString("alertTime"));
                            map.put("eatStatus", json_data.getString("eatStatus"));

                            lt_list.add(map);

                        }

                        // Attaching the adapter again, rather than only notifying it, makes the
                        // list read lt_list afresh from its first row.
                        lvAlarm.setAdapter(adapter);


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "alert Error: " + error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("uid",uid);
                params.put("date",date);


                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Asks the server to act on one reminder, found by uid, name and time string; the take button
     * sends update and the delete button sends delete. The reply is not read.
     */
    private void updateAlertStatus(final String alertName,final String alertTime,final String action){

        // Tag used to cancel the request
        String tag_string_req = "req_updateAlertStatus";
        final String uid = db.getUserDetails().get("uid");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_updateAlertStatus, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("uid",uid);
                params.put("alertName",alertName);
                params.put("alertTime",alertTime);
                params.put("action",action);


                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * View holder kept in each row's tag, so the four findViewById lookups run only when a row is
     * first inflated.
     */
    public class TagView{
        public AppCompatTextView text ;
        public AppCompatTextView text2 ;
        public AppCompatButton button ;
        public AppCompatButton button2 ;
    }


    /**
     * Reads rows straight from lt_list. Each button press sends its server request and then
     * removes the row locally, without waiting for the reply.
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


            // Name and time are captured per bind, so the button listeners send the values of the
            // row they were bound to.
            final String alertName = lt_list.get(position).get("alertName");
            final String alertTime = lt_list.get(position).get("alertTime");

            TagView vTag;
            // A recycled row already carries its TagView; only a new row is inflated and looked
            // up.
            if(convertView==null){//還沒有View

                convertView=getActivity().getLayoutInflater().inflate(R.layout.list_myalerts, null ); //取得view物件  否則就自己new一個
                vTag = new TagView();

                vTag.text = (AppCompatTextView)convertView.findViewById(R.id.textView1);
                vTag.text2 = (AppCompatTextView)convertView.findViewById(R.id.textView2);
                vTag.button = (AppCompatButton)convertView.findViewById(R.id.button1);
                vTag.button2 = (AppCompatButton)convertView.findViewById(R.id.button2);

                convertView.setTag(vTag);
            }
            else
            {
                vTag =(TagView)convertView.getTag();
            }

            vTag.text.setText(alertName);
            vTag.text2.setText(alertTime);
            vTag.button.setText("服用");
            vTag.button2.setText("刪除");

            // Listeners are set on every bind, which replaces any listener left from the row's
            // earlier position.
            vTag.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marks the reminder as taken on the server and drops it from today's list at
                    // once.
                    updateAlertStatus(alertName,alertTime,"update");
                    removeItem(position);
                    Toast.makeText(getActivity(), "已服用",Toast.LENGTH_SHORT).show();
                }
            });

            vTag.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks the server to delete the reminder and removes it from the list; any
                    // alarm already set in AlarmManager is left as it was.
                    updateAlertStatus(alertName,alertTime,"delete");
                    removeItem(position);
                    Toast.makeText(getActivity(), "已刪除",Toast.LENGTH_SHORT).show();
                }
            });


            return convertView ;
        }
        // Removes the row at that index and notifies the list, so the rows after it shift up by
        // one.
        public void removeItem(int position){
            lt_list.remove(position);
            notifyDataSetChanged();
        }
    };



    private void createElementValue()
    {
        imgbtnAddAlarm = (ImageButton)rootView.findViewById(R.id.imgbtnAddAlarm);
        lvAlarm = (ListView)rootView.findViewById(R.id.lvAlarm);
        tvNothing = (TextView)rootView.findViewById(R.id.tvNothing);
        ivFinger = (ImageView)rootView.findViewById(R.id.ivFinger);
        tvShowDate = (TextView)rootView.findViewById(R.id.tvShowDate);
        nothingLayout = (LinearLayout)rootView.findViewById(R.id.nothingLayout);

        // Needs a live activity, so this only works while the fragment is attached, as it is
        // during onCreateView.
        db = new SQLiteHandler(getActivity().getApplicationContext());

        Runnable_connect_url R1 = new Runnable_connect_url();
        R1.Runnable_connect_url();
    }

}
