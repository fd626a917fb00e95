package com.telteza.ayotrack.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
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
 * Adapter for the full vehicle list. Each row adds location, status and a colour swatch to the two
 * age markers for getJam and getServerTime.
 */
public class ListCarAdapter extends BaseAdapter implements View.OnClickListener {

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
	 * ListCarAdapter Constructor
	 *****************/
	public ListCarAdapter(Activity a, ArrayList d, Resources resLocal) {

		/********** Take passed values **********/
		activity = a;
		// The list is kept by reference and must not be null, because getCount and getView call
		// size on it.
		data = d;
		res = resLocal;

		/*********** Layout inflator to call external xml layout () **********************/
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/******** What is the size of Passed Arraylist Size ************/
	public int getCount() {

		// An empty list still reports one row, so a single "No Data" placeholder is shown.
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

			/****** Inflate car_list.xml file for each row *******/
			vi = inflater.inflate(R.layout.car_list, null);

			/****** View Holder Object to contain car_list.xml file elements ******/

			holder = new ViewHolder();
			holder.tipe = (TextView) vi.findViewById(R.id.tipe);
			holder.nopol = (TextView) vi.findViewById(R.id.nopol);
			holder.image = (ImageView) vi.findViewById(R.id.badge);
			holder.lokasi = (TextView) vi.findViewById(R.id.lokasi);
			holder.speed = (TextView) vi.findViewById(R.id.speed);
			holder.jam = (TextView) vi.findViewById(R.id.jam);
			holder.tanda = (ImageView) vi.findViewById(R.id.tanda);
			holder.status = (TextView) vi.findViewById(R.id.status);
			holder.rColor = (ImageView) vi.findViewById(R.id.igColor);
			holder.tandaServer = (ImageView) vi
					.findViewById(R.id.tanda_server);
			holder.jamServer = (TextView) vi.findViewById(R.id.jam_server);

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
			holder.lokasi.setText(tempValues.getlocation());
			holder.speed.setText(tempValues.getSpeed() + " km/h");
			holder.jam.setText(tempValues.getJam());
			holder.status.setText("Status :" + tempValues.getStatus());
			// Color.parseColor throws IllegalArgumentException for a string it cannot read, such as
			// the "#" of a vehicle without a colour: its swatch stays clear.
			int clr = Color.TRANSPARENT;
			try {
				clr = Color.parseColor(tempValues.getWarna());
			} catch (IllegalArgumentException e) {
			}
			holder.rColor.setBackgroundColor(clr);
			holder.jamServer.setText(tempValues.getServerTime());
			
			// Ages are in whole seconds. An unparseable time gives 0 and a future time gives a
			// negative value; both show green.
			long time = timeSpace(tempValues.getJam());
			long timeServer = timeSpace(tempValues.getServerTime());

			Log.d("sabaraha", String.valueOf(time));

			// 43200 s is 12 hours, 21600 s is 6 hours and 900 s is 15 minutes. An age of 21600 or
			// more is red, 900 to 21599 yellow, and below 900 green.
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
				holder.tandaServer.setImageResource(R.drawable.ic_circle_green);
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

		// Formatting now and parsing it back drops milliseconds, so both dates are whole seconds.
		// Both are read in GMT+7, the zone the rows show, and tanggal must match yyyy-MM-dd
		// kk:mm:ss; any parse exception leaves the result at 0.
		try {
			// Parsing the date
			Date d1 = format.parse(date1);
			Date d2 = format.parse(tanggal);

			// Calculate difference. In milliseconds
			long diff = d1.getTime() - d2.getTime();

			// Find the number of days and hours
			long diffSeconds = diff / 1000;
			// Minutes and hours are remainders, while diffSeconds is the total: 90061000 ms prints
			// 1 days, 1 hours, 1 minutes, 90061 seconds.
			long diffMinutes = diff / (60 * 1000) % 60;
			long diffHours = diff / (60 * 60 * 1000) % 24;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			// Print the output
			System.out.print(diffDays + " days, ");
			System.out.print(diffHours + " hours, ");
			System.out.print(diffMinutes + " minutes, ");
			System.out.print(diffSeconds + " seconds.");

			// getView compares the total seconds against its thresholds.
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
		public TextView speed;
		public TextView lokasi;
		public TextView jam;
		public ImageView tanda;
		public TextView status;
		public ImageView rColor;
		public ImageView tandaServer;
		public TextView jamServer;

	}

}
