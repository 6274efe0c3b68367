/*
 * Tests RegisterActivity's sign-up form on a Robolectric phone against the local server, reset
 * before each test. The form is opened with login params in its intent, filled in and submitted.
 * The tests check that valid input logs in and opens MainActivity, that a failing customer-data
 * call still reaches MainActivity, and that invalid fields show errors and reach no backend
 * endpoint. They also check that a Facebook user with no e-mail is sent here with the name field
 * hidden and is logged in after giving one.
 */
package br.com.ixnorex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import backend.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Phone.freshStart();
    }

    /**
     * Returns right after the click without waiting, so callers choose whether to wait for the
     * next screen or check field errors.
     */
    private RegisterActivity register(JSONObject params, String email, String name) {
        // params travel as a JSON string extra, as RegisterActivity reads them.
        Intent intent = new Intent(Phone.context(), RegisterActivity.class).putExtra("params", params.toString());
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        LoginActivityTest.type(activity, R.id.emailField, email);
        LoginActivityTest.type(activity, R.id.nameField, name);
        activity.findViewById(R.id.btnRegister).performClick();
        return activity;
    }

    @Test
    public void emailFormSignsUpLogsInAndOpensMain() throws Exception {
        JSONObject params = new JSONObject().put("username", "novo@example.com").put("password", "senha123");

        Intent next = Phone.next(register(params, "novo@example.com", "Nina Novo"));

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LoginActivityTest.assertLoggedIn("102", "novo@example.com", "Nina Novo");
    }

    @Test
    public void registrationGoesOnToMainWhenTheCustomerDataFails() throws Exception {
        // Delayed answers leave time for serverGoneAfterLogin to take the server away mid-flow.
        server.setDelay(1000);
        JSONObject params = new JSONObject().put("username", "novo@example.com").put("password", "senha123");
        RegisterActivity activity = register(params, "novo@example.com", "Nina Novo");
        LoginActivityTest.serverGoneAfterLogin(server);
        try {
            assertEquals(MainActivity.class.getName(), Phone.next(activity).getComponent().getClassName());
        } finally {
            // Phone keeps one server for all tests, so it is restarted here even when the
            // assertion fails.
            server.start();
        }
    }

    @Test
    public void invalidFieldsShowTheirMessagesAndSendNothing() throws Exception {
        JSONObject params = new JSONObject().put("username", "novo@example.com").put("password", "senha123");
        RegisterActivity activity = register(params, "", "");
        assertEquals(activity.getString(R.string.field_required), LoginActivityTest.error(activity, R.id.emailField));
        assertEquals(activity.getString(R.string.field_required), LoginActivityTest.error(activity, R.id.nameField));

        // A new activity each time; the malformed e-mail gets its own message while a non-empty
        // name gets none.
        activity = register(params, "novo@", "Nina");
        assertEquals("E-mail inválido", LoginActivityTest.error(activity, R.id.emailField));
        assertNull(LoginActivityTest.error(activity, R.id.nameField));

        // Gives any request time to reach the server before checking that no backend endpoint was
        // called.
        Phone.idleFor(300);
        assertEquals(0, SplashActivityTest.backendRequests(server));
    }

    @Test
    public void facebookUserWithoutEmailGivesItThenSignsUpAndLogsIn() throws Exception {
        Intent toRegister = Phone.next(LoginActivityTest.facebook(Activity.RESULT_OK,
                LoginActivityTest.facebookUser("1003", "fb-token-davi")));
        assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());

        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // The name comes from the Facebook user, so only the e-mail is asked for.
        assertEquals(View.GONE, activity.findViewById(R.id.nameField).getVisibility());
        LoginActivityTest.type(activity, R.id.emailField, "davi@example.com");
        activity.findViewById(R.id.btnRegister).performClick();

        Intent next = Phone.next(activity);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        LoginActivityTest.assertLoggedIn("102", "davi@example.com", "Davi Rocha");
    }
}
