/*
 * Binds the layout's list to a two-line cursor adapter over ReportManager's stored events, with
 * the layout's empty-message view shown when the cursor has no rows.
 */
package com.sydevan.app.uilib.Activities;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.sydevan.app.uilib.R;
import com.sydevan.app.utillib.Reporters.ReportManager;

/** Lists the stored events of the type in the "eventtype" extra (all events without one), newest first. */
public class EventHistory extends MMCTrackedActivityOld {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventhistory);
        ListView list = (ListView) findViewById(R.id.eventhistoryContainer);
        list.setEmptyView(findViewById(R.id.eventhistory_emptymessage));
        // A missing extra gives 0, which getEvents treats as every type. The adapter needs an _id
        // column, which getEvents supplies by selecting every column. Timestamp fills the first
        // line and cause the second.
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2,
                ReportManager.getInstance(this).getEvents(getIntent().getIntExtra("eventtype", 0)),
                new String[]{"timestamp", "cause"}, new int[]{android.R.id.text1, android.R.id.text2}, 0));
    }
}
