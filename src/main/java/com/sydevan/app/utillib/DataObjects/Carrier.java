package com.sydevan.app.utillib.DataObjects;

/** The network operator the phone is on. */
public class Carrier {
	/** ISO country code of the network. */
	public String CCode;
	/** MCC+MNC of the network. */
	public String ID;

	public Carrier(String countryCode, String id) {
		CCode = countryCode;
		ID = id;
	}
}
