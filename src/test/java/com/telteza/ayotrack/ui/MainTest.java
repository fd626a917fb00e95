/*
 * Drives Main after a real login. It checks the marker count and icon for each vehicle, where the
 * camera lands for one vehicle or many, and what a denied permission does. It also covers the
 * details panel and info window on a marker tap, the GPS and server age badges, the timed refresh
 * with its pause and resume, refit, the hybrid toggle kept in preferences, and the drawer. Vehicle
 * rows come from the base class's fixture array or from rows a test writes before opening Main.
 */
package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.telteza.ayotrack.R;
import com.telteza.ayotrack.utils.Spreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainTest extends AppTestBase {

    @Test
    public void firstLoadShowsOneMarkerPerVehicleInChosenIconAndFitsCamera() throws Exception {
        // The icon choice "b" is stored before Main loads, so every marker must use ic_map_b.
        Spreferences.saveString(app, "ICONL", "ICON", "b");
        Main main = openMain();
        assertEquals(1337, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(2, markers(main).size());
        for (View marker : markers(main)) assertEquals(R.drawable.ic_map_b, resId((ImageView) marker));
        // -6.3,106.9 is the midpoint of the vehicles at -6.2,106.8 and -6.4,107.0, so the camera
        // frames both.
        assertEquals("-6.3000,106.9000", latLng(main.gMap.getCameraPosition().target));
        // The last positions reply is cached in preferences; the second vehicle's plate shows that
        // the whole list was kept.
        assertTrue(Spreferences.loadString(app, "JSON_RESPONSE", "J_RESP").contains("B 3456 GH"));
    }

    @Test
    public void oneVehicleCentresCameraOnIt() throws Exception {
        // Only the second vehicle row and its trail.
        writeData(BUDI[1], BUDI[4]);
        Main main = openMain();
        assertEquals(1, markers(main).size());
        assertEquals("-6.4000,107.0000", latLng(main.gMap.getCameraPosition().target));
        // A single vehicle gets a fixed zoom of 15 instead of a fitted box.
        assertEquals(15f, main.gMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void deniedPermissionShowsToastAndLoadsNothing() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Without permission the map is never set up: gMap stays null and back finishes the
        // activity.
        main.onRequestPermissionsResult(1337, PERMS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Permission failed", ShadowToast.getTextOfLatestToast());
        assertNull(main.gMap);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void vehicleWithoutDirectionOrColourShowsItsDetails() throws Exception {
        // Blanking "|90|" empties the direction field, and the colour is "", so the vehicle lacks
        // both.
        writeData(BUDI[0], vehicle("budi", "203", "Bajaj", "B 1", -6.3, 106.9, "Jalan", "5", "", 5, 5).replace("|90|", "||"));
        Main main = openMain();
        assertEquals(2, markers(main).size());
        // Tapping both markers in turn leaves the panel on the second one, the vehicle with the
        // blank fields.
        markers(main).get(0).performClick();
        markers(main).get(1).performClick();
        assertEquals("Bajaj", text(main.rInfo, R.id.tipe));
        // An empty colour must show as transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) main.rInfo.findViewById(R.id.igColor).getBackground()).getColor());
        DataMobil list = Robolectric.buildActivity(DataMobil.class).setup().get();
        settle();
        // Row 1 of DataMobil is the same vehicle, so the list screen must also accept the blank
        // fields.
        assertEquals("Bajaj", text(list.list.getAdapter().getView(1, null, list.list), R.id.tipe));
    }

    @Test
    public void pickerMovesCameraToVehicleAndFillsPanel() throws Exception {
        Main main = openMain();
        main.findViewById(R.id.btnList).performClick();
        // btnList opens a dialog whose list row 1 is the second vehicle.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals("Truk", text(list.getAdapter().getView(1, null, list), R.id.tipe));
        clickRow(list, 1);
        CameraPosition camera = main.gMap.getCameraPosition();
        assertEquals("-6.4000,107.0000", latLng(camera.target));
        // Picking from the list zooms to 15.5, not the 15 used for a single vehicle on load.
        assertEquals(15.5f, camera.zoom, 0);
        assertEquals("Truk", text(main.rInfo, R.id.tipe));
    }

    @Test
    public void markerTapShowsInfoWindowAndPanelAndMapTapHidesIt() throws Exception {
        Main main = openMain();
        markers(main).get(0).performClick();
        // The info window is searched for in the map view, the marker view's parent.
        ViewGroup map = (ViewGroup) markers(main).get(0).getParent();
        assertEquals("Minibus", text(map, R.id.tipe));
        View panel = main.rInfo;
        assertEquals("B 9012 EF", text(panel, R.id.nopol));
        assertEquals("Lokasi Minibus", text(panel, R.id.lokasi));
        assertEquals("Status : Jalan", text(panel, R.id.status));
        assertEquals("35 km/h", text(panel, R.id.speed));
        // GPS time written 5 minutes old in UTC and shown in GMT+7; the server time is shown as
        // written, 60 minutes old.
        assertEquals(shownGps(5), text(panel, R.id.jam));
        assertEquals(time("GMT+7", 60), text(panel, R.id.jam_server));
        // Colour "43A047" from the row becomes opaque 0xFF43A047.
        assertEquals(0xFF43A047, ((ColorDrawable) panel.findViewById(R.id.igColor).getBackground()).getColor());
        // Green for a GPS time 5 minutes old, yellow for a server time 60 minutes old.
        assertEquals(R.drawable.ic_circle_green, resId(panel.findViewById(R.id.tanda)));
        assertEquals(R.drawable.ic_circle_yellow, resId(panel.findViewById(R.id.tanda_server)));
        assertTrue(main.iShow);

        map.performClick();
        assertFalse(main.iShow);
        // Only the two markers remain once the window is hidden.
        assertEquals(2, map.getChildCount());
    }

    @Test
    public void ageBadgesTurnYellowAt15MinutesAndRedAt6Hours() throws Exception {
        // The ages sit on either side of the limits: 14 and 16 minutes for GPS, and 350 and 370
        // minutes around the 360 minutes of 6 hours for the server time.
        writeData(vehicle("budi", "201", "A", "P1", -6.2, 106.8, "Jalan", "1", "43A047", 14, 350),
                vehicle("budi", "202", "B", "P2", -6.4, 107.0, "Jalan", "1", "43A047", 16, 370), trail("201", -6.2, 106.8, "X", 1));
        Main main = openMain();
        // Row i holds the expected GPS and server badges for vehicle i.
        int[][] expected = {{R.drawable.ic_circle_green, R.drawable.ic_circle_yellow}, {R.drawable.ic_circle_yellow, R.drawable.ic_circle_red}};
        for (int i = 0; i < 2; i++) {
            markers(main).get(i).performClick();
            assertEquals(expected[i][0], resId(main.rInfo.findViewById(R.id.tanda)));
            assertEquals(expected[i][1], resId(main.rInfo.findViewById(R.id.tanda_server)));
        }
    }

    @Test
    public void refreshKeepsUserCameraAndRepeatsAtSetInterval() throws Exception {
        // A 12-second interval, stored as text.
        Spreferences.saveString(app, "TIME_INTERVAL", "TIME", "12");
        Main main = openMain();
        // A camera the user has moved must keep its place through a refresh.
        main.gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(-6.25, 106.85)).zoom(11).build()));
        // Moves the first vehicle to -6.21,106.81 before the manual refresh.
        writeData(BUDI[0].replace("-6.2|106.8", "-6.21|106.81"), BUDI[1], BUDI[2]);
        main.findViewById(R.id.btnRefresh).performClick();
        settle();
        assertEquals("-6.21", main.listCar.get(0).getlt());
        assertEquals(2, markers(main).size());
        assertEquals("-6.2500,106.8500", latLng(main.gMap.getCameraPosition().target));
        assertEquals(11f, main.gMap.getCameraPosition().zoom, 0);

        writeData(BUDI[0], BUDI[1], vehicle("budi", "203", "Bus", "B 1", -6.5, 107.1, "Jalan", "9", "1E88E5", 1, 1), BUDI[2]);
        // 11 seconds in, nothing may be in flight; one more second reaches the 12-second interval,
        // and that refresh must bring in the third vehicle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, inFlight.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals(3, markers(main).size());

        // While paused, 60 seconds pass with no request; resume must reload at once and drop the
        // third vehicle again.
        mainController.pause();
        writeData(BUDI);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, inFlight.get());
        mainController.resume();
        settle();
        assertEquals(2, markers(main).size());
    }

    @Test
    public void refitFitsAllMarkersAgain() throws Exception {
        Main main = openMain();
        // Moves far away so the refit has something to undo.
        main.gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(3).build()));
        main.findViewById(R.id.btnRestart).performClick();
        settle();
        assertEquals("-6.3000,106.9000", latLng(main.gMap.getCameraPosition().target));

        // A second press followed by a pause must leave no refresh callback posted, and resume
        // must post it again.
        main.findViewById(R.id.btnRestart).performClick();
        mainController.pause();
        settle();
        assertFalse(main.handler.hasCallbacks(main.refreshPlace));
        mainController.resume();
        assertTrue(main.handler.hasCallbacks(main.refreshPlace));
    }

    @Test
    public void hybridToggleIsRememberedOnNextStart() throws Exception {
        Main main = openMain();
        View hybrid = main.findViewById(R.id.btnHybrid);
        // No mode has been saved yet, so the button starts showing off.
        assertEquals(R.drawable.hybrid_off, shadowOf(hybrid.getBackground()).getCreatedFromResId());
        hybrid.performClick();
        assertEquals("hybrid", Spreferences.loadString(app, "H_MODE", "HYBRID"));
        // A second openMain builds a new Main, which must read "hybrid" back from H_MODE.
        Main again = openMain();
        assertTrue(again.hybrid);
        assertEquals(R.drawable.hybrid_on, shadowOf(again.findViewById(R.id.btnHybrid).getBackground()).getCreatedFromResId());
        again.findViewById(R.id.btnHybrid).performClick();
        assertFalse(again.hybrid);
        assertEquals("normal", Spreferences.loadString(app, "H_MODE", "HYBRID"));
    }

    @Test
    public void drawerOpensVehicleListAndSettingAndBackClosesItFirst() throws Exception {
        Main main = openMain();
        // Back must first close the drawer and leave Main running.
        backClosesOpenDrawer(main, main.findViewById(R.id.drawer));

        // The drawer fragment's root view is the ListView it builds in onCreateView.
        ListView items = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_drawer).getView();
        assertEquals("Vehicle list", ((TextView) items.getAdapter().getView(0, null, items)).getText().toString());
        // Row 0 must start DataMobil and row 1 Setting_app.
        clickRow(items, 0);
        assertEquals(DataMobil.class.getName(), next(main).getComponent().getClassName());
        clickRow(items, 1);
        assertEquals(Setting_app.class.getName(), next(main).getComponent().getClassName());
    }
}
