/*
 * Lists pending friend requests for the signed-in user and lets them accept or refuse each one.
 * onCreateView reads the local uid through SQLiteHandler, and getWaitForVerify posts it to
 * URL_GETWAITFORVERIFY. The JSON reply fills lt_list, which adapter draws with accept and refuse
 * buttons. Either button sends updateVerifyStatus with action update or delete and removes the row
 * locally at once, without waiting for the server.
 */
package info.androidhive.CJCUmedicalCarefully.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class twoFragment extends Fragment {
    private static final String TAG = twoFragment.class.getSimpleName(); //stringRequesat logcat

    /**
     * Set in onCreateView before any request is made. Both requests read the local user's uid from
     * it.
     */
    private SQLiteHandler db;

    ListView listWaitForVerify;
    TextView tvNothing;

    /**
     * One map per requester, with keys name and uid. The adapter reads it and the row buttons
     * remove entries from it.
     */
    final ArrayList<HashMap<String, String>> lt_list = new ArrayList<HashMap<String, String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //初始化 Layout.
        View rootView = inflater.inflate(R.layout.fragment_two, container, false);
        Runnable_connect_url R1 = new Runnable_connect_url();    //呼叫類別
        R1.Runnable_connect_url();

        //各項初始化
        listWaitForVerify = (ListView) rootView.findViewById(R.id.listWaitForVerify);
        tvNothing = (TextView) rootView.findViewById(R.id.tvNothing);

        // SQLite database handler
        db = new SQLiteHandler(getActivity().getApplicationContext());

        //呼叫getWaitForVerify()
        getWaitForVerify();

        return rootView;
    }

    /**
     * Posts the local uid and handles the reply. The literal text null shows tvNothing; anything
     * else is parsed as a JSON array of name and unique_id into lt_list, and then adapter is
     * attached. Errors are only logged.
     */
    public void getWaitForVerify() {
        // Tag used to cancel the request
        String tag_string_req = "req_waitForVerify";

        // Fetching user details from sqlite
        HashMap<String, String> user = db.getUserDetails();
        final String uid = user.get("uid");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GETWAITFORVERIFY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "提醒傳回值：" + response.toString());

                // An empty JSON array [] is not the text null, so it shows the list, empty, rather
                // than tvNothing.
                if (response.equals("null")) {
                    listWaitForVerify.setVisibility(View.GONE);
                    tvNothing.setVisibility(View.VISIBLE);
                } else {
                    listWaitForVerify.setVisibility(View.VISIBLE);
                    tvNothing.setVisibility(View.GONE);

                    try {
                        JSONArray result = new JSONArray(response);
                        // Cleared only after the reply parses as an array, so a malformed reply
                        // leaves the previous rows in place.
                        lt_list.clear();

                        for (int i = 0; i < result.length(); i++) {
                            JSONObject json_data = result.getJSONObject(i);

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("name", json_data.getString("name"));
                            map.put("uid", json_data.getString("unique_id"));

                            lt_list.add(map);
                        }

                        listWaitForVerify.setAdapter(adapter);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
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
                params.put("uid", uid);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts uid as the local user, Fuid as the requester and action to URL_ACCEPTORREFUSEFRIEND.
     * The adapter passes update to accept and delete to refuse. The reply is only logged, so the
     * screen never learns whether the change was applied.
     */
    private void updateVerifyStatus(final String Fuid, final String action) {
        // Tag used to cancel the request
        String tag_string_req = "req_acceptORrefuseFriend";

        // Fetching user details from sqlite
        HashMap<String, String> user = db.getUserDetails();
        final String uid = user.get("uid");

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_ACCEPTORREFUSEFRIEND, new Response.Listener<String>() {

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
                params.put("uid", uid);
                params.put("Fuid", Fuid);
                params.put("action", action);

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Draws each pending request with an icon, the name, and the 接受 and 拒絕 buttons. Every item id
     * is 0.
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
            TagView vTag;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_mywaitforverify, null);
                vTag = new TagView();
                vTag.image = (AppCompatImageView) convertView.findViewById(R.id.imageView1);
                vTag.text = (AppCompatTextView) convertView.findViewById(R.id.textView1);
                vTag.button = (AppCompatButton) convertView.findViewById(R.id.button1);
                vTag.button2 = (AppCompatButton) convertView.findViewById(R.id.button2);
                convertView.setTag(vTag);
            } else {
                vTag = (TagView) convertView.getTag();
            }
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.user);
            Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 80, 80, false);
            vTag.image.setImageBitmap(newBitmap);
            vTag.text.setText(lt_list.get(position).get("name"));
            vTag.button.setText("接受");
            vTag.button2.setText("拒絕");

            Log.d("待審核姓名：", lt_list.get(position).get("name").toString());

            // position is captured at bind time. Removing a row and notifying makes the list
            // rebind the rows still visible, so their listeners pick up the shifted positions.
            vTag.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is queued before the row is removed, because the uid is read
                    // from lt_list at this position.
                    updateVerifyStatus(lt_list.get(position).get("uid"), "update");

                    lt_list.remove(position);

                    //刷新 lt_list.
                    adapter.notifyDataSetChanged();

                    // Shown immediately, whatever the server replies.
                    Toast.makeText(getActivity(), "新增成功", Toast.LENGTH_SHORT).show();
                }
            });

            vTag.button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch only ever sees button2, since this listener is set on that button
                    // alone.
                    switch (v.getId()) {
                        case R.id.button2:
                            //呼叫updateVerifyStatus()
                            updateVerifyStatus(lt_list.get(position).get("uid"), "delete");

                            lt_list.remove(position);

                            //刷新 lt_list.
                            adapter.notifyDataSetChanged();

                            Toast.makeText(getActivity(), "已刪除", Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });

            return convertView;
        }
    };

    /**
     * Cached in each row's tag so that findViewById runs only when a row is first inflated.
     */
    public class TagView {
        public AppCompatImageView image;
        public AppCompatTextView text;
        public AppCompatButton button, button2;
    }
}
