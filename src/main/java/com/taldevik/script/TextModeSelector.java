package com.taldevik.script;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class TextModeSelector extends ListActivity
{
    /**
     * Order must match the TextModesScreenplay constants, because the clicked mode's index here is
     * returned as the mode.
     */
    private static final String[] TEXT_MODES = new String[] { "Scene Heading", "Action",
                                                                        "Character", "Dialog",
                                                                        "Parenthetical", "Shot",
                                                                        "Transition"  };
    private Intent startingIntent;

    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        setListAdapter(new ArrayAdapter( this, R.layout.list_item_text, TEXT_MODES ));
        ListView lv = getListView();
        lv.setTextFilterEnabled( true );
        lv.setBackgroundColor( Color.WHITE );
        startingIntent = getIntent();

        lv.setOnItemClickListener( new OnItemClickListener()
        {

            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                Intent intent = new Intent();

                // Echoes the caller's line (0 if absent) so the result can be applied to that
                // line.
                intent.putExtra( "line", startingIntent.getIntExtra( "line", 0 ) );
                // The position indexes the adapter's current list, which typing can filter, so the
                // clicked mode is looked up in the full list.
                intent.putExtra( "key", Arrays.asList( TEXT_MODES ).indexOf( parent.getItemAtPosition( position ) ) );

                setResult( Activity.RESULT_OK, intent );
                finish();

            }
        } );
    }

}
