/*
 * Holds one history entry as six strings, each starting as "" and reached through plain setters
 * and getters. It implements Serializable with no declared serialVersionUID, so the runtime
 * derives one from the class shape; adding, removing or retyping a field makes earlier serialized
 * copies unreadable.
 */
package com.telteza.ayotrack.model;

import java.io.Serializable;

public class HistoryModel implements Serializable {

	private String id = "";
	private String waktu = "";
	private String lo = "";
	private String lt = "";
	private String location = "";
	private String tipe = "";

	public void setid(String id) {
		this.id = id;
	}

	public void setwaktu(String waktu) {
		this.waktu = waktu;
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

	public void settipe(String tipe) {
		this.tipe = tipe;
	}

	public String getid() {
		return this.id;
	}

	public String getwaktu() {
		return this.waktu;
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

	public String gettipe() {
		return this.tipe;
	}

}
