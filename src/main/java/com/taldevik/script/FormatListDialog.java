/*
 * Dialog listing paragraph type names. Tapping a row dismisses the dialog and passes the matching
 * ParagraphType to the selection listener, if one is set.
 */
package com.taldevik.script;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class FormatListDialog extends Dialog implements AdapterView.OnItemClickListener
{
    List<ParagraphType>             paragraphTypes;
    FormatSelectionListener         listener;

    public FormatListDialog(Context context, List<ParagraphType> types)
    {
        // Theme 0 selects the default dialog theme.
        this(context, 0, types);
    }

    public FormatListDialog(Context context, int theme, List<ParagraphType> types)
    {
        super(context, theme);
        paragraphTypes = types;
        // Names are filled in list order, so row position i maps to paragraphTypes.get(i) in
        // onItemClick.
        String[] paragraphNames = new String[paragraphTypes.size()]; 
        int i = 0;
        for (ParagraphType pt : paragraphTypes) {
            paragraphNames[i++] = pt.getName();
        }
        ListView view = new ListView(context);
        // Each row inflates format_text_item and shows its name in the text1 view.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.format_text_item, R.id.text1, paragraphNames);
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);
        this.setContentView(view);
    }

    public void setSelectionListener(FormatSelectionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The dialog is dismissed before the listener runs, so it is gone even if no listener is
        // set.
        dismiss();

        if (listener != null) {
            listener.onParagraphTypeSelected(paragraphTypes.get(position));
        }
    }

    public interface FormatSelectionListener
    {
        public void onParagraphTypeSelected(ParagraphType paragraphType);
    }
}
