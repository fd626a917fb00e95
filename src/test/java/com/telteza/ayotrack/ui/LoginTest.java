/*
 * Checks the login screen against the running server. The launcher must open LoginActivity, and
 * valid credentials must start Main and store two session cookies. The demo button must sign in
 * with the demo account. A wrong password or a stopped server must show a failure toast and start
 * nothing, and Main opened without a session must send the user back to login.
 */
package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.utils.Spreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherStartsLoginActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals("Login", ((TextView) login.findViewById(R.id.btnLogin)).getText().toString());
        assertTrue(login.findViewById(R.id.txUsername).isShown());
    }

    @Test
    public void loginOpensMainWithThatUsersVehicles() throws Exception {
        Intent intent = login("budi", "rahasia", R.id.btnLogin);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        // Only the first cookie's name is checked, since the test does not fix its value.
        assertTrue(Spreferences.loadString(app, "COOKIES", "VALUE_COOKIES").startsWith("ci_session="));
        // The second cookie names the logged-in user and is stored without its attributes.
        assertEquals("track_user=budi", Spreferences.loadString(app, "COOKIES_2", "VALUE_COOKIES_2"));

        Main main = openMain();
        assertEquals(2, markers(main).size());
        assertEquals("Minibus", main.listCar.get(0).getname());
    }

    @Test
    public void demoButtonLogsInWithDemoAccount() throws Exception {
        // Gives the demo account its own vehicle and trail, so Main has something to load after
        // the demo login.
        writeData(vehicle("ayodemo", "101", "Demo", "D 1", -6.9, 107.6, "Jalan", "1", "E53935", 1, 1), trail("101", -6.9, 107.6, "X", 1));
        // Both fields are left empty: the demo button must log in whatever was typed.
        Intent intent = login("", "", R.id.btnDemo);
        assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertEquals("track_user=ayodemo", Spreferences.loadString(app, "COOKIES_2", "VALUE_COOKIES_2"));
        // The demo login must also store "DEMO" under USERNAME_ID.
        assertEquals("DEMO", Spreferences.loadString(app, "USERNAME_ID", "U_ID"));
    }

    @Test
    public void wrongPasswordOrNoServerFailsAndStays() throws Exception {
        assertNull(login("budi", "salah", R.id.btnLogin));
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
        // A refused login must leave no cookie; an unset key reads as "".
        assertEquals("", Spreferences.loadString(app, "COOKIES", "VALUE_COOKIES"));
        server.stop(0);
        // The same valid login must now fail, because nothing answers on that port.
        assertNull(login("budi", "rahasia", R.id.btnLogin));
        assertEquals("Login failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void positionsWithoutSessionReturnToLogin() throws Exception {
        // Built with no login intent and, in a fresh test, no stored cookies.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(app).grantPermissions(PERMS);
        // 0 is PackageManager.PERMISSION_GRANTED for both permissions.
        main.onRequestPermissionsResult(1337, PERMS, new int[]{0, 0});
        settle();
        assertEquals(LoginActivity.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The refused positions reply must not be cached under J_RESP.
        assertEquals("", Spreferences.loadString(app, "JSON_RESPONSE", "J_RESP"));
    }
}
