/*
 * Callback receiving a comments array with a note count, a data string and an item.
 */
package com.taldevik.script;

import org.json.JSONArray;

public interface CommentsListReceiver
{
    void onCommentsListResult(JSONArray comments, int noteCount, String data, Item item);
}
