package com.sydevan.app.uilib.Activities.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Shows the state of the network (GMLC) position request and its response, one per line. */
public class GMLCStatus extends TextView {

	private String status = "";
	private String response = "";

	public GMLCStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setStatusText(String status) {
		this.status = status;
		setText(status + "\n" + response);
	}

	public void setResponseText(String response) {
		this.response = response;
		setText(status + "\n" + response);
	}
}
