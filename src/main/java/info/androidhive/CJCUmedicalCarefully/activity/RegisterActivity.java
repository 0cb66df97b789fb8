/*
 * Collects name, email, cellphone, birthday and sex, and rejects the form if any is blank. It
 * posts them with this device's ANDROID_ID to the register endpoint through the shared Volley
 * queue. On success the reply handler writes the user into the local table and sets the login
 * flag, in that order, then starts MainActivity and finishes itself. That way MainActivity's login
 * check passes, and Back cannot return here. A taken email, an unparsable reply or a network error
 * each leave the user on this screen.
 */
package info.androidhive.CJCUmedicalCarefully.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import info.androidhive.CJCUmedicalCarefully.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new user on the e-service, stores the user locally and opens the main screen.
 */
public class RegisterActivity extends AppCompatActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();
    EditText etName, etEmail, etCellphone, etBirthday;
    RadioGroup rgSex;
    Button btnRegister;
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        etName = (EditText) findViewById(R.id.etName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        etCellphone = (EditText) findViewById(R.id.etCellphone);
        etBirthday = (EditText) findViewById(R.id.etBirthday);
        rgSex = (RadioGroup) findViewById(R.id.rgSex);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        session = new SessionManager(getApplicationContext());
        db = new SQLiteHandler(getApplicationContext());
        // Relaxes the main thread's StrictMode policy before the button can send anything.
        Runnable_connect_url R1 = new Runnable_connect_url();
        R1.Runnable_connect_url();

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = etName.getText().toString().trim();
                String email = etEmail.getText().toString().trim();
                String cellphone = etCellphone.getText().toString().trim();
                String birthday = etBirthday.getText().toString().trim();
                // Stays null when no radio button is checked, because getCheckedRadioButtonId then
                // gives -1. The blank check below turns that into the incomplete-data toast.
                String sex = null;
                switch (rgSex.getCheckedRadioButtonId()) {
                    case R.id.rbMan:
                        sex = "M";
                        break;
                    case R.id.rbWoman:
                        sex = "F";
                        break;
                }
                // Each field was trimmed first, so input made only of spaces counts as empty here.
                if (name.isEmpty() || email.isEmpty() || cellphone.isEmpty() || birthday.isEmpty() || sex == null) {
                    Toast.makeText(getApplicationContext(), "請輸入完整資料！", Toast.LENGTH_LONG).show();
                } else {
                    registerUser(name, email, cellphone, birthday, sex);
                }
            }
        });
    }

    /**
     * The reply is the new user as a one-element JSON array, or the text null when the email is
     * taken.
     */
    private void registerUser(final String name, final String email, final String cellphone,
                              final String birthday, final String sex) {
        String tag_string_req = "req_register";
        // Read once here and captured by getParams, so the new account is sent together with this
        // device's id.
        final String deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_REGISTER,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Register response：" + response);
                        // The literal text null is the reply for an email that is already
                        // registered. It is checked before parsing because it is not a JSON array.
                        if (response.equals("null")) {
                            Toast.makeText(getApplicationContext(), "此帳號已被註冊！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            // The reply is a one-element array, and its object supplies all six
                            // fields. The server's unique_id goes into the local uid column.
                            JSONObject json_data = new JSONArray(response).getJSONObject(0);
                            db.addUser(json_data.getString("name"), json_data.getString("email"),
                                    json_data.getString("unique_id"), json_data.getString("cellphone"),
                                    json_data.getString("birthday"), json_data.getString("sex"));
                            // Set only after the row is written, so the MainActivity started next,
                            // and any later launch, find both the flag and the stored user.
                            session.setLogin(true);
                            startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Registration Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "註冊失敗，請稍後再試", Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls this when it builds the POST body, so the values are sent form-encoded
            // under these keys.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name", name);
                params.put("email", email);
                params.put("cellphone", cellphone);
                params.put("birthday", birthday);
                params.put("sex", sex);
                params.put("deviceID", deviceID);
                return params;
            }
        };
        // Returns at once. Volley delivers the reply to the listeners above on the main thread
        // later, and the tag marks the request in the shared queue.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
