/*
 * Builds the home list from the string array of screen class names, each name paired with a title
 * string resource found by name, and starts the matching activity in the app's package when a row
 * is tapped.
 */
package com.mivorio.dev710560.app899058;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The home screen: lists the app's screens by title and opens the chosen one. */
public class Activity000 extends MivorioActivity {

    private String[] screenClasses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        screenClasses = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = new String[screenClasses.length];
        for (int i = 0; i < screenClasses.length; i++) {
            // For example, the entry Audio490943 reads the string named
            // Audio490943_activity_title; getIdentifier returns 0 when no such resource exists,
            // and getString then throws.
            titles[i] = getString(getResources().getIdentifier(screenClasses[i] + "_activity_title", "string", getPackageName()));
        }

        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter keeps array order, so position indexes titles and screenClasses
                // alike.
                startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + screenClasses[position]));
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
    }
}
