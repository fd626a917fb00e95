/*
 * Runs one shared check over three more map screens, MainActivity, MainPage and the Maps fragment,
 * each after a login that stores the session cookies. The check covers two markers titled by list
 * index, the info window of the last marker, the picker's camera move, and a refresh that drops a
 * removed vehicle. Further tests cover an empty reply, a vehicle without a position, the
 * VehicleList fragment's rows and the error toast each screen shows when the server cannot be
 * reached.
 */
package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.telteza.ayotrack.R;
import com.telteza.ayotrack.model.CarModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Supplier;

public class OtherScreensTest extends AppTestBase {

    /** Adds the fragment to a plain activity, as Android hosts any fragment. */
    static <T extends Fragment> T host(T fragment) {
        // A bare support FragmentActivity; commitNow makes sure the fragment's view exists when
        // this returns.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    /** The map screens' shared jobs: a marker a vehicle, info window, list pick and refresh. */
    void checkMapScreen(View root, ViewGroup map, Supplier<GoogleMap> gMap, List<CarModel> cars, Runnable whileLoading) throws Exception {
        assertEquals(2, markers(map).size());
        TreeSet<String> titles = new TreeSet<>();
        for (View marker : markers(map)) titles.add(((Marker) marker.getTag()).getTitle());
        // Marker titles are the vehicles' list indexes as text; the TreeSet sorts them, so marker
        // order does not matter.
        assertEquals("[0, 1]", titles.toString());

        // The last marker is the second vehicle, parked at speed 0.
        markers(map).get(markers(map).size() - 1).performClick();
        assertEquals("Truk", text(map, R.id.tipe));
        assertEquals("Status : Parkir", text(map, R.id.status));
        assertEquals("0 km/h", text(map, R.id.speed));
        assertEquals(R.drawable.car_pic, resId(map.findViewById(R.id.badge)));

        root.findViewById(R.id.opsi).performClick();
        // Row 1 of the picker is the second vehicle, so the camera must go to -6.4,107.0 at zoom
        // 15.5.
        clickRow(ShadowDialog.getLatestDialog().findViewById(R.id.list), 1);
        assertEquals("-6.4000,107.0000", latLng(gMap.get().getCameraPosition().target));
        assertEquals(15.5f, gMap.get().getCameraPosition().zoom, 0);

        // Leaves only the first vehicle for the coming refresh.
        writeData(BUDI[0]);
        root.findViewById(R.id.refresh).performClick();
        // Runs before the reply arrives, to check that the screen shows it is loading.
        whileLoading.run();
        // Until the reply is handled the old markers stay, so the second marker still opens its
        // window.
        markers(map).get(1).performClick();
        assertEquals("Truk", text(map, R.id.tipe));
        settle();
        // Once it is handled, both the list and the map hold one vehicle.
        assertEquals(1, cars.size());
        assertEquals(1, markers(map).size());
    }

    void checkDialogLoading() {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void mainActivityMapListRefreshAndDrawer() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // drawer_layout is the root that holds the opsi and refresh buttons.
        checkMapScreen(screen.findViewById(R.id.drawer_layout), map, () -> screen.gMap, screen.listCar, this::checkDialogLoading);
        // The progress dialog must be gone once the refresh has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        NavigationView nav = screen.findViewById(R.id.nav_view);
        // Menu actions run as if tapped, each starting its own screen.
        nav.getMenu().performIdentifierAction(R.id.nav_vehicle, 0);
        assertEquals(DataMobil.class.getName(), next(screen).getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(Setting_app.class.getName(), next(screen).getComponent().getClassName());

        backClosesOpenDrawer(screen, screen.findViewById(R.id.drawer_layout));
    }

    @Test
    public void mainPageMapListAndRefresh() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        MainPage screen = Robolectric.buildActivity(MainPage.class).setup().get();
        settle();
        ViewGroup map = (ViewGroup) screen.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        checkMapScreen(screen.getWindow().getDecorView(), map, () -> screen.gMap, screen.listCar, this::checkDialogLoading);
    }

    @Test
    public void mapsFragmentShowsProgressWhileLoading() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        Maps maps = host(new Maps());
        settle();
        ViewGroup map = (ViewGroup) maps.getChildFragmentManager().findFragmentById(R.id.map).getView();
        checkMapScreen(maps.getView(), map, () -> maps.gMap, maps.listCar,
                () -> assertEquals(View.VISIBLE, maps.proses.getVisibility()));
        assertEquals(View.GONE, maps.proses.getVisibility());
    }

    @Test
    public void mapScreensEndLoadingWithoutVehiclesAndSkipOnesWithoutPosition() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        // No vehicle rows: each screen must end its loading state on an empty reply.
        writeData();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Robolectric.buildActivity(MainPage.class).setup();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Maps maps = host(new Maps());
        settle();
        assertEquals(View.GONE, maps.proses.getVisibility());

        // Empties the second vehicle's lat and lon; every map screen and the vehicle list must
        // skip that vehicle.
        writeData(BUDI[0], BUDI[1].replace("-6.4|107.0|", "||"));
        assertEquals(1, markers(Robolectric.buildActivity(MainActivity.class).setup().get()).size());
        assertEquals(1, markers(Robolectric.buildActivity(MainPage.class).setup().get()).size());
        Maps withPosition = host(new Maps());
        settle();
        assertEquals(1, markers((ViewGroup) withPosition.getChildFragmentManager().findFragmentById(R.id.map).getView()).size());
        assertEquals(1, markers(openMain()).size());
        DataMobil list = Robolectric.buildActivity(DataMobil.class).setup().get();
        settle();
        assertEquals(1, list.list.getAdapter().getCount());
    }

    @Test
    public void vehicleListFragmentShowsRows() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        VehicleList vehicles = host(new VehicleList());
        settle();
        assertEquals(2, vehicles.list.getAdapter().getCount());
        // Row 1 is the second vehicle, whose GPS time is 60 minutes old.
        View row = vehicles.list.getAdapter().getView(1, null, vehicles.list);
        assertEquals("Truk", text(row, R.id.tipe));
        assertEquals(shownGps(60), text(row, R.id.jam));
        assertEquals(0xFFE53935, ((ColorDrawable) row.findViewById(R.id.igColor).getBackground()).getColor());
        // A server time 7 hours old gets the red badge.
        assertEquals(R.drawable.ic_circle_red, resId((ImageView) row.findViewById(R.id.tanda_server)));
    }

    @Test
    public void screensShowErrorToastWhenServerCannotBeReached() throws Exception {
        login("budi", "rahasia", R.id.btnLogin);
        // With the server stopped, each screen built afterwards must fail its load and show its
        // own error text.
        server.stop(0);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        assertEquals("Erro Get Location", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        Robolectric.buildActivity(MainPage.class).setup();
        settle();
        assertEquals("Erro Get Location", ShadowToast.getTextOfLatestToast());
        Maps maps = host(new Maps());
        settle();
        assertEquals("Error Get Location", ShadowToast.getTextOfLatestToast());
        // Maps hides its progress view on failure as it does on success.
        assertEquals(View.GONE, maps.proses.getVisibility());
        host(new VehicleList());
        settle();
        assertEquals("Erro Get Data", ShadowToast.getTextOfLatestToast());
    }
}
