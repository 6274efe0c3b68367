/*
 * Robolectric tests of LoginActivity against the stub backend, covering both the e-mail form and
 * the Facebook path. Static helpers type into fields, read field errors, check the stored session
 * and answer the Facebook login request. Each test starts from Phone.freshStart. Some tests set a
 * delay on the stub or stop it, so that an answer fails or arrives while the screen is in a chosen
 * state.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import backend.StubServer;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The stub backend returned by Phone.freshStart. Its requests() log and its setDelay, stop and
     * start calls let the tests inspect and disturb the network.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.freshStart();
    }

    /**
     * Static so that MainActivityTest can fill in the same form after a logout.
     */
    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Returns null when the field shows no error, which one check relies on.
     */
    static CharSequence error(Activity activity, int field) {
        return ((EditText) activity.findViewById(field)).getError();
    }

    /**
     * Checks the logged-in flag and the user details map under its "userId", "userEmail" and
     * "userName" keys.
     */
    static void assertLoggedIn(String id, String email, String name) {
        HashMap<String, String> user = SessionManagement.getInstance(Phone.context()).getUserDetails();
        assertTrue(SessionManagement.getInstance(Phone.context()).isLoggedIn());
        assertEquals(id, user.get("userId"));
        assertEquals(email, user.get("userEmail"));
        assertEquals(name, user.get("userName"));
    }

    /**
     * Always builds a fresh activity. The click only starts the request, so callers wait for the
     * result themselves.
     */
    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.usernameField, email);
        type(activity, R.id.passwordField, password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void rightEmailAndPasswordLogInAndOpenMain() throws Exception {
        // A known e-mail with its password leads to MainActivity and stores user 7.
        Intent next = Phone.next(login("ana@example.com", "segredo1"));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertLoggedIn("7", "ana@example.com", "Ana Souza");
    }

    @Test
    public void invalidFieldsShowTheirMessagesAndSendNothing() throws Exception {
        // With both fields empty, each shows field_required and focus goes to the e-mail field.
        LoginActivity activity = login("", "");
        assertEquals(activity.getString(R.string.field_required), error(activity, R.id.usernameField));
        assertEquals(activity.getString(R.string.field_required), error(activity, R.id.passwordField));
        assertTrue(activity.findViewById(R.id.usernameField).isFocused());

        // An e-mail without "@" gets invalid_username. Passwords of 5 and of 21 characters both
        // get the password helper text, while the 8-character passwords in the other tests pass.
        activity = login("ana.example.com", "12345");
        assertEquals(activity.getString(R.string.invalid_username), error(activity, R.id.usernameField));
        assertEquals(activity.getString(R.string.helper_password), error(activity, R.id.passwordField));

        activity = login("ana@example.com", "123456789012345678901");
        // A valid e-mail leaves its field without an error.
        assertNull(error(activity, R.id.usernameField));
        assertEquals(activity.getString(R.string.helper_password), error(activity, R.id.passwordField));

        // Idles briefly so that any request fired in the background would have reached the server
        // before the count of zero is checked.
        Phone.idleFor(300);
        assertEquals(0, SplashActivityTest.backendRequests(server));
    }

    @Test
    public void wrongPasswordFailsOnThePasswordField() throws Exception {
        // The same known e-mail, with a wrong password.
        final LoginActivity activity = login("ana@example.com", "errada12");
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error(activity, R.id.passwordField) != null;
            }
        });
        // The refusal appears on the password field, and the screen stays open and logged out.
        assertEquals("Falha na autenticação.", error(activity, R.id.passwordField).toString());
        assertFalse(activity.isFinishing());
        assertFalse(SessionManagement.getInstance(Phone.context()).isLoggedIn());
    }

    @Test
    public void unknownEmailOpensRegistrationWithTheEmailAndAsksTheName() throws Exception {
        // An e-mail the backend does not know sends the user to RegisterActivity instead of
        // logging in.
        Intent next = Phone.next(login("novo@example.com", "senha123"));

        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertEquals("novo@example.com", ((EditText) register.findViewById(R.id.emailField)).getText().toString());
        assertEquals(View.VISIBLE, register.findViewById(R.id.nameField).getVisibility());
        assertTrue(register.findViewById(R.id.nameField).isFocused());
    }

    /** The server goes away once the login is made, before it answers with the customer's data. */
    static void serverGoneAfterLogin(StubServer server) throws Exception {
        // Polls until the session is stored, then stops the server so that the next request fails.
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionManagement.getInstance(Phone.context()).isLoggedIn();
            }
        });
        server.stop();
    }

    @Test
    public void loginGoesOnToMainWhenTheCustomerDataFails() throws Exception {
        // The delay and the helper together make the customer-data request fail after the login
        // itself has succeeded. MainActivity must still open.
        server.setDelay(1000);
        LoginActivity activity = login("ana@example.com", "segredo1");
        serverGoneAfterLogin(server);
        try {
            assertEquals(MainActivity.class.getName(), Phone.next(activity).getComponent().getClassName());
        } finally {
            // Restarts the stub even when the assertion fails.
            server.start();
        }
    }

    @Test
    public void serverTimeoutShowsToastAndReloadsLogin() throws Exception {
        // With a 9000 ms delay the login gives up, as the expected toast shows, and the login
        // screen is started again.
        server.setDelay(9000);
        LoginActivity activity = login("ana@example.com", "segredo1");
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals("Oops. Timeout Connection", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), Phone.next(activity).getComponent().getClassName());
    }

    /** Taps the Facebook button, and answers the Facebook login with resultCode and data. */
    static LoginActivity facebook(int resultCode, Intent data) {
        // Builds and sets up a fresh LoginActivity, then hands it to the overload below.
        return facebook(Robolectric.buildActivity(LoginActivity.class).setup(), resultCode, data);
    }

    /**
     * Takes a controller so a test can still pause, stop and destroy the activity after the
     * Facebook result.
     */
    static LoginActivity facebook(ActivityController<LoginActivity> login, int resultCode, Intent data) {
        LoginActivity activity = login.get();
        activity.findViewById(R.id.btnLoginFacebook).performClick();
        // The Facebook button must start an activity for result with the com.facebook.LOGIN
        // action. That same request is then answered through the shadow, as if the Facebook screen
        // had returned.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", request.getAction());
        shadowOf(activity).receiveResult(request, resultCode, data);
        return activity;
    }

    static Intent facebookUser(String id, String token) {
        // These are the result extras that the Facebook answer carries in these tests.
        return new Intent().putExtra("user_id", id).putExtra("access_token", token);
    }

    @Test
    public void knownFacebookUserLogsIn() throws Exception {
        // A Facebook id the backend knows, with its matching token, logs in as user 8.
        Intent next = Phone.next(facebook(Activity.RESULT_OK, facebookUser("1001", "fb-token-bruno")));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertLoggedIn("8", "bruno@example.com", "Bruno Lima");
    }

    @Test
    public void unknownFacebookUserWithEmailIsSignedUpFromTheProfile() throws Exception {
        // An unknown Facebook id leads to a customer POST built from the profile, followed by a
        // login as the new user 102.
        Intent next = Phone.next(facebook(Activity.RESULT_OK, facebookUser("1002", "fb-token-carla")));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertLoggedIn("102", "carla@example.com", "Carla Dias");
        boolean signedUp = false;
        // Any single request that starts with the customer POST and a JSON body is enough.
        for (String request : server.requests()) {
            signedUp |= request.startsWith("POST /api/customers {");
        }
        assertTrue(signedUp);
    }

    @Test
    public void refusedFacebookLoginShowsTheFormAgain() throws Exception {
        // A known Facebook id paired with another user's token is refused by the backend.
        final LoginActivity activity = facebook(Activity.RESULT_OK, facebookUser("1001", "fb-token-carla"));
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the login form to show again, then expects the same failure message on
                // the password field.
                return activity.findViewById(R.id.fragment_login).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Falha na autenticação.", error(activity, R.id.passwordField).toString());
        assertFalse(SessionManagement.getInstance(Phone.context()).isLoggedIn());
    }

    @Test
    public void refusedFacebookSignupAfterTheLoginScreenClosedIsDropped() throws Exception {
        // With the delay set, the signup request is sent before destroy and its refusal arrives
        // afterwards.
        server.setDelay(1000);
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        facebook(login, Activity.RESULT_OK, facebookUser("1004", "fb-token-eva"));
        Phone.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the signup POST has reached the server before closing the screen, so
                // the answer is still outstanding.
                return server.requests().toString().contains("POST /api/customers {");
            }
        });
        login.pause().stop().destroy();

        // The refusal reaches a closed screen, and nothing is done with it.
        Phone.idleFor(1500);
    }

    @Test
    public void facebookCancelAndErrorShowTheirDialogs() throws Exception {
        // A cancelled Facebook login with no data shows the cancelled dialog.
        LoginActivity activity = facebook(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.facebook_login_cancelled), SplashActivityTest.title(ShadowDialog.getLatestDialog()));

        // An "error" extra becomes a dialog titled "FacebookException: " followed by that text.
        // Neither case logs the user in.
        facebook(Activity.RESULT_OK, new Intent().putExtra("error", "net::ERR"));
        assertEquals("FacebookException: net::ERR", SplashActivityTest.title(ShadowDialog.getLatestDialog()));
        assertFalse(SessionManagement.getInstance(Phone.context()).isLoggedIn());
    }
}
