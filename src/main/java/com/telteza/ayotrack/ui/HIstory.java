/*
 * Shows one vehicle's trail on a map with a swipeable pager, one page per trail point. It reads
 * the vehicle id and name from the intent and loads a JSON response cached in preferences. It
 * collects every trail point whose rvehicle_id matches into listHist, then builds the pager over
 * that list. Selecting a page clears the map, drops a marker at that point and animates the camera
 * there. The marker icon is chosen from a preference before the map loads. The pager, its
 * fragments and addMark all index into listHist, so the list is filled before the adapter is
 * created.
 */
package com.telteza.ayotrack.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.model.CarModel;
import com.telteza.ayotrack.model.HistoryModel;
import com.telteza.ayotrack.utils.Spreferences;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class HIstory extends AppCompatActivity implements OnMapReadyCallback{

	GoogleMap gMap;
	Toolbar mToolbar;
	TextView tTitle;
	/**
	 * Drawable resource id chosen by cekIcon and used for every marker.
	 */
	int iconMap;
	Button bBack;
	ArrayList<CarModel> listCar = new ArrayList<>();
	/**
	 * Filled in onMapReady; pager page i shows listHist[i].
	 */
	ArrayList<HistoryModel> listHist = new ArrayList<>();

	ViewPager vpPager;
	PagerTabStrip tabsStrip;
	LinearLayout lPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		mToolbar = (Toolbar)findViewById(R.id.toolbar);
		tTitle = (TextView)mToolbar.findViewById(R.id.title);
		Button btnRefresh = (Button)mToolbar.findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.GONE);
		bBack = (Button)mToolbar.findViewById(R.id.back);
		bBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		lPager = (LinearLayout)findViewById(R.id.lvPager);
		tTitle.setText(getIntent().getStringExtra("name_vh"));
		// Runs before getMapAsync so iconMap is set before onMapReady can place a marker.
		cekIcon();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);

	}


	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Bottom padding equal to the pager's height keeps map controls and the camera centre
		// above the pager; if the layout is not yet measured the height is 0.
		googleMap.setPadding(0, 0, 0, lPager.getHeight());
		gMap = googleMap;

		String id_v = getIntent().getStringExtra("id_vh");
		// Cached response keyed by vehicle, each vehicle object carrying a "trail" object of
		// points.
		String js = Spreferences.loadString(getApplicationContext(), "JSON_RESPONSE", "J_RESP");
		try{
			JSONObject response = new JSONObject(js);
			Iterator<String> iter = response.keys();
			listCar.clear();
			while (iter.hasNext()) {

				String key = iter.next();
				// getJSONObject throws if a value or its "trail" is not an object, which ends the
				// loop at the catch below and skips the pager setup.
				JSONObject json = response.getJSONObject(key);
				CarModel cm = new CarModel();
				cm.setid(json.optString("rvehicle_id"));
				cm.setname(json.optString("rvehicle_name"));
				cm.setlt(json.optString("lvoperation_lat"));
				cm.setlo(json.optString("lvoperation_lon"));
				cm.setlocation(json.optString("lvoperation_location"));
				cm.setNopol(json.optString("rvehicle_nopol"));
				cm.setStatus(json.optString("lvoperation_status"));
				cm.setSpeed(json.optString("lvoperation_speed"));
				cm.setJam(json.optString("lvoperation_rtime"));
				cm.setWarna("#" + json.optString("color"));

				JSONObject trail = json.getJSONObject("trail");
				Iterator<String> tIter = trail.keys();
				while (tIter.hasNext()){
					String tKey = tIter.next();
					JSONObject tJson = trail.getJSONObject(tKey);
					// Points are taken from every vehicle's trail when their id matches id_vh, in
					// the order the keys are iterated.
					if (tJson.optString("rvehicle_id").equals(id_v)){
						Log.d("tIter",tKey);
						
						HistoryModel hm = new HistoryModel();
						hm.setid(tJson.optString("rvehicle_id"));
						hm.setlo(tJson.optString("hvoperation_lon"));
						hm.setlt(tJson.optString("hvoperation_lat"));
						hm.setlocation(tJson.optString("location"));
						hm.settipe(tJson.optString("tipe_jalan"));
						hm.setwaktu(tJson.optString("hvoperation_time"));
						listHist.add(hm);
					}
				}
				
				listCar.add(cm);
			}
			// addMark indexes listHist, so an empty trail would throw; with no points no marker is
			// drawn.
			if (listHist.size() > 0)
				addMark(gMap,0);
			vpPager = (ViewPager)findViewById(R.id.pager);
			vpPager.setAdapter(new SampleFragmentPagerAdapter());

			tabsStrip = (PagerTabStrip) findViewById(R.id.tabs);

			vpPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageSelected(int position) {
					// Page position equals the listHist index, so the marker follows the visible
					// page.
					addMark(gMap, position);
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
		} catch (JSONException e){
			e.printStackTrace();
		}

	}

	/**
	 * Clears existing markers so only the selected point is shown.
	 */
	private void addMark(GoogleMap map, int i){
		if (map != null) {
			map.clear();
		}
		String Lat =  listHist.get(i).getlt();
		String Lng = listHist.get(i).getlo();
		assert map != null;
		map .addMarker(new MarkerOptions().position(new LatLng(Double.parseDouble(Lat),Double.parseDouble(Lng)))
				.title(getIntent().getStringExtra("name_vh")).icon(BitmapDescriptorFactory.fromResource(iconMap)));
		gotoPosition(i);
	}
	/**
	 * Fixed camera: zoom 15.5, tilt 25 degrees, bearing 0 so north stays up.
	 */
	private void gotoPosition(int pos){
		Double Lat = Double.parseDouble(listHist.get(pos).getlt());
		Double Lng = Double.parseDouble(listHist.get(pos).getlo());
		changeCamera(
				CameraUpdateFactory.newCameraPosition(
				new CameraPosition.Builder()
						.target(new LatLng(Lat, Lng))
						.zoom(15.5f)
						.bearing(0)
						.tilt(25)
						.build()));
	}


	private void changeCamera(CameraUpdate update){
		changeCamera(update, null);
	}

	private void changeCamera(CameraUpdate update, GoogleMap.CancelableCallback callback){
		// Animates over 1000 ms.
		gMap.animateCamera(update, 1000, callback);
	}

	private void cekIcon(){
		final String icon = Spreferences.loadString(getApplicationContext(), "ICONL", "ICON");
		// "a" and any missing or unknown value both use ic_marker; "b" and "c" pick their own
		// drawables.
		if (icon.equals("a")){
			iconMap = R.drawable.ic_marker;
		} else if (icon.equals("b")){
			iconMap = R.drawable.ic_map_b;
		} else if (icon.equals("c")){
			iconMap = R.drawable.ic_map_c;
		} else {
			iconMap = R.drawable.ic_marker;
		}
	}

	public class SampleFragmentPagerAdapter extends FragmentPagerAdapter{
		/**
		 * Page count is captured when the adapter is built; points added to listHist later do not
		 * change it.
		 */
		final int PAGE_COUNT = listHist.size();


		public SampleFragmentPagerAdapter(){
			super(getSupportFragmentManager());
		}

		@Override
		public int getCount(){
			return PAGE_COUNT;
		}

		@Override
		public Fragment getItem(int position){
			// Each page receives its HistoryModel through the argument bundle so the
			// FragmentManager can recreate the fragment from it.
			return PageFragment.create(position,listHist);
		}

		@Override
		public CharSequence getPageTitle(int position){
			// Tab title is the point's time string.
			return listHist.get(position).getwaktu();
		}
	}


	public static class PageFragment extends Fragment {

		public static final String ARG_HISTORY = "ARG_HISTORY";
		private HistoryModel hm;

		public static PageFragment create(int page, ArrayList<HistoryModel> hism){
			Bundle args = new Bundle();
			// HistoryModel is stored with putSerializable and read back in onCreate, so pages must
			// be made through create, not the bare constructor, or getArguments returns null.
			args.putSerializable(ARG_HISTORY, hism.get(page));
			PageFragment fragment = new PageFragment();
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			hm = (HistoryModel) getArguments().getSerializable(ARG_HISTORY);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState){
			View view = inflater.inflate(R.layout.fragment_layout, container, false);

			TextView lokasi = (TextView)view.findViewById(R.id.lokasi);
			TextView lon = (TextView)view.findViewById(R.id.longitude);
			TextView lat = (TextView)view.findViewById(R.id.latitude);

			lokasi.setText("Lokasi :" + hm.getlocation());
			lon.setText("Longitude :" + hm.getlo());
			lat.setText("Latitude :" + hm.getlt());


			return view;
		}

	}
}
