package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
        assertTrue(Spreferences.loadString(app, "COOKIES", "VALUE_COOKIES").startsWith("ci_session="));
        assertEquals("track_user=budi", Spreferences.loadString(app, "COOKIES_2", "VALUE_COOKIES_2"));

        Main main = openMain();
        assertEquals(2, markers(main).size());
        assertEquals("Minibus", main.listCar.get(0).getname());
    }
}
