/*
 * Runs the login screen for both email/password and Facebook logins. Each path builds paramsObj
 * and calls network.authenticate with the two login listeners made in onCreate. On success the
 * session is created, the customer data is fetched and added, and the host activity is told. A 404
 * for a Facebook login pulls the Graph profile into paramsObj; with an email it signs up and then
 * authenticates again, and otherwise the host gets the params for registration. onAttach must run
 * before onCreate, because it sets _context, session and the host listener that the later steps
 * use.
 */
package br.com.ixnorex.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixnorex.mobile.domain.App;
import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.NetworkConnection;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityFragment extends Fragment {

    /**
     * Built in onAttach; whenever it reports a new non-null token, it starts a Facebook login with
     * that token.
     */
    AccessTokenTracker accessTokenTracker;

    private CallbackManager callbackManager;

    private OnLoginInteractionListener mListener;
    private Context _context;

    private NetworkConnection network;

    /**
     * Read from default preferences under "registration_id", or empty when absent; it is sent as
     * "deviceToken" only when non-empty.
     */
    private String gcmToken;
    /**
     * The request body shared by every step of one attempt. Each login rebuilds it, the Graph
     * callback adds profile fields to it, and signup and the second authenticate reuse it.
     */
    private JSONObject paramsObj;

    private EditText usernameField;
    private EditText passwordField;
    private LinearLayout login_container;

    private Button btnLogin;
    private LoginButton loginButton;

    /**
     * Set to null after each dismiss so the listeners can tell whether a dialog is still showing.
     */
    private ProgressDialog progressDialog;

    private SessionManagement session;
    ManageCache cache;


    SimpleDialog mDialog;

    private Response.Listener<JSONObject> loginResponseListener;
    private Response.Listener<JSONObject> signupResponseListener;

    private Response.ErrorListener loginErrorListener;
    private Response.ErrorListener signupErrorListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // _context comes from onAttach, which the fragment lifecycle runs before onCreate.
        network = NetworkConnection.getInstance(_context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        gcmToken = preferences.getString("registration_id", "");

        /**
         * Response Listener onLogin
         * Receive a jsonObject response
         */
        loginResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The session is created from the authenticate response before customer data is
                // asked for, so a failed customer request still leaves a logged-in session.
                session.createLoginSession(response);

                network.getCustomerData(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject data = new JSONObject(response);

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            session.addUserInformation(data);
                            if (mListener != null)
                                mListener.onLoginSuccess();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The session is already created; only the customer's name is missing,
                        // so the login still completes.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (mListener != null)
                            mListener.onLoginSuccess();
                    }
                });
            }
        };
        /**
         * Define a successful response listener for singup
         */
        signupResponseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A successful signup runs authenticate again with the same paramsObj, so from
                // here the flow is the same as a normal login through loginResponseListener.
                network.authenticate(paramsObj, loginResponseListener, loginErrorListener);
            }
        };
        /**
         * define the error listener for signup api
         */
        signupErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If signup fails, the collected params go to the host, which LoginActivity turns
                // into its registration screen.
                Log.e(App.APP_TAG, "Erro no Signup");
                if (mListener != null)
                    mListener.onLoginInteraction(paramsObj);
            }
        };

        /**
         * Define an error listener for volley
         */
        loginErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The form that a Facebook login hid comes back, so the user can try again.
                login_container.setVisibility(View.VISIBLE);

                // With no HTTP response, only a timeout tells the host; any other network error
                // just leaves the form visible.
                if (error.networkResponse == null) {
                    if (error.getClass().equals(TimeoutError.class)) {
                        Toast.makeText(_context, "Oops. Timeout Connection", Toast.LENGTH_LONG).show();
                        if (mListener != null)
                            mListener.onTimeout();
                    }
                } else {
                    // A 404 on a Facebook login triggers a Graph profile request to attempt
                    // signup. A 404 on a username login goes straight to the host with the params.
                    if (error.networkResponse.statusCode == 404) {
                        if (paramsObj.has("facebookId")) {
                            GraphRequest request = GraphRequest.newMeRequest(
                                    AccessToken.getCurrentAccessToken(),
                                    new GraphRequest.GraphJSONObjectCallback() {
                                        @Override
                                        public void onCompleted(JSONObject object, GraphResponse response) {
                                            // A failed request gives no profile; the form is back
                                            // for another try.
                                            if (object == null) {
                                                return;
                                            }
                                            try {
                                                // Reading "name" throws if it is absent; the catch
                                                // below then skips signup and the host call alike.
                                                paramsObj.put("name", object.getString("name"));
                                                if (object.has("birthday")) {
                                                    paramsObj.put("facebookBirthday", object.getString("birthday"));
                                                }
                                                if (object.has("relationship_status")) {
                                                    paramsObj.put("facebookRelationshipStatus", object.getString("relationship_status"));
                                                }
                                                if (object.has("gender")) {
                                                    paramsObj.put("facebookGender", object.getString("gender"));
                                                }
                                                if (object.has("location")) {
                                                    JSONObject location = object.getJSONObject("location");
                                                    // Each Graph location and hometown object supplies
                                                    // both an id and a name, sent as separate fields.
                                                    paramsObj.put("facebookLocalityId", location.getInt("id"));
                                                    paramsObj.put("facebookLocality", location.getString("name"));
                                                }
                                                if (object.has("hometown")) {
                                                    JSONObject hometown = object.getJSONObject("hometown");
                                                    paramsObj.put("facebookHometownId", hometown.getInt("id"));
                                                    paramsObj.put("facebookHometown", hometown.getString("name"));
                                                }
                                                // Signup is only attempted when Facebook returns an
                                                // email. Without one, the host gets the partly
                                                // filled params so the user can supply the rest.
                                                if (object.has("email")) {
                                                    paramsObj.put("email", object.getString("email"));
                                                    network.signup(paramsObj, signupResponseListener, signupErrorListener);
                                                } else if (mListener != null) {
                                                    mListener.onLoginInteraction(paramsObj);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            Bundle parameters = new Bundle();
                            // These fields match the read permissions requested on the login
                            // button; fields outside the granted permissions are left out of the
                            // response, hence the has() checks above.
                            parameters.putString("fields", "id,name,birthday,location,relationship_status,hometown,gender,email,locale");
                            request.setParameters(parameters);
                            request.executeAsync();
                        } else if (mListener != null) {
                            mListener.onLoginInteraction(paramsObj);
                        }
                    } else if (error.networkResponse.statusCode == 401) {
                        // A 401 is shown on the password field rather than in a dialog.
                        passwordField.setError("Falha na autenticação.");
                    } else {
                        // Any other status is only logged, and the user sees the form again
                        // without a message.
                        Log.e(App.APP_TAG, "ERROR: autenticate " + error.networkResponse.statusCode);
                    }
                }
            }
        };

        // Receives Facebook login results only through the forwarding in onActivityResult.
        callbackManager = CallbackManager.Factory.create();
        mDialog = new SimpleDialog(_context);
        // A single dialog is reused for the cancel and error messages; its positive button just
        // dismisses it.
        mDialog.positiveActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Facebook callback is registered on each resume against this fragment's
        // callbackManager, which results reach via onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Uses the same entry point as the token tracker, so either route ends in one
                // authenticate call.
                loginWithFacebook(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
                mDialog.title(getString(R.string.facebook_login_cancelled))
                        .positiveAction(getString(R.string.positive_action))
                        .show();
            }

            @Override
            public void onError(FacebookException exception) {
                mDialog.title("FacebookException: " + exception.getMessage())
                        .positiveAction(getString(R.string.positive_action))
                        .show();
            }
        });
    }

    /**
     * The host activity must implement this; onAttach enforces it by casting.
     */
    public interface OnLoginInteractionListener {
        void onLoginSuccess();

        void onLoginInteraction(JSONObject params);

        void onTimeout();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _context = activity;
        session = SessionManagement.getInstance(_context);
        cache = ManageCache.getInstance(_context);

        // The SDK is initialised here, before the token tracker is built and before onCreateView
        // sets up the LoginButton.
        FacebookSdk.sdkInitialize(_context);
        System.out.println("Facebook: Aqui");

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                if (newAccessToken != null) {
                    loginWithFacebook(newAccessToken.getUserId(), newAccessToken.getToken());
                }
            }
        };
        // Check if implements the interface else throw an error
        try {
            // A host that does not implement the interface fails here, at attach time, rather than
            // at the first callback.
            mListener = (OnLoginInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so late network callbacks do not reach a detached activity; each call checks for
        // null.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // Capturing components
        login_container = (LinearLayout) v.findViewById(R.id.login_container);
        usernameField = (EditText) v.findViewById(R.id.usernameField);

        // Password Field
        passwordField = (EditText) v.findViewById(R.id.passwordField);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Enter (IME_NULL) or the custom R.id.login IME action submits the form; any other
                // action passes on to default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        // Button
        btnLogin = (Button) v.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
        loginButton = (LoginButton) v.findViewById(R.id.btnLoginFacebook);
        // Binding the button to this fragment sends the login result to this fragment's
        // onActivityResult, where callbackManager gets it.
        loginButton.setFragment(this);
        loginButton.setReadPermissions("user_birthday, user_relationships, user_relationship_details, user_hometown, user_location, email, public_profile");
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    public void loginWithFacebook(final String userId, final String accessToken) {
        // A fresh object drops any fields, such as profile data, left over from an earlier
        // attempt.
        paramsObj = new JSONObject();

        // The form is hidden, not removed; a failed authentication shows it again.
        login_container.setVisibility(View.INVISIBLE);
        // Kept in the shared field so that whichever listener finishes can dismiss it.
        progressDialog = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        progressDialog.setMessage(getString(R.string.auth_loading_message));
        progressDialog.show();

        try {
            paramsObj.put("facebookId", userId);
            paramsObj.put("facebookToken", accessToken);
            if (!gcmToken.isEmpty())
                paramsObj.put("deviceToken", gcmToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        network.authenticate(paramsObj, loginResponseListener, loginErrorListener);
    }

    /**
     * Validates locally before any request. Password is checked first, then username, so when both
     * fail the username's later assignment wins focusView and the cursor lands there. Example:
     * empty username and a 3-character password mark both fields, and focus goes to the username.
     */
    public void attemptLogin() {
        usernameField.setError(null);
        passwordField.setError(null);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!isValidPassword(password)) {
            passwordField.setError(getString(R.string.helper_password));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.field_required));
            focusView = usernameField;
            cancel = true;
        } else if (!isValidUsername(username)) {
            usernameField.setError(getString(R.string.invalid_username));
            focusView = usernameField;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, because every branch that sets cancel
        // also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.auth_loading_message));
            progressDialog.show();

            paramsObj = new JSONObject();

            try {
                paramsObj.put("username", username);
                paramsObj.put("password", password);
                if (!gcmToken.isEmpty())
                    paramsObj.put("deviceToken", gcmToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            network.authenticate(paramsObj, loginResponseListener, loginErrorListener);
        }
    }


    /**
     * Only requires an "@" somewhere, so "a@" passes and "user" fails.
     */
    private boolean isValidUsername(String username) {
        return username.contains("@");
    }

    /**
     * Bounds are inclusive: a length of 6 or 20 passes, and 5 or 21 fails.
     */
    private boolean isValidPassword(String password) {
        return password.length() >= 6 && password.length() <= 20;
    }
}
