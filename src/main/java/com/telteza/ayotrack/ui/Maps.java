/*
 * Shows tracked vehicles as markers on a Google Map. The positions come from a
 * cookie-authenticated POST, and the same cars appear in a picker dialog. onCreateView wires the
 * two buttons and requests the map asynchronously; onMapReady either draws cars already parsed or
 * calls getLocation, whose success listener refills listCar, clears the map and calls addMark.
 * listCar is the shared state: addMark stores each car's list index as its marker title, and the
 * info window adapter, the picker dialog and gotoPosition all read the same list by index, so
 * markers and list must be rebuilt together.
 */
package com.telteza.ayotrack.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Maps extends Fragment implements OnMapReadyCallback {

    /**
     * Adapter for the picker dialog opened by showList, built over listCar.
     */
    CarAdapter adapter;
    /**
     * Cars with usable coordinates from the latest successful response; marker titles and dialog
     * positions are indexes into this list.
     */
    ArrayList<CarModel> listCar= new ArrayList<CarModel>();
    Context context;
    /**
     * Null until onMapReady runs; the response listener in getLocation checks it because a
     * response can arrive before the map is ready.
     */
    GoogleMap gMap;
    ProgressBar proses;
    /**
     * cookies is the two stored cookie values joined into a single Cookie header value.
     */
    String cookie,cookie_2,cookies;
    Button bRefresh;
    Button bOpsi;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_maps, container, false);
        // The application context is kept for the preference reads below and for the error Toast
        // in getLocation.
        context=getActivity().getApplicationContext();
        proses=(ProgressBar)view.findViewById(R.id.proses);
        cookie= Spreferences.loadString(context,"COOKIES","VALUE_COOKIES");
        cookie_2=Spreferences.loadString(context,"COOKIES_2","VALUE_COOKIES_2");
        // Joining with "; " gives the usual Cookie header form: stored values "A=1" and "B=2"
        // become "A=1; B=2".
        cookies=cookie + "; " + cookie_2;
        adapter=new CarAdapter(getActivity(),listCar,getResources());
        bOpsi=(Button)view.findViewById(R.id.opsi);
        bRefresh=(Button)view.findViewById(R.id.refresh);

        bOpsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList();
            }
        });

        bRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLocation();
            }
        });


        // The map is the child fragment declared in fragment_maps; getMapAsync calls onMapReady on
        // this fragment once the map exists.
        SupportMapFragment mapFragment=(SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        return view;
    }

    private void showProses(){
        proses.setVisibility(View.VISIBLE);
    }

    private void hideProses(){
        proses.setVisibility(View.GONE);
    }


    /**
     * Fetches every vehicle position and rebuilds listCar and the markers; it runs from onMapReady
     * when no cars are cached and from the refresh button, and the spinner stays visible until one
     * of the two listeners runs.
     */
    private void getLocation(){
        showProses();

        String u ="https://203.0.113.10/index.php/tracking/getpositions";
        // POST with a null JSON body; the response is one object whose values are per-vehicle
        // objects, keyed by names that are only logged.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                u, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                        // Clearing first makes listCar hold only this response's vehicles, so the
                        // indexes in the old marker titles no longer match; gMap.clear() below
                        // removes those markers.
                        listCar.clear();
                        Iterator<String> iter = response.keys();
                        while (iter.hasNext()) {
                            String key=iter.next();
                            Log.i("key iter", key);
                            try {
                                // getJSONObject throws JSONException when a value is not an
                                // object, and that key is then skipped with nothing added.
                                JSONObject json= response.getJSONObject(key);
                                // optDouble gives NaN when a field is missing or not numeric, so
                                // vehicles without a usable position are skipped and the later
                                // Double.parseDouble calls receive numeric text.
                                if (Double.isNaN(json.optDouble("lvoperation_lat")) || Double.isNaN(json.optDouble("lvoperation_lon")))
                                    continue;
                                CarModel cm=new CarModel();
                                cm.setid(json.optString("rvehicle_id"));
                                cm.setname(json.optString("rvehicle_name"));
                                cm.setlt(json.optString("lvoperation_lat"));
                                cm.setlo(json.optString("lvoperation_lon"));
                                cm.setlocation(json.optString("lvoperation_location"));
                                cm.setNopol(json.optString("rvehicle_nopol"));
                                cm.setStatus(json.optString("lvoperation_status"));
                                cm.setSpeed(json.optString("lvoperation_speed"));
                                listCar.add(cm);
                            } catch (JSONException e) {

                            }
                        }
                        hideProses();
                        // Without a map yet, the parsed list waits for onMapReady, which then
                        // draws it because listCar is non-empty.
                        if (gMap != null) {
                            gMap.clear();
                            // The size check matters because LatLngBounds.Builder.build() in
                            // addMark throws when no point was included.
                            if (listCar.size() > 0)
                                addMark(gMap);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GET_LOCATION", "Error: " + error.getMessage());
                // On failure listCar and the markers stay as they were; only the spinner is
                // hidden.
                Toast.makeText(context,"Error Get Location",Toast.LENGTH_SHORT).show();
                hideProses();
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Cookie",cookies);
                return headers;
            }

            @Override

            protected Map<String, String> getParams() {

                // The map is returned empty, so no form fields are supplied.
                Map<String, String> params = new HashMap<String, String>();



                return params;

            }

        };
        Log.i("URL",u);

        // The request goes through AppController's shared queue under the tag get_position; Volley
        // delivers the listener callbacks on the main thread.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "get_position");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        gMap=map;
        // Cars parsed before the map was ready are drawn directly; otherwise a fetch is started.
        if(listCar.size()>0){
            addMark(gMap);
        }else {
            getLocation();
        }

    }

    /**
     * Draws one marker per car and fits the camera around all of them; both callers make sure
     * listCar is non-empty first.
     */
    private void addMark(GoogleMap map){
        for(int i=0;i<listCar.size();i++){
            String Lat=listCar.get(i).getlt();
            String Lng=listCar.get(i).getlo();
            // The title is the car's index as text, so the third car gets "2", which render parses
            // back to find the car.
            map.addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(Lat),Double.parseDouble(Lng))).title(String.valueOf(i)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
        }
        // The bounds grow to cover every car position, and newLatLngBounds then frames them with
        // 50 pixels of padding.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for(int i=0;i<listCar.size();i++){
            Double Lat=Double.parseDouble(listCar.get(i).getlt());
            Double Lng=Double.parseDouble(listCar.get(i).getlo());
            builder.include(new LatLng(Lat,Lng));
        }
        LatLngBounds bounds =builder.build();
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));

        // Info windows are drawn from listCar by CustomInfoWindowAdapter once the markers are in
        // place.
        gMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
    }

    /**
     * Opens a cancelable dialog that lists the cars through adapter; the tapped row's position is
     * used as an index into listCar to move the camera, and then the dialog closes.
     */
    private void showList() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.list_window);
        dialog.setCancelable(true);
        final ListView list = (ListView) dialog.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                gotoPosition(position);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills an info window from listCar, using the index stored in the marker title; both views
     * are inflated once and reused for every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View mWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_windows, null);
        private final View mContents = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents, null);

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

        private void render(Marker marker, View view) {
            int badge = R.drawable.car_pic;
            ((ImageView) view.findViewById(R.id.badge)).setImageResource(badge);

            // the marker title holds the car's index in listCar
            String title=marker.getTitle();
            // The parsed index stays valid only while listCar matches the markers, which holds
            // because the response listener clears the map whenever it refills the list.
            int value=Integer.parseInt(title);

            TextView tipe=((TextView) view.findViewById(R.id.tipe));
            TextView nopol=((TextView) view.findViewById(R.id.nopol));
            TextView lokasi=((TextView) view.findViewById(R.id.lokasi));
            TextView status=((TextView) view.findViewById(R.id.status));
            TextView speed=((TextView) view.findViewById(R.id.speed));
            tipe.setText(listCar.get(value).getname());
            nopol.setText(listCar.get(value).getNopol());
            lokasi.setText(listCar.get(value).getlocation());
            // Status and speed get their label and unit here; for example, speed "40" shows as "40
            // km/h".
            status.setText("Status : "+listCar.get(value).getStatus());
            speed.setText(listCar.get(value).getSpeed()+" km/h");


        }
    }

    /**
     * Animates to one car with a close view: zoom 15.5, tilt of 25 degrees and a north-up bearing
     * of 0.
     */
    private void gotoPosition(int pos){
        Double Lat=Double.parseDouble(listCar.get(pos).getlt());
        Double Lng=Double.parseDouble(listCar.get(pos).getlo());
        changeCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(Lat, Lng)).zoom(15.5f).bearing(0).tilt(25).build()));
    }

    private void changeCamera(CameraUpdate update) {
        changeCamera(update, null);
    }
    /**
     * The animation lasts 1000 ms; callback may be null, as the one-argument overload passes.
     */
    private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        gMap.animateCamera(update, 1000, callback);
    }

}
