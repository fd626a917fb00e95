/*
 * Robolectric tests that act as a user on the app's screens: open Main with helpers inherited from
 * AppTestBase, click a drawer row or a marker's history button, and build the screen that Main
 * asked for. Each test then checks that screen's views, the values stored through Spreferences and
 * the map camera. Robolectric only records an intent that an activity starts, so both paths take
 * it from next and build the target activity from it by hand. Tests share state only through
 * Spreferences and the data passed to writeData.
 */
package com.telteza.ayotrack.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.utils.Spreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends AppTestBase {

    /** Opens a drawer item of Main and starts the screen it asks for. */
    <T extends android.app.Activity> T fromDrawer(Main main, int row, Class<T> screen) throws Exception {
        // The drawer's fragment is looked up in the framework fragment manager, not the support
        // one, and its root view must be a ListView or this cast throws.
        ListView items = (ListView) main.getFragmentManager().findFragmentById(R.id.fragment_drawer).getView();
        clickRow(items, row);
        // setup runs the create, start and resume steps, so the returned screen is live before
        // settle runs and before any assertion.
        T activity = Robolectric.buildActivity(screen, next(main)).setup().get();
        settle();
        return activity;
    }

    @Test
    public void historyShowsOnePagePerTrailPointAndMovesMarker() throws Exception {
        // The saved icon letter decides the marker drawable: with "c" stored here, the history
        // marker is expected to show ic_map_c.
        Spreferences.saveString(app, "ICONL", "ICON", "c");
        Main main = openMain();
        markers(main).get(0).performClick();
        main.rInfo.findViewById(R.id.btnHistory).performClick();
        // The intent Main started must carry the tapped vehicle's id, "201" for the first marker,
        // under id_vh.
        Intent intent = next(main);
        assertEquals("201", intent.getStringExtra("id_vh"));
        ActivityController<HIstory> controller = Robolectric.buildActivity(HIstory.class, intent).setup();
        HIstory history = controller.get();
        // The pager is only set after the screen's asynchronous loading, so reading it straight
        // after setup could give null.
        waitUntil(() -> history.vpPager != null);

        assertEquals("Minibus", text(history.mToolbar, R.id.title));
        assertEquals(View.GONE, history.findViewById(R.id.btnRefresh).getVisibility());
        ViewPager pager = history.vpPager;
        // There is one page per trail point, so this vehicle has two points; page 1's title must
        // match what time gives for "GMT+7" and 20.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(time("GMT+7", 20), pager.getAdapter().getPageTitle(1));
        List<String> pages = new ArrayList<>();
        // A ViewPager holds only some pages as child views, so only children that have a lokasi
        // view are kept, and the check below uses contains rather than an order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.lokasi) != null) {
                View page = pager.getChildAt(i);
                pages.add(text(page, R.id.lokasi) + "/" + text(page, R.id.longitude) + "/" + text(page, R.id.latitude));
            }
        }
        assertTrue(pages.toString(), pages.contains("Lokasi :Jl. Thamrin/Longitude :106.81/Latitude :-6.21"));
        assertEquals(1, markers(history).size());
        assertEquals(R.drawable.ic_map_c, resId((ImageView) markers(history).get(0)));
        // Page 0 is the Jl. Thamrin point at -6.21, 106.81, so the camera starts on it.
        assertEquals("-6.2100,106.8100", latLng(history.gMap.getCameraPosition().target));

        // Turning to page 1 replaces the marker rather than adding one, and moves the camera to
        // the second point, -6.22, 106.82.
        pager.setCurrentItem(1);
        assertEquals(1, markers(history).size());
        assertEquals("-6.2200,106.8200", latLng(history.gMap.getCameraPosition().target));

        // recreate destroys and rebuilds the activity, so its pages are read from the restored
        // support fragments, and one of them must show Jl. Sudirman.
        HIstory restored = controller.recreate().get();
        pages.clear();
        for (Fragment page : restored.getSupportFragmentManager().getFragments()) {
            if (page instanceof HIstory.PageFragment) pages.add(text(page.getView(), R.id.lokasi));
        }
        assertTrue(pages.toString(), pages.contains("Lokasi :Jl. Sudirman"));
        restored.findViewById(R.id.back).performClick();
        assertTrue(restored.isFinishing());
    }

    @Test
    public void historyOfVehicleWithoutTrailHasNoPages() throws Exception {
        // With this data the first marker's vehicle has no trail, so the pager has no pages and no
        // marker is drawn.
        writeData(BUDI[0], BUDI[1]);
        Main main = openMain();
        markers(main).get(0).performClick();
        main.rInfo.findViewById(R.id.btnHistory).performClick();
        HIstory history = Robolectric.buildActivity(HIstory.class, next(main)).setup().get();
        waitUntil(() -> history.vpPager != null);
        assertEquals(0, history.vpPager.getAdapter().getCount());
        assertEquals(0, markers(history).size());
    }

    @Test
    public void vehicleListShowsRowsRefreshesAndTapSetsMainCamera() throws Exception {
        Main main = openMain();
        // Main is paused while the list is open, so the camera change chosen there is only checked
        // after Main resumes.
        mainController.pause();
        DataMobil list = fromDrawer(main, 0, DataMobil.class);
        assertEquals(2, list.list.getAdapter().getCount());
        View row = list.list.getAdapter().getView(1, null, list.list);
        // Row 1 is the second vehicle; its fields are joined with "|" in the order tipe, nopol,
        // lokasi, speed, status, jam, jam_server.
        assertEquals("Truk|B 3456 GH|Lokasi Truk|0 km/h|Status :Parkir|" + shownGps(60) + "|" + time("GMT+7", 420),
                String.join("|", text(row, R.id.tipe), text(row, R.id.nopol), text(row, R.id.lokasi), text(row, R.id.speed),
                        text(row, R.id.status), text(row, R.id.jam), text(row, R.id.jam_server)));
        // The vehicle's colour is set as a ColorDrawable background, so its ARGB value can be read
        // back exactly.
        assertEquals(0xFFE53935, ((ColorDrawable) row.findViewById(R.id.igColor).getBackground()).getColor());
        assertEquals(R.drawable.ic_circle_yellow, resId(row.findViewById(R.id.tanda)));
        assertEquals(R.drawable.ic_circle_red, resId(row.findViewById(R.id.tanda_server)));

        // Only the first entry is written now, so the refresh must shrink the list from two rows
        // to one.
        writeData(BUDI[0]);
        list.findViewById(R.id.btnRefresh).performClick();
        clickRow(list.list, 1); // a tap while the refresh loads
        // The saved camera holds latitude, longitude and zoom joined by "_", and it is stored at
        // once, before the refresh has finished.
        assertEquals("-6.4_107.0_15.5", Spreferences.loadString(app, "SAVED_CAM", "CAM"));
        settle();
        // settle lets the refresh finish; listCar now holds the single vehicle left.
        assertEquals(1, list.listCar.size());

        // Tapping a row saves that vehicle as the camera target and closes the list.
        clickRow(list.list, 0);
        assertTrue(list.isFinishing());
        // Main reads the saved camera when it resumes, so it ends on -6.2, 106.8 at zoom 15.5, the
        // zoom from the saved string.
        mainController.resume();
        settle();
        assertEquals("-6.2000,106.8000", latLng(main.gMap.getCameraPosition().target));
        assertEquals(15.5f, main.gMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void vehicleListWithoutSessionShowsNoDataRow() throws Exception {
        // Built with no intent and no login, the list shows a single "No Data" row rather than an
        // empty adapter.
        DataMobil list = Robolectric.buildActivity(DataMobil.class).setup().get();
        settle();
        assertEquals(1, list.list.getAdapter().getCount());
        assertEquals("No Data", text(list.list.getAdapter().getView(0, null, list.list), R.id.tipe));
        list.findViewById(R.id.back).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void settingsSaveIntervalAndMarkerIconThatMainUses() throws Exception {
        // Drawer row 1 opens the settings; before any change they show 30s and the default
        // ic_marker icon.
        Setting_app setting = fromDrawer(openMain(), 1, Setting_app.class);
        assertEquals("30s", setting.tTime.getText().toString());
        assertEquals(R.drawable.ic_marker, resId(setting.imgIcon));

        setting.tTime.performClick();
        // Each dialog's views are found through the latest dialog that was shown.
        EditText time = ShadowDialog.getLatestDialog().findViewById(R.id.time);
        time.setText("45");
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("45s", setting.tTime.getText().toString());
        // The interval is stored as the bare number, without the "s" that the label shows.
        assertEquals("45", Spreferences.loadString(app, "TIME_INTERVAL", "TIME"));

        setting.imgIcon.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.icon_b).performClick();
        assertEquals(R.drawable.ic_map_b, resId(setting.imgIcon));
        // A Main opened after the change draws its marker with ic_map_b, so the saved icon carries
        // over into Main.
        assertEquals(R.drawable.ic_map_b, resId((ImageView) markers(openMain()).get(0)));
    }

    @Test
    public void intervalUnderTenSecondsOrNotANumberIsRefused() throws Exception {
        // 30 is stored first so the test can prove that a refused value leaves it as it was.
        Spreferences.saveString(app, "TIME_INTERVAL", "TIME", "30");
        Setting_app setting = Robolectric.buildActivity(Setting_app.class).setup().get();
        for (String refused : new String[]{"9", "abc"}) {
            // The toast is reset on each pass, so the check reads only the toast from this pass's
            // input.
            ShadowToast.reset();
            setting.tTime.performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.time)).setText(refused);
            ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
            assertEquals("Please insert > 10s", ShadowToast.getTextOfLatestToast());
            // After a refused value the dialog stays open for another try.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // Neither refused value changed the label or the stored preference.
        assertEquals("30s", setting.tTime.getText().toString());
        assertEquals("30", Spreferences.loadString(app, "TIME_INTERVAL", "TIME"));
    }
}
