package com.taldevik.script;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the legacy script list: type icon, name and date. ArrayAdapter puts the item's
 * toString (the display name) into the title view and filters on it.
 */
public class CXAdapter extends ArrayAdapter<ScriptListItem> {

    public CXAdapter(Context context, int textViewResourceId, ScriptListItem[] items) {
        super(context, R.layout.cx_adapter_row, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        ScriptListItem item = getItem(position);
        ((ImageView) row.findViewById(R.id.scriptIcon)).setImageDrawable(item.getImage());
        ((TextView) row.findViewById(R.id.scriptDate)).setText(item.getFormattedDate());
        return row;
    }
}
