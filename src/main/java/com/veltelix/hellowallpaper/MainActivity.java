/*
 * Shows the gallery titles as a plain one-line-per-item list and starts the chosen gallery's
 * activity on a tap. Two parallel arrays drive it: the title at index i labels the list row at
 * position i, and the class at index i is the activity that row opens.
 */
package com.veltelix.hellowallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the galleries and opens the one picked.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Must stay the same length and order as GALLERY_TITLES, since a tap's position indexes this
     * array directly.
     */
    private static final Class<?>[] GALLERIES = {
            Gallery162480.class, Gallery162481.class, Gallery162482.class, Gallery162484.class,
            Gallery162485.class, Gallery162487.class, Gallery162488.class, Gallery162489.class,
            Gallery162494.class, Gallery162497.class
    };

    private static final int[] GALLERY_TITLES = {
            R.string.Gallery162480_activity_title, R.string.Gallery162481_activity_title,
            R.string.Gallery162482_activity_title, R.string.Gallery162484_activity_title,
            R.string.Gallery162485_activity_title, R.string.Gallery162487_activity_title,
            R.string.Gallery162488_activity_title, R.string.Gallery162489_activity_title,
            R.string.Gallery162494_activity_title, R.string.Gallery162497_activity_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Titles are resolved to strings here because ArrayAdapter shows each item's toString().
        String[] titles = new String[GALLERY_TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(GALLERY_TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter keeps the array order, so tapping row 3 opens GALLERIES[3], Gallery162484.
        startActivity(new Intent(this, GALLERIES[position]));
    }
}
