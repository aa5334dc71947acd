/*
 * Builds a ListView in code, with no layout file, fills it with the resolved titles and starts the
 * matching screen class when a row is tapped.
 */
package com.mivorio.dev900778.app1067547;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the audio screens by title and opens the one chosen.
 */
public class LauncherActivity extends AppCompatActivity {
    /**
     * SCREENS and TITLES are parallel arrays: a row's position indexes both, so they must keep the
     * same length and order.
     */
    static final Class<?>[] SCREENS = {
            Audio620179.class,
            Audio620205.class,
            Audio620210.class,
            Audio620214.class,
            Audio620218.class,
            Audio620219.class,
            Audio620221.class,
    };
    private static final int[] TITLES = {
            R.string.Audio620179_activity_title,
            R.string.Audio620205_activity_title,
            R.string.Audio620210_activity_title,
            R.string.Audio620214_activity_title,
            R.string.Audio620218_activity_title,
            R.string.Audio620219_activity_title,
            R.string.Audio620221_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once here, and the adapter holds plain strings.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position maps straight into SCREENS, so a title added without its
                // class would start the wrong screen or run past the array's end.
                startActivity(new Intent(LauncherActivity.this, SCREENS[position]));
            }
        });
        setContentView(list);
    }
}
