/*
 * Base for the Robolectric UI tests. Before each test it writes a pipe-separated file of users,
 * vehicles and trails, starts TrackingServer over that file and sets tracking.server to that
 * server's port; after each test it stops the queue and the server and deletes the file. A
 * listener on the request queue counts queued minus finished requests, and settle polls that count
 * while running the main looper. The helpers build rows with times relative to NOW, drive the
 * login and Main screens, and read markers and view text back out.
 */
package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.telteza.ayotrack.R;
import com.telteza.ayotrack.app.AppController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import server.TrackingServer;

/** Runs the tracking-server stand-in on 127.0.0.1 and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Read once when the class loads, so every row time and every expected time in a run derive
     * from the same instant.
     */
    static final long NOW = System.currentTimeMillis();
    /**
     * Fine and coarse location; openMain both grants them to the app and passes them to Main's
     * result hook.
     */
    static final String[] PERMS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /** budi's two vehicles: GPS 5 minutes old and 1 hour old; server times 1 and 7 hours old. */
    static final String[] BUDI = {vehicle("budi", "201", "Minibus", "B 9012 EF", -6.2, 106.8, "Jalan", "35", "43A047", 5, 60),
            vehicle("budi", "202", "Truk", "B 3456 GH", -6.4, 107.0, "Parkir", "0", "E53935", 60, 7 * 60),
            trail("201", -6.21, 106.81, "Jl. Thamrin", 30), trail("201", -6.22, 106.82, "Jl. Sudirman", 20),
            trail("202", -6.41, 107.01, "Jl. Bekasi", 30)};

    HttpServer server;
    Path data;
    Application app;
    /**
     * Requests added to the queue but not yet finished; settle treats 0 as quiet.
     */
    final AtomicInteger inFlight = new AtomicInteger();
    ActivityController<Main> mainController;

    @Before
    public void startServer() throws Exception {
        // A fresh temp file for each test, so rows one test writes never reach the next.
        data = Files.createTempFile("tracking", ".txt");
        writeData(BUDI);
        server = TrackingServer.start(0, data);
        // The port is read back from the running server. serverUrl reads this property for each
        // request, so the one app-wide queue follows each test's new port.
        System.setProperty("tracking.server", "http://127.0.0.1:" + server.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        // The queue is built here if it does not exist yet, so the listener sees every request the
        // app adds after this point.
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
    }

    @After
    public void stopServer() throws Exception {
        // Stops the queue's dispatchers before the server they talk to goes away.
        AppController.getInstance().getRequestQueue().stop();
        server.stop(0);
        System.clearProperty("tracking.server");
        Files.delete(data);
    }

    /** Users of every run; the vehicle and trail rows are the test's. */
    void writeData(String... rows) throws Exception {
        // Both user rows go into every write, so a test that passes its own rows replaces only the
        // vehicles and trails.
        List<String> lines = new ArrayList<>(Arrays.asList("user|ayodemo|DEMO_PASSWORD", "user|budi|rahasia"));
        lines.addAll(Arrays.asList(rows));
        Files.write(data, lines, StandardCharsets.UTF_8);
    }

    static String vehicle(String owner, String id, String name, String plate, double lat, double lon,
                          String status, String speed, String color, int gpsAgeMin, int serverAgeMin) {
        // Field order: type, owner, id, name, plate, lat, lon, location, status, speed, direction,
        // colour, GPS time in UTC, server time in GMT+7. The fixed "90" direction is what MainTest
        // blanks with replace("|90|", "||").
        return String.join("|", "vehicle", owner, id, name, plate, "" + lat, "" + lon, "Lokasi " + name, status,
                speed, "90", color, time("UTC", gpsAgeMin), time("GMT+7", serverAgeMin));
    }

    static String trail(String id, double lat, double lon, String location, int ageMin) {
        // Trail rows carry the vehicle id, the position, a GMT+7 time, a location and a fixed last
        // field.
        return String.join("|", "trail", id, "" + lat, "" + lon, time("GMT+7", ageMin), location, "Arteri");
    }

    /** The time ageMin minutes before NOW, yyyy-MM-dd HH:mm:ss in the zone. */
    static String time(String zone, int ageMin) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        // For example, ageMin 5 gives NOW minus 300000 ms; the L suffix makes the product a long.
        return f.format(NOW - ageMin * 60_000L);
    }

    /** A GPS time as the app shows it: GMT+7. */
    static String shownGps(int ageMin) {
        // A row written with time("UTC", 5) is expected back as time("GMT+7", 5): the same
        // instant, read seven hours later on the clock.
        return time("GMT+7", ageMin);
    }

    void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds of wall time (10_000_000_000 ns), running pending
        // main-looper work before each check so that responses posted to the main thread get
        // handled.
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Waits until every request the app queued has been answered and handled. */
    void settle() throws InterruptedException {
        // Returns at once when nothing has been queued, so it must follow the action that queues
        // the request.
        waitUntil(() -> inFlight.get() == 0);
    }

    /** Starts the manifest's launcher, logs in there; returns what it started (null when it started nothing). */
    Intent login(String user, String password, int button) throws Exception {
        ShadowToast.reset();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.telteza.ayotrack");
        // The launch class is loaded by its name, so this follows whichever activity the manifest
        // marks as launcher.
        Activity login = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ((EditText) login.findViewById(R.id.txUsername)).setText(user);
        ((EditText) login.findViewById(R.id.txPassword)).setText(password);
        login.findViewById(button).performClick();
        // Success and failure both show a toast, so a toast marks the end of the attempt; the
        // reset above keeps an earlier toast from ending the wait too soon.
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // Null when the login started nothing, as after a failed attempt.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs budi in and opens Main as LoginActivity starts it, location permission granted. */
    Main openMain() throws Exception {
        Intent intent = login("budi", "rahasia", R.id.btnLogin);
        assertNotNull(intent);
        mainController = Robolectric.buildActivity(Main.class, intent).setup();
        Main main = mainController.get();
        shadowOf(app).grantPermissions(PERMS);
        // Calls the result hook directly with request code 1337, the code MainTest expects Main to
        // request.
        main.onRequestPermissionsResult(1337, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Waits for the positions request that the granted permission starts.
        settle();
        return main;
    }

    /** The marker views on an activity's map fragment. */
    static List<View> markers(FragmentActivity activity) {
        return markers((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView());
    }

    static List<View> markers(ViewGroup map) {
        List<View> markers = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // Marker views are told apart from the map's other children by their Marker tag.
            if (map.getChildAt(i).getTag() instanceof Marker) markers.add(map.getChildAt(i));
        }
        return markers;
    }

    static void clickRow(ListView list, int position) {
        // Measures and lays the list out before the click, as it would be on screen.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static int resId(ImageView view) {
        // The resource id a drawable was loaded from, which is how the tests compare icons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the drawer, presses back: the drawer closes and the screen stays. */
    static void backClosesOpenDrawer(Activity activity, DrawerLayout drawer) {
        // false opens the drawer at once, without the opening slide.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // Lets a second of main-looper time pass for the closing slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll(); // the frame that ends the closing slide
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Back used to close the drawer must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static String latLng(LatLng p) {
        // Four decimals in the US locale: LatLng(-6.3, 106.9) prints as "-6.3000,106.9000", with a
        // dot as the decimal mark whatever the default locale is.
        return String.format(Locale.US, "%.4f,%.4f", p.latitude, p.longitude);
    }
}
