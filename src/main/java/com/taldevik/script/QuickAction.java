/*
 * Bundles an optional icon and a title for one quick action entry. Each constructor accepts the
 * icon and the title either as ready objects or as Android resource ids, which it resolves through
 * the given Context.
 */
package com.taldevik.script;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

public class QuickAction {
    
    public Drawable mDrawable;
    public CharSequence mTitle;
    /**
     * Held weakly, so this action does not keep its view alive; none of the constructors sets it.
     */
    public WeakReference<View> mView;

    public QuickAction(CharSequence title)
    {
        this.mTitle = title;
    }
    public QuickAction(Drawable drawable, CharSequence title) {
        this.mDrawable = drawable;
        this.mTitle = title;
    }
    
    public QuickAction(Context context, int drawableId, CharSequence title)
    {
        this.mDrawable = context.getResources().getDrawable(drawableId);
        this.mTitle = title;
    }
    
    public QuickAction(Context context, Drawable drawable, int titleResourceId)
    {
        this.mDrawable = drawable;
        this.mTitle = context.getResources().getString(titleResourceId);
    }
    
    public QuickAction(Context context, int drawableId, int titleResourceId) {
        this.mDrawable = context.getResources().getDrawable(drawableId);
        this.mTitle = context.getResources().getString(titleResourceId);
    }
}
