package com.sydevan.app.utillib.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled series of data points whose values lie between min and max, kept newest first: index 0
 * is the latest point, the last index the earliest.
 */
public class TimeSeries<T> {
	private final String title;
	private final float min;
	private final float max;
	private final List<TimeDataPoint<T>> points = new ArrayList<TimeDataPoint<T>>();

	public TimeSeries(String title, float min, float max) {
		this.title = title;
		this.min = min;
		this.max = max;
	}

	public void addDataPoint(TimeDataPoint<T> point) {
		int index = 0;
		while (index < points.size() && points.get(index).getTimestamp() >= point.getTimestamp())
			index++;
		points.add(index, point);
	}

	public TimeDataPoint<T> get(int index) {
		return points.get(index);
	}

	public int getDataPointCount() {
		return points.size();
	}

	/** Compact "time,value;" text of every point, as stored in an event's app data. */
	public String toShortString() {
		StringBuilder text = new StringBuilder();
		for (TimeDataPoint<T> point : points)
			text.append(point.getTimestamp()).append(',').append(point.getData()).append(';');
		return text.toString();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(title + " [" + min + ".." + max + "]:");
		for (TimeDataPoint<T> point : points)
			text.append(' ').append(point.getTimestamp()).append('=').append(point.getData()).append('/').append(point.getData2());
		return text.toString();
	}
}
