/*
 * Lists every time zone ID the runtime knows as a single-column list. Each label shows the zone's
 * GMT offset at the meeting start, or at the current time when the intent gives no start. A tap
 * returns the chosen zone as the activity result and closes the screen.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import agenda.TimeZoneInfo;
import app.call.util.TimeZoneUtil;

/**
 * Picks the time zone a meeting is scheduled in. Each zone shows its offset at the meeting's start
 * ("startTime"); the result ("data") is the picked zone's TimeZoneInfo.
 */
public class TimeZoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra falls back to the current time, so offsets are still computed for a real
        // instant when the caller passes none.
        long startTime = getIntent().getLongExtra("startTime", System.currentTimeMillis());
        final String[] ids = TimeZone.getAvailableIDs();
        List<String> labels = new ArrayList<>();
        for (String id : ids) {
            // getOffset includes daylight saving at startTime, so a zone's label can differ
            // between summer and winter meetings. Dividing milliseconds by 60000 gives whole
            // minutes.
            int offsetMinutes = TimeZone.getTimeZone(id).getOffset(startTime) / 60000;
            // The sign is printed on its own and the magnitude is split into hours and minutes.
            // For example, -210 minutes gives "-", 3 and 30, so the label is "(GMT-03:30) id".
            // Locale.US keeps the digits ASCII.
            labels.add(String.format(Locale.US, "(GMT%s%02d:%02d) %s", offsetMinutes < 0 ? "-" : "+",
                    Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60, id));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position can index ids directly because labels was filled in the same order, with
            // one entry per ID.
            TimeZoneInfo info = TimeZoneUtil.createZoneInfo(ids[position]);
            Intent data = new Intent();
            data.putExtra("data", info);
            setResult(Activity.RESULT_OK, data);
            finish();
        });
        setContentView(list);
    }
}
