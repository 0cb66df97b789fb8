/*
 * Shows and edits the signed-in user's profile. onCreateView binds the views, fills the form from
 * the locally stored user row, and wires the save button and three information icons. Saving posts
 * the edited fields along with the stored uid. The first object of the JSON reply is then written
 * back to the local store, so the local copy follows what the server returned rather than what was
 * typed.
 */
package info.androidhive.CJCUmedicalCarefully.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment7 extends Fragment {
    View rootView;
    EditText etUpdateName, etUpdteEmail, etUpdatePhone, etUpdateBirthday;
    TextView tvUpdateMemberData;
    RadioButton rbUpdteMan, rbUpdteWoman;
    RadioGroup rgUpdateSex;
    Button btnUpdateMemberData;
    ImageView ivEmail, ivPhone, ivBirthday;
    /**
     * Created in createElementValue, which must run before onCreateView reads the user details.
     */
    private SQLiteHandler db;
    private static final String TAG = Fragment7.class.getSimpleName();

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        rootView = inflater.inflate(R.layout.item_side_setting, container, false);
        // Binds every view and opens the store; the form filling below dereferences them all.
        createElementValue();
        HashMap<String, String> user = db.getUserDetails();
        // Captured as final so the save handler can send it; no field edits the uid, so the stored
        // value is the one posted.
        final String SQLuid = user.get("uid");
        final String SQLname = user.get("name");
        final String SQLemail = user.get("email");
        final String SQLphone = user.get("cellphone");
        final String SQLbirthday = user.get("birthday");
        final String SQLsex = user.get("sex");
        etUpdateName.setText(SQLname);
        etUpdteEmail.setText(SQLemail);
        etUpdatePhone.setText(SQLphone);
        etUpdateBirthday.setText(SQLbirthday);
        // Only the stored value M checks the man button; any other value, such as F or an empty
        // string, checks the woman button.
        if (SQLsex.equals("M")) {
            rbUpdteMan.setChecked(true);
            rbUpdteWoman.setChecked(false);
        } else {
            rbUpdteMan.setChecked(false);
            rbUpdteWoman.setChecked(true);
        }

        btnUpdateMemberData.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                String name = etUpdateName.getText().toString().trim();
                // Stays null when neither button is checked, since getCheckedRadioButtonId then
                // returns -1 and no case matches.
                String sex = null;
                String email = etUpdteEmail.getText().toString().trim();
                String phone = etUpdatePhone.getText().toString().trim();
                String birthday = etUpdateBirthday.getText().toString().trim();
                int radioButtonID = rgUpdateSex.getCheckedRadioButtonId();
                switch (radioButtonID) {
                    case R.id.rbUpdteMan:
                        sex = "M";
                        break;
                    case R.id.rbUpdteWoman:
                        sex = "F";
                        break;
                }

                // Fields are sent trimmed but otherwise as typed; empty values are not rejected
                // here.
                updateMemberData(SQLuid, name, sex, email, phone, birthday);
            }
        });

        // These three icons only show an informational toast and change no data.
        ivEmail.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "這是你的電子信箱", Toast.LENGTH_SHORT).show();
            }
        });

        ivPhone.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "這是你的手機", Toast.LENGTH_SHORT).show();
            }
        });

        ivBirthday.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {
                Toast.makeText(getActivity(), "這是你的生日", Toast.LENGTH_SHORT).show();
            }
        });

        return rootView;
    }

    /**
     * Posts the full profile keyed by uid. The local row is updated only when the reply parses
     * into a JSON array whose first object carries every field read below.
     */
    private void updateMemberData(final String SQLuid, final String name, final String sex, final String email,
                                  final String phone, final String birthday) {
        String tag_string_req = "req_updateMemberData";
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_UPDATEMEMBERDATA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "updateMemberData response：" + response.toString());
                        try {
                            // A reply that is not an array, an empty array, or an object missing
                            // any of the six keys throws here. The failure toast is then shown and
                            // the local row stays unchanged.
                            JSONArray jasonArray = new JSONArray(response);
                            final JSONObject json_data =jasonArray.getJSONObject(0);
                            String name = json_data.getString("name");
                            String email = json_data.getString("email");
                            String cellphone = json_data.getString("cellphone");
                            String birthday = json_data.getString("birthday");
                            String sex = json_data.getString("sex");
                            String uid = json_data.getString("unique_id");
                            // Writes the server's values, including its unique_id, so for example
                            // a name the server trimmed or changed replaces the typed one locally.
                            db.updateUser(name, email, cellphone, birthday, sex,uid);
                            Toast.makeText(AppController.getInstance(), "修改成功", Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(AppController.getInstance(), "修改失敗", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP error shows the same failure toast as a parse error, and the
                // local store is left untouched.
                Log.e(TAG, "updateMemberData Error: " + error.getMessage());
                Toast.makeText(AppController.getInstance(), "修改失敗", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The local uid identifies the row to update; the other params carry the edited
                // values, and sex is M, F or null.
                params.put("uid", SQLuid);
                params.put("name", name);
                params.put("email", email);
                params.put("cellphone", phone);
                params.put("birthday", birthday);
                params.put("sex", sex);
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Looks up every view used by onCreateView and its handlers, and creates the local user store,
     * so it must run before the form is filled.
     */
    private void createElementValue() {
        tvUpdateMemberData = (TextView) rootView.findViewById(R.id.tvUpdateMemberData);
        etUpdateName = (EditText) rootView.findViewById(R.id.etUpdateName);
        etUpdteEmail = (EditText) rootView.findViewById(R.id.etUpdteEmail);
        etUpdatePhone = (EditText) rootView.findViewById(R.id.etUpdatePhone);
        etUpdateBirthday = (EditText) rootView.findViewById(R.id.etUpdateBirthday);
        rgUpdateSex = (RadioGroup) rootView.findViewById(R.id.rgUpdateSex);
        rbUpdteMan = (RadioButton) rootView.findViewById(R.id.rbUpdteMan);
        rbUpdteWoman = (RadioButton) rootView.findViewById(R.id.rbUpdteWoman);
        btnUpdateMemberData = (Button) rootView.findViewById(R.id.btnUpdateMemberData);
        ivEmail = (ImageView) rootView.findViewById(R.id.ivEmail);
        ivPhone = (ImageView) rootView.findViewById(R.id.ivPhone);
        ivBirthday = (ImageView) rootView.findViewById(R.id.ivBirthday);
        db = new SQLiteHandler(getActivity().getApplicationContext());
//      連線的方法
        Runnable_connect_url R1 = new Runnable_connect_url();
        R1.Runnable_connect_url();

    }
}
