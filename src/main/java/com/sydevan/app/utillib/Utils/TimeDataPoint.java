package com.sydevan.app.utillib.Utils;

/** One point of a TimeSeries: a value, a second value and the time it was taken. */
public class TimeDataPoint<T> {
	private final T data;
	private final float data2;
	private long timestamp;

	public TimeDataPoint(T data, float data2, long timestamp) {
		this.data = data;
		this.data2 = data2;
		this.timestamp = timestamp;
	}

	public T getData() {
		return data;
	}

	public float getData2() {
		return data2;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
