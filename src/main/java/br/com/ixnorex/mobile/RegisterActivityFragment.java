/*
 * Collects an email, plus a name for accounts without a Facebook id, to register a user. The host
 * fills the form with updateRegisterForm, which also stores the params that attemptRegister and
 * the sign-up listener read later, so it must run before any submit. attemptRegister validates the
 * fields, shows a progress dialog and calls network.signup. On success, responseListener logs in
 * with network.authenticate, writes the session, fetches customer data and then tells the host
 * through OnRegisterInteractionListener. progressDialog is shared by these steps and is dismissed
 * and nulled by whichever step ends the chain.
 */
package br.com.ixnorex.mobile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.ixnorex.mobile.domain.App;
import br.com.ixnorex.mobile.domain.ManageCache;
import br.com.ixnorex.mobile.domain.NetworkConnection;
import br.com.ixnorex.mobile.utils.ValidateFields;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.rey.material.widget.Button;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivityFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach. The callbacks check it for null because a reply can
     * arrive after the fragment has left its activity.
     */
    private OnRegisterInteractionListener mListener;

    private EditText emailField;
    private EditText nameField;
    private NetworkConnection network;
    /**
     * Built once in onCreate and reused for every signup call.
     */
    private Response.Listener<JSONObject> responseListener;
    private Response.ErrorListener errorListener;
    /**
     * Data from updateRegisterForm: username and password for email accounts, facebookId and
     * facebookToken for Facebook ones, and optionally deviceToken.
     */
    private JSONObject params;
    private SessionManagement session;
    private ProgressDialog progressDialog;
    private Button btnRegister;
    private EditText nationalIdField;
    private ManageCache cache;
    private Context _context;

    public RegisterActivityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        network = NetworkConnection.getInstance(getActivity());

        // Runs after a successful signup. The signup reply itself is not read; the user is logged
        // in with the same credentials instead.
        responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Reuses the dialog opened by attemptRegister and changes its text for the login
                // step.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(getActivity());
                }
                progressDialog.setMessage(getString(R.string.auth_loading_message));

                JSONObject paramsObj = new JSONObject();

                try {
                    // Email accounts log in with the typed email and the password from params;
                    // Facebook accounts log in with the facebookId and facebookToken, as
                    // LoginActivityFragment does.
                    if (!params.has("facebookId")) {
                        paramsObj.put("username", emailField.getText().toString());
                        paramsObj.put("password", params.getString("password"));
                    }else {
                        paramsObj.put("facebookId", params.getString("facebookId"));
                        paramsObj.put("facebookToken", params.getString("facebookToken"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                network.authenticate(paramsObj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The session is written before the customer data is fetched. If that
                        // fetch fails, the user stays logged in without a stored name and goes on.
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
                                        mListener.onRegisterInteraction();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(App.APP_TAG, "Erro no cadastro");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                if (mListener != null)
                                    mListener.onRegisterInteraction();
                            }
                        });
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed login only closes the dialog, and the user stays on the form.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_register, container, false);

        emailField = (EditText) v.findViewById(R.id.emailField);
        nameField = (EditText) v.findViewById(R.id.nameField);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits when the keyboard action has the register id or is IME_NULL, the value
                // sent for the Enter key.
                if (id == R.id.register || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        });

        btnRegister = (Button) v.findViewById(R.id.btnRegister);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });

        // Default focus target until updateRegisterForm picks one.
        focusView = emailField;

        return v;
    }

    View focusView = null;
    /**
     * Validates the fields, marks each failure with an error and focuses the last field that
     * failed; it submits only when every check passes. For example, an empty email with an empty
     * name focuses the name field. The name is checked only while its field is enabled, and
     * updateRegisterForm disables it for Facebook accounts.
     */
    public void attemptRegister() {

        // Reset errors.
        emailField.setError(null);
        nameField.setError(null);

        String email = emailField.getText().toString();
        String name = nameField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.field_required));
            focusView = emailField;
            cancel = true;
        } else if (!ValidateFields.isEmail(email)) {
            emailField.setError("E-mail inválido");
            focusView = emailField;
            cancel = true;
        }

        if (nameField.isEnabled()){
            if(TextUtils.isEmpty(name)){
                nameField.setError(getString(R.string.field_required));
                focusView = nameField;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Aguarde...");
            progressDialog.show();

            // deviceToken is copied first. On the Facebook path registerData becomes params
            // itself, which already holds it.
            JSONObject registerData = new JSONObject();
            try {
                if(params.has("deviceToken")) {
                    registerData.put("deviceToken", params.getString("deviceToken"));
                }
                if (params.has("facebookId")) {
                    // From here registerData and params are the same object, so the email put next
                    // is also added to params.
                    registerData = params;
                    registerData.put("email", emailField.getText().toString());
                } else {
                    registerData.put("name", nameField.getText().toString());
                    registerData.put("email", emailField.getText().toString());
                    // Email accounts send the typed name and email together with the password from
                    // params.
                    registerData.put("password", params.getString("password"));
                }
                network.signup(registerData, responseListener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        // Only a timeout with no server response shows a message. A server error
                        // logs its status code, and other failures without a response show
                        // nothing.
                        if(error.networkResponse == null){
                            if(error.getClass().equals(TimeoutError.class)){
                                Toast.makeText(_context, "Oops. Timeout Connection",
                                        Toast.LENGTH_LONG).show();
                            }
                        }else
                            Log.e(App.APP_TAG, "ERROR: register "+error.networkResponse.statusCode);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the params and adapts the form. A Facebook account hides and disables the name field
     * and focuses the email. Any other account fills the email from "username" and focuses the
     * name, and throws JSONException when "username" is missing.
     */
    public void updateRegisterForm(JSONObject formParams) throws JSONException {
        this.params = formParams;
        if (params.has("facebookId")) {
            nameField.setEnabled(false);
            nameField.setVisibility(View.GONE);
            focusView = emailField;
        } else {
            emailField.setText(params.getString("username"));
            focusView = nameField;
        }
        focusView.requestFocus();
    }

    /**
     * Keeps the activity as the context for toasts and the singletons, and takes it as the
     * listener. A host that does not implement OnRegisterInteractionListener fails here with a
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        _context = activity;
        cache = ManageCache.getInstance(_context);
        session = SessionManagement.getInstance(_context);
        try {
            mListener = (OnRegisterInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnRegisterInteractionListener {
        public void onRegisterInteraction();
    }

}
