/*
 * Holds one vehicle's values as strings, set one at a time and read back by CarAdapter and
 * ListCarAdapter when they fill a row; every field starts as an empty string, so a getter on a
 * field that was never set returns "" rather than null.
 */
package com.telteza.ayotrack.model;

public class CarModel {

	private String id = "";
	private String name = "";
	private String lo = "";
	private String lt = "";
	private String location = "";
	private String nopol = "";
	private String status = "";
	/**
	 * Shown with " km/h" appended and never parsed, so any text is accepted.
	 */
	private String speed = "";
	/**
	 * Parsed by the adapters' timeSpace as yyyy-MM-dd kk:mm:ss in GMT+7; a value that fails to
	 * parse gives an age of 0 seconds and a green badge.
	 */
	private String jam = "";
	/**
	 * Passed to Color.parseColor in ListCarAdapter; a value it cannot read leaves the row's swatch
	 * transparent.
	 */
	private String warna = "";
	private String rotate = "";
	/**
	 * Aged like jam for the second badge: 1200 seconds old is at least 900, so yellow; 21600 or
	 * more is red.
	 */
	private String serverTime = "";

	public void setJam(String jam) {
		this.jam = jam;
	}

	public void setWarna(String warna) {
		this.warna = warna;
	}

	public void setRotate(String rotate) {
		this.rotate = rotate;
	}

	public void setid(String id) {
		this.id = id;
	}

	public void setname(String name) {
		this.name = name;
	}

	public void setlo(String lo) {
		this.lo = lo;
	}

	public void setlt(String lt) {
		this.lt = lt;
	}

	public void setlocation(String location) {
		this.location = location;
	}

	public void setNopol(String nopol) {
		this.nopol = nopol;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setServerTime(String serverTime) {
		this.serverTime = serverTime;
	}

	public String getJam() {
		return jam;
	}

	public String getid() {
		return this.id;
	}

	public String getRotate() {
		return this.rotate;
	}

	public String getname() {
		return this.name;
	}

	public String getlo() {
		return this.lo;
	}

	public String getlt() {
		return this.lt;
	}

	public String getlocation() {
		return this.location;
	}

	public String getNopol() {
		return this.nopol;
	}

	public String getStatus() {
		return this.status;
	}

	public String getSpeed() {
		return this.speed;
	}

	public String getWarna() {
		return this.warna;
	}

	public String getServerTime() {
		return this.serverTime;
	}

}
