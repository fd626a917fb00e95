/*
 * Shows tracked vehicles from a server as markers on a Google map, with a toolbar, navigation
 * drawer, vehicle list dialog and a sliding bottom information panel. Startup runs onCreate, then
 * a location permission check, then setUpAll, which binds views and asks for the map; onMapReady
 * then enables the location layer, fires the first getLocation fetch and applies the saved map
 * type. Both fetch methods POST with the stored cookies, rebuild the shared listCar from the JSON
 * object and redraw markers whose titles are indexes into listCar. The info window, list dialog
 * and panel read vehicles through those indexes. addMark starts a Handler loop in which
 * refreshPlace calls getLocationRefresh and reschedules itself, and an empty "{}" response sends
 * the user to login.
 */
package com.telteza.ayotrack.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telteza.ayotrack.R;
import com.telteza.ayotrack.adapter.CarAdapter;
import com.telteza.ayotrack.app.AppController;
import com.telteza.ayotrack.model.CarModel;
import com.telteza.ayotrack.utils.Spreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity implements OnMapReadyCallback,NavigationDrawerCallbacks {
    /**
     * Created once in initComponent over the same listCar instance, so each fetch only has to call
     * notifyDataSetChanged after mutating the list in place.
     */
    CarAdapter adapter;
    TextView tTitle;
    Button bOpsi,bRefresh,bHybrid, bRestart;
    ProgressBar pb;
    Toolbar mToolbar;
    GoogleMap gMap;
    RelativeLayout rlMain,rlToolbar;
    LinearLayout rInfo;
    /**
     * Shared by the adapter, the markers, the info window and the panel; marker titles and list
     * rows are positions in this list, so markers are always cleared and re-added whenever it is
     * rebuilt.
     */
    ArrayList<CarModel> listCar = new ArrayList<CarModel>();
    /**
     * iShow tells hideData whether the panel is up, iShowToolbar is flipped by each showToolbar
     * call, and hybrid mirrors the map type stored under H_MODE.
     */
    boolean iShow,iShowToolbar=true,hybrid;
    /**
     * Drawable resource id picked by cekIcon from the stored icon preference and used for every
     * marker.
     */
    int iconMap;
    /**
     * Set true only in addMark, after the first non-empty fetch; onResume relies on it so it never
     * touches the drawer fragment or the map before setUpAll and onMapReady have run.
     */
    boolean isGranted = false;
    /**
     * Created while the activity is constructed, so refreshPlace runs on that thread's looper.
     */
    Handler handler = new Handler();
    /**
     * cookies is cookie and cookie_2 joined with "; ", sent as the Cookie header of both fetch
     * requests.
     */
    String cookie,cookie_2,cookies;
    /**
     * Fallback camera target used by gotoDefault when no vehicle in the response has coordinates.
     */
    private double dLat = -6.921042;
    private double dLon = 107.606076;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Matched in onRequestPermissionsResult; any other request code is ignored there.
     */
    private static final int INITIAL_REQUEST=1337;
    private static final int STORAGE_REQUEST=1338;
    private static final String[] INITIAL_PERMS={
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] STORAGE_PERMS={
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Only the first grant result is checked, which is fine location because of the order in
     * INITIAL_PERMS. On denial a toast is shown and setUpAll never runs, so the screen keeps its
     * bare layout with no map, toolbar wiring or refresh loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,String[] perms,int[] grantResult)
    {
        switch (requestCode){
            case INITIAL_REQUEST:
                if(grantResult.length>0&&grantResult[0]==PackageManager.PERMISSION_GRANTED)
                {
                    setUpAll();
                }else{
                    Toast.makeText(getApplicationContext(),"Permission failed",Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * setUpAll runs right away only when at least one of the two location permissions is already
     * granted; otherwise both are requested and setup waits for the callback. requestPermissions
     * is an API 23 method, hence the TargetApi annotation.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);

        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(INITIAL_PERMS,INITIAL_REQUEST);
        }else{
            setUpAll();
        }
    }
    /**
     * The order matters: setTimes stores the refresh interval before any loop can read it,
     * initComponent binds the buttons that action attaches listeners to, and the drawer setup
     * needs mToolbar. getMapAsync comes last because onMapReady uses views bound here, for example
     * bHybrid in cekHybrid.
     */
    private void setUpAll(){
        setTimes();
        initComponent();
        action();
        mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_drawer);
        mNavigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), mToolbar);
        if (mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        SupportMapFragment mapFragment =
                (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
    /**
     * Binds the toolbar widgets, the panel and the toolbar container, builds the Cookie header
     * value and the list adapter, and picks the marker icon.
     */
    private void initComponent(){
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setNavigationIcon(R.drawable.ic_drawer);
        bOpsi = (Button)mToolbar.findViewById(R.id.btnList);
        bRefresh = (Button)mToolbar.findViewById(R.id.btnRefresh);
        tTitle = (TextView)mToolbar.findViewById(R.id.title);
        tTitle.setText(R.string.app_name);
        pb = (ProgressBar)mToolbar.findViewById(R.id.proses);
        bHybrid = (Button)mToolbar.findViewById(R.id.btnHybrid);
        bRestart = (Button)mToolbar.findViewById(R.id.btnRestart);
        setSupportActionBar(mToolbar);
        rInfo = (LinearLayout)findViewById(R.id.rlInformasi);
        rlMain = (RelativeLayout)findViewById(R.id.containeer);
        // The panel is hidden by alpha rather than visibility, so it keeps its place in the
        // layout; showData reveals it by setting alpha to 1.
        rInfo.setVisibility(View.VISIBLE);
        rInfo.setAlpha(0);
        rlToolbar = (RelativeLayout)findViewById(R.id.toolbar);
        rlToolbar.setVisibility(View.VISIBLE);
        cookie = Spreferences.loadString(getApplicationContext(),"COOKIES","VALUE_COOKIES");
        cookie_2 = Spreferences.loadString(getApplicationContext(),"COOKIES_2","VALUE_COOKIES_2");
        // Joins the two stored cookies so getHeaders can send them as one header value.
        cookies = cookie +"; "+cookie_2;
        mToolbar.setNavigationIcon(R.drawable.nav_button);

        adapter = new CarAdapter(Main.this,listCar,getResources());
        // Picks the marker icon before the first fetch needs it.
        cekIcon();
    }
    /**
     * Stores a default of "30" when the saved interval is empty; refreshMap reads it as seconds,
     * so 30 becomes a 30000 ms delay.
     */
    private void setTimes(){
        if(Spreferences.loadString(getApplicationContext(),"TIME_INTERVAL","TIME").equals(""))
            Spreferences.saveString(getApplicationContext(),"TIME_INTERVAL","TIME","30");
    }
    /**
     * Each button closes the info panel after its own action. Refresh goes through
     * getLocationRefresh and keeps the saved camera, while Restart goes through getLocation, which
     * refits the camera to all vehicles. The map type toggle persists its choice so cekHybrid
     * restores it the next time the map is ready.
     */
    private void action(){
        bOpsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
                hideData();
            }
        });
        bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocationRefresh();
                hideData();
            }
        });
        bHybrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hybrid) {
                    gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    bHybrid.setBackgroundResource(R.drawable.hybrid_off);
                    hybrid = false;
                    Spreferences.saveString(getApplicationContext(), "H_MODE", "HYBRID", "normal");
                } else {
                    gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    bHybrid.setBackgroundResource(R.drawable.hybrid_on);
                    hybrid = true;
                    Spreferences.saveString(getApplicationContext(), "H_MODE", "HYBRID", "hybrid");
                }
                hideData();
            }
        });
        bRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
                hideData();
            }
        });
    }
    /**
     * Stopping before starting removes any posted refreshPlace. startRepeatingTask runs it at once
     * and it posts itself again, so without the removal two refresh chains would run side by side.
     */
    @Override
    public void onResume(){
        if(isGranted) {
            if (mNavigationDrawerFragment.isDrawerOpen())
                mNavigationDrawerFragment.closeDrawer();
            setTimes();
            stopRepeatingTask();
            startRepeatingTask();
            hideData();
        }
        super.onResume();
    }
    @Override
    public void onPause(){
        // Removes only the pending post; a request already in the Volley queue still delivers its
        // response.
        stopRepeatingTask();
        super.onPause();
    }
    /**
     * "a" and any unrecognised value, including an empty string, both give ic_marker.
     */
    private void cekIcon(){
        String icon = Spreferences.loadString(getApplicationContext(), "ICONL","ICON");
        if(icon.equals("a"))
            iconMap = R.drawable.ic_marker;
        else if(icon.equals("b"))
            iconMap = R.drawable.ic_map_b;
        else if(icon.equals("c"))
            iconMap = R.drawable.ic_map_c;
        else
            iconMap = R.drawable.ic_marker;
    }
    /**
     * Any stored value other than "hybrid" gives the normal map. It needs gMap set, so it is only
     * called from configMap.
     */
    private void cekHybrid(){
        String iHybrid = Spreferences.loadString(getApplicationContext(),"H_MODE","HYBRID");
        if(iHybrid.equals("hybrid")) {
            bHybrid.setBackgroundResource(R.drawable.hybrid_on);
            gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            hybrid = true;
        }else {
            bHybrid.setBackgroundResource(R.drawable.hybrid_off);
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            hybrid = false;
        }
    }
    @Override
    public void onBackPressed() {
        // A back press first closes an open drawer and only leaves the activity when the drawer is
        // closed.
        if(mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen())
            mNavigationDrawerFragment.closeDrawer();
        else
            super.onBackPressed();
    }
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 0 opens DataMobil and position 1 opens Setting_app; other positions do nothing.
        if (position == 0)
            startActivity(new Intent(this, DataMobil.class));
        else if (position == 1)
            startActivity(new Intent(this, Setting_app.class));
    }
    /**
     * Full fetch: rebuilds listCar from the response and calls addMark, which refits the camera
     * and starts the refresh loop. A network error is only logged and leaves listCar and the
     * markers as they were.
     */
    public void getLocation(){
        cekIcon();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://203.0.113.10/index.php/tracking/getpositions", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                        // An empty JSON object is treated as a lost session: queued position
                        // requests are cancelled and the login screen opens.
                        if (!response.toString().equals("{}")) {
                            Spreferences.saveString(getApplicationContext(), "JSON_RESPONSE", "J_RESP", response.toString());
                            // Each top-level value is one vehicle object; a value that is not an
                            // object throws JSONException, and the empty catch skips it.
                            Iterator<String> iter = response.keys();
                            listCar.clear();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    JSONObject json = response.getJSONObject(key);
                                    // optDouble yields NaN for a missing or non-numeric
                                    // coordinate, so such vehicles are dropped here, and later
                                    // Double.parseDouble calls on getlt and getlo see numeric
                                    // text.
                                    if (Double.isNaN(json.optDouble("lvoperation_lat")) || Double.isNaN(json.optDouble("lvoperation_lon")))
                                        continue;
                                    CarModel cm = new CarModel();
                                    cm.setid(json.optString("rvehicle_id"));
                                    cm.setname(json.optString("rvehicle_name"));
                                    cm.setlt(json.optString("lvoperation_lat"));
                                    cm.setlo(json.optString("lvoperation_lon"));
                                    cm.setlocation(json.optString("lvoperation_location"));
                                    cm.setNopol(json.optString("rvehicle_nopol"));
                                    cm.setStatus(json.optString("lvoperation_status"));
                                    cm.setSpeed(json.optString("lvoperation_speed"));
                                    cm.setServerTime(json.optString("lvoperation_rtime"));
                                    // The "#" prefix makes the value usable by Color.parseColor in
                                    // showData; a missing color gives just "#", which fails there
                                    // and falls back to transparent.
                                    cm.setWarna("#" + json.optString("color"));
                                    cm.setRotate(json.optString("lvoperation_dir"));
                                    try {
                                        String jam = json.optString("lvoperation_time");
                                        // The device time is read as GMT+0 and rewritten in GMT+7,
                                        // so a time of 10:00:00 is stored as 17:00:00; timeSpace
                                        // later reads this string back as GMT+7.
                                        SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                        dateForm.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                        Date cal = dateForm.parse(jam);

                                        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT+7"));
                                        cm.setJam(dateFormatGmt.format(cal));

                                        Log.d("datevehicle", jam);
                                        Log.d("datevehicle", json.optString("lvoperation_rtime"));
                                        Log.d("datevehicle", "" + dateFormatGmt.format(cal));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    listCar.add(cm);
                                } catch (JSONException e) {
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // addMark reads listCar.get(0), so it is only called with at least one
                            // vehicle; an empty list moves the camera to the default point
                            // instead.
                            if (listCar.size() > 0)
                                addMark(gMap);
                            else
                                gotoDefault();
                        } else {
                            AppController.getInstance().cancelPendingRequests("get_position");
                            openLogin();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GET_LOCATION", "Error: " + error.getMessage());
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends the joined session cookies built in initComponent.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", cookies);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Returns no form parameters; the JSON body given to the constructor is null.
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }

        };
        Log.i("URL","https://203.0.113.10/index.php/tracking/getpositions");
        // The "get_position" tag is what cancelPendingRequests uses to drop queued fetches when
        // the session is gone.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "get_position");
    }
    /**
     * Same request and parsing as getLocation, without logging the response. It ends in
     * addMarkRefresh, which keeps the user's last camera instead of refitting. The periodic
     * refreshPlace and the Refresh button use it.
     */
    public void getLocationRefresh(){
        cekIcon();
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                "https://203.0.113.10/index.php/tracking/getpositions", null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (!response.toString().equals("{}")) {
                            Spreferences.saveString(getApplicationContext(), "JSON_RESPONSE", "J_RESP", response.toString());
                            Iterator<String> iter = response.keys();
                            listCar.clear();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    JSONObject json = response.getJSONObject(key);
                                    if (Double.isNaN(json.optDouble("lvoperation_lat")) || Double.isNaN(json.optDouble("lvoperation_lon")))
                                        continue;
                                    CarModel cm = new CarModel();
                                    cm.setid(json.optString("rvehicle_id"));
                                    cm.setname(json.optString("rvehicle_name"));
                                    cm.setlt(json.optString("lvoperation_lat"));
                                    cm.setlo(json.optString("lvoperation_lon"));
                                    cm.setlocation(json.optString("lvoperation_location"));
                                    cm.setNopol(json.optString("rvehicle_nopol"));
                                    cm.setStatus(json.optString("lvoperation_status"));
                                    cm.setSpeed(json.optString("lvoperation_speed"));
                                    cm.setServerTime(json.optString("lvoperation_rtime"));
                                    cm.setWarna("#" + json.optString("color"));
                                    cm.setRotate(json.optString("lvoperation_dir"));
                                    try {
                                        String jam = json.optString("lvoperation_time");
                                        SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                        dateForm.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                        Date cal = dateForm.parse(jam);

                                        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT+7"));
                                        cm.setJam(dateFormatGmt.format(cal));

                                        Log.d("datevehicle", jam);
                                        Log.d("datevehicle", json.optString("lvoperation_rtime"));
                                        Log.d("datevehicle", "" + dateFormatGmt.format(cal));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    listCar.add(cm);
                                } catch (JSONException e) {
                                }
                            }
                            adapter.notifyDataSetChanged();
                            if (listCar.size() > 0)
                                addMarkRefresh(gMap);
                            else
                                gotoDefault();
                        } else {
                            AppController.getInstance().cancelPendingRequests("get_position");
                            openLogin();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GET_LOCATION", "Error: " + error.getMessage());
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie", cookies);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }

        };
        AppController.getInstance().addToRequestQueue(jsonObjReq, "get_position");
    }
    @Override
    public void onMapReady(GoogleMap map) {
        // The map only becomes available here, so all map setup and the first fetch wait for this
        // callback.
        gMap=map;
        configMap();
    }
    private void configMap(){
        // Without either location permission none of the listeners, the first fetch or the saved
        // map type are applied.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)
        {
            gMap.setMyLocationEnabled(true);
            gMap.getUiSettings().setMyLocationButtonEnabled(true);
            // The 150 px top padding keeps map controls below the toolbar; showToolbar and
            // hideData change it later.
            gMap.setPadding(0, 150, 0, 0);
            // A tap on empty map closes the panel and toggles the toolbar between shown and
            // hidden.
            gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    hideData();
                    showToolbar();
                }
            });
            // Each camera move stores "lat_lon_zoom", for example "-6.92_107.6_12.0", which
            // addMarkRefresh splits on "_"; a minus sign does not break the split.
            gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    CameraPosition myCam = gMap.getCameraPosition();
                    Double lat = myCam.target.latitude;
                    Double lon = myCam.target.longitude;
                    float zoom = myCam.zoom;
                    String saveCam = lat + "_" + lon + "_" + String.valueOf(zoom);
                    Spreferences.saveString(getApplicationContext(), "SAVED_CAM", "CAM", saveCam);
                }
            });
            // Fetching only after gMap is set means addMark can draw on a live map.
            getLocation();
            cekHybrid();
        }
    }
    /**
     * Used when a fetch returns no usable vehicle: zoom 12, tilt 25, no rotation.
     */
    private void gotoDefault(){
        gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(dLat, dLon))
                .zoom(12)
                .bearing(0)
                .tilt(25)
                .build()));
    }
    /**
     * Clears the map and adds one marker per vehicle, titled with its index, e.g. "0", "1", for
     * the info window lookup. With two or more vehicles the camera fits a bounds box with 50 px
     * padding; with exactly one it centres at zoom 15.
     */
    private void addMark(GoogleMap map){
        if(map!=null)
            map.clear();
        // The icon is decoded once and reused for every marker; the cast requires the drawable to
        // be a bitmap drawable.
        Drawable myIcon = getResources().getDrawable( iconMap );
        assert myIcon != null;
        Bitmap icon  = ((BitmapDrawable)myIcon).getBitmap();
        for(int i = 0 ; i < listCar.size(); i++)
        {
            String Lat = listCar.get(i).getlt();
            String Lng = listCar.get(i).getlo();

            assert map != null;
            map.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lng)))
                            .title(String.valueOf(i))
                            .icon(BitmapDescriptorFactory.fromBitmap(icon))
            );
        }
        if(listCar.size()>1){
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for(int i = 0 ; i < listCar.size(); i++)
            {
                Double Lat = Double.parseDouble(listCar.get(i).getlt());
                Double Lng = Double.parseDouble(listCar.get(i).getlo());
                builder.include(new LatLng(Lat, Lng));
            }
            LatLngBounds bounds = builder.build();
            gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
        }else {
            double Lat = Double.parseDouble(listCar.get(0).getlt());
            double Lng = Double.parseDouble(listCar.get(0).getlo());
            gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(Lat, Lng))
                    .zoom(15)
                    .bearing(0)
                    .tilt(25)
                    .build()));
        }
        gMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        // The first successful full fetch is what enables onResume's refresh restart. If the
        // activity is already resumed, the loop is reset here, so Restart also restarts the
        // interval timer.
        isGranted=true;
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            stopRepeatingTask();
            startRepeatingTask();
        }
    }
    /**
     * Redraws markers the same way as addMark but loads the icon by resource id and leaves
     * isGranted and the refresh loop alone.
     */
    private void addMarkRefresh(GoogleMap map){
        if (map != null) {
            map.clear();
        }
        for (int i = 0; i < listCar.size(); i++) {
            String Lat = listCar.get(i).getlt();
            String Lng = listCar.get(i).getlo();

            assert map != null;
            map.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lng)))
                            .title(String.valueOf(i))
                            .icon(BitmapDescriptorFactory.fromResource(iconMap))
            );
        }
            String savedCam = Spreferences.loadString(getApplicationContext(), "SAVED_CAM","CAM");
        // With no saved camera the view stays where it is; otherwise the three "_"-separated parts
        // become latitude, longitude and zoom.
        if(!savedCam.equals("")) {
            String[] splitS = savedCam.split("_");
            Double Lat = Double.parseDouble(splitS[0]);
            Double Lng = Double.parseDouble(splitS[1]);
            float zoom = Float.parseFloat(splitS[2]);
            gMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(Lat, Lng))
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(25)
                    .build()));
            gMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        }
    }
    /**
     * Turns a tapped marker back into its vehicle through the index stored in its title. Both
     * views are inflated once and reused for every marker. Because getInfoWindow returns a view,
     * the map uses it as the whole window.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getLayoutInflater().inflate(R.layout.custom_windows, null);
        private final View mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, mWindow);
            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            render(marker, mContents);
            return mContents;
        }

        /**
         * Fills the window for listCar at the marker's index and also drives the screen. It forces
         * the toolbar back in by setting iShowToolbar to false before showToolbar, and it opens
         * the bottom panel for the same vehicle.
         */
        private void render(Marker marker, View view) {
            ((ImageView) view.findViewById(R.id.badge)).setVisibility(View.GONE);

            String title = marker.getTitle();
            int value = Integer.parseInt(title);
            TextView titleUi = ((TextView) view.findViewById(R.id.tipe));
            TextView nopol = ((TextView) view.findViewById(R.id.nopol));
            TextView lokasi = ((TextView) view.findViewById(R.id.lokasi));
            TextView status = ((TextView) view.findViewById(R.id.status));
            TextView speed = ((TextView) view.findViewById(R.id.speed));
            TextView jam = ((TextView) view.findViewById(R.id.jam));
            ImageView tanda = ((ImageView) view.findViewById(R.id.tanda));

            titleUi.setText(listCar.get(value).getname());
            nopol.setText(listCar.get(value).getNopol());
            lokasi.setText(listCar.get(value).getlocation());
            // Apart from the name and the freshness dot, every field is hidden in the info window;
            // the full details go to the panel.
            status.setText("");
            speed.setText(listCar.get(value).getSpeed() + " km/h");
            jam.setText(listCar.get(value).getJam());
            nopol.setVisibility(View.GONE);
            lokasi.setVisibility(View.GONE);
            status.setVisibility(View.GONE);
            speed.setVisibility(View.GONE);
            jam.setVisibility(View.GONE);

            // Colours the dot by the age of the vehicle's time in seconds: six hours or more is
            // red, 15 minutes or more is yellow, and less is green. For example, 1200 s (20
            // minutes) gives yellow.
            long time = (timeSpace(listCar.get(value).getJam()));
            if (time >= 12*3600) {
                tanda.setImageResource(R.drawable.ic_circle_red);
            } else if (time >= 6*3600) {
                tanda.setImageResource(R.drawable.ic_circle_red);
            } else if (time >= 15 * 60) {
                tanda.setImageResource(R.drawable.ic_circle_yellow);
            } else {
                tanda.setImageResource(R.drawable.ic_circle_green);
            }
            iShowToolbar = false;
            showToolbar();
            showData(value);
        }
    }
    /**
     * The dialog rows come from the same adapter over listCar, so a row position is also a listCar
     * index. Tapping a row animates the camera to that vehicle, opens its panel and closes the
     * dialog.
     */
    private void showList(){
        final Dialog dialog = new Dialog(Main.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_window);
        dialog.setCancelable(true);

        ListView list = (ListView)dialog.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoPosition(position);
                showData(position);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Animates to the vehicle at zoom 15.5, slightly closer than addMark's single-vehicle zoom.
     */
    private void gotoPosition(int pos){
        Double Lat = Double.parseDouble(listCar.get(pos).getlt());
        Double Lng = Double.parseDouble(listCar.get(pos).getlo());
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(Lat, Lng))
                .zoom(15.5f)
                .bearing(0)
                .tilt(25)
                .build()));
    }
    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    /**
     * Every animated camera move takes 1000 ms; the one-argument overload passes no callback.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        gMap.animateCamera(update, 1000, callback);
    }
    /**
     * The stored interval is in seconds, so "30" posts the next run after 30000 ms. A non-numeric
     * stored value makes Integer.parseInt throw, since setTimes only replaces an empty value.
     */
    private void refreshMap(){
        String waktu = Spreferences.loadString(getApplicationContext(),"TIME_INTERVAL","TIME");
        long times = Integer.parseInt(waktu)*1000;
        handler.postDelayed(refreshPlace, times);
    }
    /**
     * Formats the current time in GMT+7 with the same pattern and parses both strings with the
     * same formatter, so both are read in one zone. It returns the whole seconds between them; now
     * at 17:20:00 against "17:00:00" on the same day gives 1200. Any parse failure, including a
     * null argument, is caught and returns 0.
     */
    public long timeSpace(String tanggal){
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+7"));
        String date1 = format.format(System.currentTimeMillis());
        long diffSeconds=0;
        try {
            Date d1 = format.parse(date1);
            Date d2 = format.parse(tanggal);

            // in milliseconds
            long diff = d1.getTime() - d2.getTime();

            diffSeconds = diff / 1000;
            // The minute, hour and day parts are only printed; the caller gets diffSeconds alone.
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);

            System.out.print(diffDays + " days, ");
            System.out.print(diffHours + " hours, ");
            System.out.print(diffMinutes + " minutes, ");
            System.out.print(diffSeconds + " seconds.");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return diffSeconds;
    }
    /**
     * Slides the panel up from 300 px below over 500 ms and fills it for listCar at index value.
     * It then adds bottom map padding equal to the panel height and sets iShow so hideData will
     * slide it away.
     */
    private void showData(final int value){
        TranslateAnimation anim = new TranslateAnimation(
                0f,      //fromXDelta
                0f,                //toXDelta
                300f,             //fromYDelta
                0f               //toYDelta
        );
        anim.setFillAfter(true);
        anim.setDuration(500);

        rInfo.setAlpha(1);
        rInfo.startAnimation(anim);
        TextView rTipe = (TextView)rInfo.findViewById(R.id.tipe);
        TextView rNopol = (TextView)rInfo.findViewById(R.id.nopol);
        TextView rLokasi = (TextView)rInfo.findViewById(R.id.lokasi);
        TextView rStatus = (TextView)rInfo.findViewById(R.id.status);
        TextView rSpeed = (TextView)rInfo.findViewById(R.id.speed);
        TextView rJam = (TextView)rInfo.findViewById(R.id.jam);
        TextView rJamServer = (TextView)rInfo.findViewById(R.id.jam_server);
        ImageView rTanda = (ImageView) rInfo.findViewById(R.id.tanda);
        ImageView rTandaServer = (ImageView) rInfo.findViewById(R.id.tanda_server);
        ImageView rColor = (ImageView)rInfo.findViewById(R.id.igColor);

        Button bHist = (Button)rInfo.findViewById(R.id.btnHistory);
        // The listener captures only the index, so the vehicle is looked up in listCar when the
        // button is tapped and matches whatever sits at that position after the latest refresh.
        bHist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Intent i = new Intent(Main.this,HIstory.class);
                i.putExtra("id_vh",listCar.get(value).getid());
                i.putExtra("no_pol",listCar.get(value).getNopol());
                i.putExtra("name_vh",listCar.get(value).getname());
                startActivity(i);
            }
        });
        rTipe.setText(listCar.get(value).getname());
        rNopol.setText(listCar.get(value).getNopol());
        rLokasi.setText(listCar.get(value).getlocation());
        rStatus.setText("Status : "+listCar.get(value).getStatus());
        rSpeed.setText(listCar.get(value).getSpeed() + " km/h");
        rJam.setText(listCar.get(value).getJam());
        rJamServer.setText(listCar.get(value).getServerTime());
        gMap.setPadding(0, 150, 0, rInfo.getHeight());
        // Stays transparent when the stored color text cannot be parsed, as with "#" alone.
        int clr = Color.TRANSPARENT;
        try {
            clr = Color.parseColor(listCar.get(value).getWarna());
        } catch (IllegalArgumentException e) {
            // the vehicle has no colour
        }
        rColor.setBackgroundColor(clr);
        long time = (timeSpace(listCar.get(value).getJam()));
        // The second dot uses the server receive time, which is not rewritten on fetch, so
        // timeSpace reads it as GMT+7 as received.
        long server_time = (timeSpace(listCar.get(value).getServerTime()));
        if (time >= 12*3600) {
            rTanda.setImageResource(R.drawable.ic_circle_red);
        } else if (time >= 6*3600) {
            rTanda.setImageResource(R.drawable.ic_circle_red);
        } else if (time >= 15 * 60) {
            rTanda.setImageResource(R.drawable.ic_circle_yellow);
        } else {
            rTanda.setImageResource(R.drawable.ic_circle_green);
        }
        if (server_time >= 12*3600) {
            rTandaServer.setImageResource(R.drawable.ic_circle_red);
        } else if (server_time >= 6*3600) {
            rTandaServer.setImageResource(R.drawable.ic_circle_red);
        } else if (server_time >= 15 * 60) {
            rTandaServer.setImageResource(R.drawable.ic_circle_yellow);
        } else {
            rTandaServer.setImageResource(R.drawable.ic_circle_green);
        }
        iShow=true;
    }
    /**
     * Each call flips the toolbar. It either slides it up 200 px and removes the map padding, or
     * slides it back with 150 px top padding; fillAfter keeps the end position after the
     * animation.
     */
    private void showToolbar(){

        if(iShowToolbar) {
            rlToolbar.clearAnimation();
            TranslateAnimation anim = new TranslateAnimation(
                    0f,      //fromXDelta
                    0f,                //toXDelta
                    0f,             //fromYDelta
                    -200f               //toYDelta
            );
            anim.setFillAfter(true);
            anim.setDuration(500);
            rlToolbar.startAnimation(anim);
            gMap.setPadding(0,0,0,0);
            iShowToolbar=false;
        }else {
            TranslateAnimation anim = new TranslateAnimation(
                    0f,      //fromXDelta
                    0f,                //toXDelta
                    -200f,             //fromYDelta
                    0f               //toYDelta
            );
            anim.setFillAfter(true);
            anim.setDuration(500);
            gMap.setPadding(0, 150, 0, 0);
            rlToolbar.setAlpha(1);
            rlToolbar.startAnimation(anim);
            iShowToolbar=true;
        }
    }
    private void hideData(){
        // Does nothing unless the panel is up. Otherwise it slides the panel 420 px down and
        // zeroes all map padding, including the top padding kept for the toolbar.
        if(iShow) {
            rInfo.clearAnimation();
            TranslateAnimation anim = new TranslateAnimation(
                    0f,      //fromXDelta
                    0f,                //toXDelta
                    0f,             //fromYDelta
                    420f               //toYDelta
            );
            anim.setFillAfter(true);
            anim.setDuration(500);
            rInfo.startAnimation(anim);
            gMap.setPadding(0,0,0,0);
            iShow=false;
        }
    }
    private void openLogin(){
          Intent i = new Intent(Main.this,LoginActivity.class);
          startActivity(i);
          // finish removes this screen, so pressing back on the login screen does not return to
          // the map.
          finish();
    }
    /**
     * Each run fetches once and then posts itself again through refreshMap, so the chain continues
     * until stopRepeatingTask removes it. The interval is re-read every cycle, so a changed
     * setting applies on the next post.
     */
    public Runnable refreshPlace =  new Runnable() {
        public void run() {
            getLocationRefresh();
            Log.d("refreshLoc", "run");
            refreshMap();
        }
    };
    void startRepeatingTask() {
        Log.d("START", "repeating");
        // Runs the first refresh immediately on the calling thread instead of posting it, so a
        // fetch starts at once.
        refreshPlace.run();
    }

    void stopRepeatingTask() {
        Log.d("STOP", "repeating");
        // Removes only the pending post of refreshPlace; it does not cancel requests already sent.
        handler.removeCallbacks(refreshPlace);
    }
}
