package com.sydevan.app.utillib.DataObjects;

/** The network operator the phone is on. */
public class Carrier {
	/** ISO country code of the network. */
	public String CCode;
	/** MCC+MNC of the network as a number (310260). */
	public int ID;

	public Carrier(String countryCode, int id) {
		CCode = countryCode;
		ID = id;
	}
}
