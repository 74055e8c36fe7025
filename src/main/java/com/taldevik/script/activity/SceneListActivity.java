/*
 * Shows the IntStringPair entries from the launching intent as a simple list, one row per pair
 * using its toString. A tap returns that pair's key with RESULT_OK. Leaving with back keeps the
 * activity's default RESULT_CANCELED and sends no extra.
 */
package com.taldevik.script.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldevik.script.IntStringPair;

import java.util.ArrayList;

/**
 * Lists the scene headings ScriptEditor passes in "scenes". A tap returns the scene's start offset
 * as "cursorPosition".
 */
public class SceneListActivity extends ListActivity {

    private ArrayList<IntStringPair> mScenes;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unchecked cast: the extra must be an ArrayList of IntStringPair.
        mScenes = (ArrayList<IntStringPair>) getIntent().getSerializableExtra("scenes");
        setListAdapter(new ArrayAdapter<IntStringPair>(this, android.R.layout.simple_list_item_1, mScenes));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mScenes directly, because the adapter shows the list in the same
        // order.
        setResult(RESULT_OK, new Intent().putExtra("cursorPosition", mScenes.get(position).getKey()));
        finish();
    }
}
