/*
 * Lets the user pick a place by drilling down lists of areas from AreaRepository, and returns the
 * chosen city's id, latitude and longitude to the caller. The first list comes from getPrefs.
 * Picking an entry there loads getCitiesByPref, and picking a city loads getCitiesByParent until a
 * city has no children; that city becomes the result. The back key steps up a list instead of
 * leaving the screen, and level, regionId and cursor together record the current position.
 * onResume reopens the repository at the top list and onPause closes the cursor and repository, so
 * every return to the screen starts again from the first list.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.Locale;

import jp.co.telvitro.android.quake.model.AreaRepository;

public class PrefsAddressActivity extends ListActivity {
    private SimpleCursorAdapter adapter;
    private Cursor cursor;
    private AreaRepository database;
    /**
     * Column 0 of the top-level row last picked; the back key uses it to rebuild the
     * getCitiesByPref list.
     */
    private int regionId = 0;
    /**
     * Depth of the shown list: 0 for getPrefs, 1 for getCitiesByPref, and higher after each
     * getCitiesByParent step.
     */
    private int level = 0;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // At level 0 the key goes to the superclass, which leaves with the RESULT_CANCELED
                // set in onCreate.
                if (level != 0) {
                    String nameField;
                    if (Locale.getDefault().equals(Locale.JAPAN)) {
                        nameField = "name_ja";
                    } else {
                        nameField = "name_en";
                    }
                    // Going back from level 1 shows the top list. From any deeper level it shows
                    // the getCitiesByPref list for regionId, and in both cases level drops by one.
                    if (level == 1) {
                        cursor = database.getPrefs();
                        adapter.changeCursorAndColumns(cursor, new String[] { nameField }, 
                                new int[] { android.R.id.text1 });
                    } else {
                        cursor = database.getCitiesByPref(regionId); 
                        adapter.changeCursorAndColumns(cursor, new String[] { nameField }, 
                                new int[] { android.R.id.text1 });
                    }
                    this.getListView().setSelection(0);
                    level--;
                    return true;
                }
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that any exit other than a completed pick reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        // Created with no cursor; onResume supplies the first one and replaces the name_ja column
        // with the locale's column.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
                new String[] { "name_ja" } , new int[] { android.R.id.text1 });
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String nameField;
        // Japanese names are used only when the default locale equals Locale.JAPAN (ja_JP); any
        // other locale, including Japanese with a different or missing country, gets name_en.
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            nameField = "name_ja";
        } else {
            nameField = "name_en";
        }
        cursor.moveToPosition(position);
        if (level == 0) {
            regionId = cursor.getInt(0);
            cursor.close();
            cursor = database.getCitiesByPref(regionId); 
        } else {
            int city = cursor.getInt(0);
            // The city row must have latitude in column 6 and longitude in column 7.
            double lat = cursor.getDouble(6);
            double lng = cursor.getDouble(7);
            cursor.close();
            cursor = database.getCitiesByParent(city);
            Log.d("EqNotifier", "cursorcount=" + cursor.getCount());
            // No children: the selected city is the result
            if (cursor.getCount() == 0) {
                cursor.close();
                Log.d("EqNotifier", "LAT=" + lat + ",LNG=" + lng);
                Intent intent = new Intent();
                intent.putExtra("id", city);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                setResult(RESULT_OK, intent);
                finish();
                return;
            }
        }
        // Reached only when there is a deeper list; it replaces the adapter's cursor and scrolls
        // back to the top.
        adapter.changeCursorAndColumns(cursor, new String[] { nameField }, new int[] { android.R.id.text1 });
        this.getListView().setSelection(0);
        level++;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cursor != null && !cursor.isClosed()) cursor.close();
        // database is created in onResume, so this close depends on onResume having run first.
        database.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        String nameField;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            nameField = "name_ja";
        } else {
            nameField = "name_en";
        }
        database = new AreaRepository(this);
        cursor = database.getPrefs();
        adapter.changeCursorAndColumns(cursor, new String[] { nameField }, new int[] { android.R.id.text1 });
        level = 0;
    }
}
