package com.sydevan.app.utillib.DataObjects;

/** The kinds of events the app records, each with the int code that intents and the store carry. */
public enum EventType {
	EVT_CONNECT(1),
	EVT_DISCONNECT(2),
	EVT_FILLIN(3),
	MAN_PLOTTING(4),
	MAN_TRACKING(5),
	MAN_SPEEDTEST(6),
	LATENCY_TEST(7),
	SMS_TEST(8),
	VIDEO_TEST(9),
	AUDIO_TEST(10),
	WEBPAGE_TEST(11),
	YOUTUBE_TEST(12),
	EVT_VQ_CALL(13),
	EVT_TEST911(14),
	TRAVEL_CHECK(15),
	APP_MONITORING(16);

	private final int code;

	EventType(int code) {
		this.code = code;
	}

	public int getIntValue() {
		return code;
	}

	/** The event type with this code, or null when no type has it. */
	public static EventType get(int code) {
		for (EventType type : values())
			if (type.code == code)
				return type;
		return null;
	}
}
