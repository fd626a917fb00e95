/*
 * Shows a list of vehicle positions fetched from the server and lets the user pick one to centre
 * the map on. onCreate wires the toolbar and joins two stored cookies into one header value. It
 * also binds the adapter to listCar, then calls getData. getData posts a Volley request whose
 * response refills listCar in place and notifies the adapter. Tapping a row saves that vehicle's
 * latitude, longitude and a fixed zoom under SAVED_CAM and closes the activity.
 */
package com.telteza.ayotrack.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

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

public class DataMobil extends AppCompatActivity {

	Toolbar mToolbar;
	TextView tTitle;
	Button bBack, bRefresh;
	ListCarAdapter adapter;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled in place; assigning a
	 * new list would leave the adapter showing stale rows.
	 */
	ArrayList<CarModel> listCar = new ArrayList<>();
	Context context;
	ListView list;
	String cookie,cookie_2,cookies;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_mobil);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		tTitle = (TextView) mToolbar.findViewById(R.id.title);
		tTitle.setText(R.string.vehicle_list);
		bBack = (Button) mToolbar.findViewById(R.id.back);
		bRefresh = (Button) mToolbar.findViewById(R.id.btnRefresh);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		bRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getData();
			}
		});
		setSupportActionBar(mToolbar);
		context = getApplicationContext();
		cookie = Spreferences.loadString(context,"COOKIES","VALUE_COOKIES");
		cookie_2 = Spreferences.loadString(context,"COOKIES_2","VALUE_COOKIES_2");
		// Joined in Cookie header form: stored values "a=1" and "b=2" give "a=1; b=2", which
		// getHeaders sends with every request.
		cookies = cookie + "; " + cookie_2;
		adapter = new ListCarAdapter(this, listCar, getResources());

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come only from getData, which skips vehicles whose lat or lon are not
				// numeric, so these parses operate on values that passed that check.
				Double lat = Double.parseDouble(listCar.get(position).getlt());
				Double lon = Double.parseDouble(listCar.get(position).getlo());
				float zoom = 15.5f;
				// Encoded as lat_lon_zoom, e.g. 1.5 and 2.25 give "1.5_2.25_15.5".
				String saveCam = lat + "_" + lon + "_" + String.valueOf(zoom) ;
				Spreferences.saveString(getApplicationContext(), "SAVED_CAM","CAM", saveCam);
				finish();
			}
		});
		list.setAdapter(adapter);
		// Initial load; the refresh button calls the same method to reload.
		getData();

	}


	private void getData() {

		// POST with a null body, and getParams returns an empty map.
		JsonObjectRequest JORequest = new JsonObjectRequest(Request.Method.POST,
				"https://203.0.113.10/index.php/tracking/getpositions",
				null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Cleared first so a refresh replaces the rows instead of appending
						// duplicates.
						listCar.clear();
						Iterator<String> iter = response.keys();
						while (iter.hasNext()) {
							String key = iter.next();
							try {
								// Each top-level value is one vehicle object; a value that is not
								// an object throws and is skipped by the empty catch below.
								JSONObject json = response.getJSONObject(key);
								// optDouble yields NaN when the field is missing or not numeric,
								// so such vehicles are left out of the list.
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
								// Colour gets a leading '#', e.g. "ff0000" becomes "#ff0000".
								cm.setWarna("#" + json.optString("color"));

								try {
									String jam = json.optString("lvoperation_time");//gmt+0
									// Parsed as GMT+0 and reformatted in GMT+7, so 10:30:00
									// becomes 17:30:00, and times from 17:00 on roll to the next
									// day; on a parse failure jam stays unset but the vehicle is
									// still added.
									SimpleDateFormat dateForm  = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
									dateForm.setTimeZone(TimeZone.getTimeZone("GMT+0"));
									Date cal = dateForm.parse(jam);

									SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT+7"));

									cm.setJam(dateFormatGmt.format(cal));
									Log.d("datevehicle",jam);
									Log.d("datevehicle",json.optString("lvoperation_rtime"));
									Log.d("datevehicle",dateFormatGmt.format(cal));
								} catch (ParseException e) {
									e.printStackTrace();
								}

								listCar.add(cm);

							} catch (JSONException e) {
							}
						}
						// Called once after the whole loop so the ListView redraws with the full
						// refilled list.
						adapter.notifyDataSetChanged();
				}},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Failures are only logged; the list keeps whatever it showed before.
						VolleyLog.d("GET_DATA", "Error: " + error.getMessage());
				}}
		){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				headers.put("Cookie", cookies);
				return headers;
			}

			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<>();

				return params;
			};
		};
		Log.i("URL","https://203.0.113.10/index.php/tracking/getpositions");

		AppController.getInstance().addToRequestQueue(JORequest, "get_position");
	}

}
