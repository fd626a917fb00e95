package com.telteza.ayotrack.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteza.ayotrack.R;
import com.telteza.ayotrack.model.CarModel;
import com.telteza.ayotrack.utils.TimeChecker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Adapter for a list of CarModel rows. Each row shows two age markers: one for getJam and one for
 * getServerTime.
 */
public class CarAdapter extends BaseAdapter implements View.OnClickListener {

	private Activity activity;
	private ArrayList data;
	/**
	 * Static, so every instance shares it and each new construction replaces it.
	 */
	private static LayoutInflater inflater = null;
	public Resources res;
	CarModel tempValues = null;
	TimeChecker tc;
	int i = 0;

	/*************
	 * CarAdapter Constructor
	 *****************/
	public CarAdapter(Activity a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		// The list is kept by reference. It must not be null, because getCount and getView call
		// size on it.
		data = d;
		res = resLocal;

		/*********** Layout inflator to call external xml layout () **********************/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/******** What is the size of Passed Arraylist Size ************/
	public int getCount() {

		// An empty list still reports one row, so the list shows a single "No Data" placeholder.
		if (data.size() <= 0)
			return 1;
		return data.size();
	}

	/**
	 * Returns the position itself, not the CarModel at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/******** Depends upon data size called for each row , Create each ListView row *****/
	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		ViewHolder holder;

		if (convertView == null || data.size() <= 0) {

			/****** Inflate item_car.xml file for each row *******/
			vi = inflater.inflate(R.layout.item_car, null);

			/****** View Holder Object to contain item_car.xml file elements ******/

			holder = new ViewHolder();
			holder.tipe = (TextView) vi.findViewById(R.id.tipe);
			holder.nopol = (TextView) vi.findViewById(R.id.nopol);
			holder.image = (ImageView) vi.findViewById(R.id.badge);
			holder.waktu = (TextView) vi.findViewById(R.id.waktu);
			holder.speed = (TextView) vi.findViewById(R.id.speed);
			holder.tanda = (ImageView) vi.findViewById(R.id.tanda);

			holder.jamServer = (TextView) vi.findViewById(R.id.jam_server);
			holder.tandaServer = (ImageView) vi.findViewById(R.id.tanda_server);

			/************ Store holder in the row view ************/
			vi.setTag(holder);
		} else

			holder = (ViewHolder) vi.getTag();

		// The placeholder row sets only the tipe view and never calls data.get, so position 0 on
		// an empty list causes no index error.
		if (data.size() <= 0) {
			holder.tipe.setText("No Data");

		} else {
			/***** Get each Model object from Arraylist ********/
			tempValues = (CarModel) data.get(position);

			/************ Set Model values in Holder elements ***********/

			holder.tipe.setText(tempValues.getname());
			holder.nopol.setText(tempValues.getNopol());
			holder.waktu.setText(tempValues.getJam());
			holder.speed.setText(tempValues.getSpeed() + " km/h");
			holder.jamServer.setText(tempValues.getServerTime());
			// Ages are in whole seconds. A time that fails to parse gives 0 and shows green; a
			// time in the future gives a negative value, also green.
			long time = timeSpace(tempValues.getJam());
			long timeServer = timeSpace(tempValues.getServerTime());

			Log.d("sabaraha", String.valueOf(time));

			// Thresholds in seconds: 43200 is 12 hours, 21600 is 6 hours and 900 is 15 minutes. An
			// age of 21600 or more shows red, 900 to 21599 yellow, and below 900 green.
			if (time >= 43200) {
				holder.tanda.setImageResource(R.drawable.ic_circle_red);
			} else if (time >= 21600) {
				holder.tanda.setImageResource(R.drawable.ic_circle_red);
			} else if (time >= 900) {
				holder.tanda.setImageResource(R.drawable.ic_circle_yellow);
			} else {
				holder.tanda.setImageResource(R.drawable.ic_circle_green);
			}

			if (timeServer >= 43200) {
				holder.tandaServer.setImageResource(R.drawable.ic_circle_red);
			} else if (timeServer >= 21600) {
				holder.tandaServer.setImageResource(R.drawable.ic_circle_red);
			} else if (timeServer >= 900) {
				holder.tandaServer
						.setImageResource(R.drawable.ic_circle_yellow);
			} else {
				holder.tandaServer
						.setImageResource(R.drawable.ic_circle_green);
			}
		}
		return vi;
	}

	@Override
	public void onClick(View v) {
		Log.v("CustomAdapter", "=====Row button clicked=====");
	}

	/********* Called when Item click in ListView ************/
	public class OnItemClickListener implements View.OnClickListener {
		private int mPosition;

		OnItemClickListener(int position) {
			mPosition = position;
		}

		@Override
		public void onClick(View arg0) {

		}
	}

	/*
	 * Fungsi ini untuk menghitung waktu
	 */
	public long timeSpace(String tanggal) {
		long waktu = 0;

		// Custom date format
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("GMT+7"));

		// Date 1
		String date1 = format.format(System.currentTimeMillis());

		Log.d("Date1", date1);
		Log.d("Date2", tanggal);

		// Formatting the current time and parsing it back drops milliseconds, so both dates are
		// whole seconds. Both are read in GMT+7, the zone the rows show, and tanggal must match
		// yyyy-MM-dd kk:mm:ss.
		try {
			// Parsing the date
			Date d1 = format.parse(date1);
			Date d2 = format.parse(tanggal);

			// Calculate difference. In milliseconds
			long diff = d1.getTime() - d2.getTime();

			// Find the number of days and hours
			long diffSeconds = diff / 1000;
			// Minutes and hours are remainders, but diffSeconds is the total: 90061000 ms prints 1
			// days, 1 hours, 1 minutes, 90061 seconds.
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			// Print the output
			System.out.print(diffDays + " days, ");
			System.out.print(diffHours + " hours, ");
			System.out.print(diffMinutes + " minutes, ");
			System.out.print(diffSeconds + " seconds.");

			// getView compares this total, not the remainders, against its thresholds.
			waktu = diffSeconds;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return waktu;
	}

	/*
	 * Menampilkan isi car item
	 */
	public static class ViewHolder {

		public TextView tipe;
		public TextView nopol;
		public ImageView image;
		public TextView waktu;
		public ImageView tanda;
		public TextView speed;
		public TextView jamServer;
		public ImageView tandaServer;

	}

}
