package com.sydevan.app.utillib.DataObjects;

/** An event record. */
public class EventObj {

	private EventType eventType;

	public EventObj(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
}
