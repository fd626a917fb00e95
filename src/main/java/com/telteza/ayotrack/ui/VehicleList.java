/*
 * Lists every tracked vehicle with its details in a ListView, using the same cookie-authenticated
 * POST as the map screen. onCreateView builds the cookie header, binds ListCarAdapter to listCar
 * and calls getData, which empties the list and queues the request. The response listener appends
 * one CarModel per vehicle object and then notifies the adapter. Entries are kept even without
 * coordinates, and the vehicle's own timestamp is converted from UTC to GMT+7 for display.
 */
package com.telteza.ayotrack.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.telteza.ayotrack.R;
import com.telteza.ayotrack.adapter.ListCarAdapter;
import com.telteza.ayotrack.app.AppController;
import com.telteza.ayotrack.model.CarModel;
import com.telteza.ayotrack.utils.Spreferences;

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

public class VehicleList extends Fragment {
    Context context;
    ListCarAdapter adapter;
    ListView list;
    String cookie,cookie_2,cookies;
    /**
     * Rows for the adapter; filled only by getData's response listener.
     */
    ArrayList<CarModel> listCar= new ArrayList<CarModel>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_vehicle_list, container, false);
        context=getActivity().getApplicationContext();
        cookie= Spreferences.loadString(context,"COOKIES","VALUE_COOKIES");
        cookie_2=Spreferences.loadString(context,"COOKIES_2","VALUE_COOKIES_2");
        // The same joined form as the map screen, so "A=1" and "B=2" become "A=1; B=2".
        cookies=cookie + "; " + cookie_2;
        adapter=new ListCarAdapter(getActivity(),listCar,getResources());
        list=(ListView)view.findViewById(R.id.list);
        list.setAdapter(adapter);
        // Each new view starts a fresh fetch.
        getData();
        return view;
    }

    private void getData(){
        // Cleared before the request is queued, so the response appends to an empty list; if the
        // request fails, listCar stays empty.
        listCar.clear();
        String u ="https://203.0.113.10/index.php/tracking/getpositions";
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                u, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("Response", response.toString());
                        Iterator<String> iter = response.keys();
                        while (iter.hasNext()) {
                            String key=iter.next();
                            Log.i("key iter", key);
                            try {
                                // A value that is not a JSON object throws JSONException and that
                                // vehicle is dropped; missing fields on an object just get
                                // optString's default.
                                JSONObject json= response.getJSONObject(key);
                                CarModel cm=new CarModel();
                                cm.setid(json.optString("rvehicle_id"));
                                cm.setname(json.optString("rvehicle_name"));
                                cm.setlt(json.optString("lvoperation_lat"));
                                cm.setlo(json.optString("lvoperation_lon"));
                                cm.setlocation(json.optString("lvoperation_location"));
                                cm.setNopol(json.optString("rvehicle_nopol"));
                                cm.setStatus(json.optString("lvoperation_status"));
                                cm.setSpeed(json.optString("lvoperation_speed"));
                                // lvoperation_rtime is stored as received, with no time-zone
                                // conversion, unlike lvoperation_time below.
                                cm.setServerTime(json.optString("lvoperation_rtime"));
                                // The color value gets a leading "#", so "FF8800" becomes
                                // "#FF8800".
                                cm.setWarna("#" + json.optString("color"));

                                try {
                                    String jam=json.optString("lvoperation_time");
                                    Date cal;
                                    // kk reads hours in the 1 to 24 range, while the output
                                    // pattern below uses HH, from 0 to 23.
                                    SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");

                                    // server time is UTC, shown in GMT+7
                                    dateForm.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                                    // Parsing in GMT+0 fixes the instant, and formatting in GMT+7
                                    // moves the clock seven hours ahead: 10:30:00 becomes
                                    // 17:30:00, and 20:00:00 rolls to 03:00:00 on the next day.
                                    cal=dateForm.parse(jam);

                                    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT+7"));

                                    cm.setJam(dateFormatGmt.format(cal));

                                    Log.d("datevehicle",jam);
                                    Log.d("datevehicle",json.optString("lvoperation_rtime"));
                                    Log.d("datevehicle",dateFormatGmt.format(cal));
                                } catch (ParseException e) {
                                    // When the time cannot be parsed the car is still added below,
                                    // only without a converted time.
                                    e.printStackTrace();
                                }
                                listCar.add(cm);
                            } catch (JSONException e) {

                            }
                        }
                        // The adapter is notified once, after every key has been processed.
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("GET_DATA", "Error: " + error.getMessage());
                // On failure only a Toast appears; listCar stays empty from the clear in getData.
                Toast.makeText(context,"Erro Get Data",Toast.LENGTH_SHORT).show();
            }

        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Attaches the joined cookie string to the request.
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

        // Queued on AppController's shared queue under the tag get_position, the same tag the map
        // screen uses.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "get_position");
    }
}
