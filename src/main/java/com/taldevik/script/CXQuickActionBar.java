package com.taldevik.script;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Popup bar of {@link QuickAction} items shown next to the cursor of a
 * {@link ScriptEditorView}. Add items with {@link #addQuickAction(QuickAction)}
 * and register an {@link OnQuickActionClickListener} with
 * {@link #setOnQuickActionClickListener(OnQuickActionClickListener)} to be
 * notified when one of them is clicked.
 */
public class CXQuickActionBar extends PopupWindow
{
    /**
     * Bit set by setWidgetSpecs; show() throws unless it is set after onMeasureAndLayout runs.
     */
    private static final int MEASURE_AND_LAYOUT_DONE = 0x2;

    private boolean mDismissOnClick;
    private boolean mIsDirty;
    private int mArrowOffsetY;

    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * -1 means no cursor position is known, and showArrow then centers the arrow on the editor's
     * bounds instead.
     */
    private int mCursorX = -1;
    private int mCursorY = -1;
    private int mPrivateFlags;

    private final int[] mLocation = new int[2];
    private final Rect mRect = new Rect();
    private Context mContext;
    private List<QuickAction> mQuickActions = new ArrayList<QuickAction>();
    private ViewGroup mRack;
    private ViewGroup mQuickActionItems;
    private HorizontalScrollView mScrollView;
    private Animation mRackAnimation;

    private boolean mIsOnTop;
    private int mPopupY;

    /** Specify this class to be notified of a QuickAction click event. */
    public static interface OnQuickActionClickListener
    {
        /**
         * Called when one of the QuickAction in the QuickActionBar is clicked.
         *
         * @param quickActionBar
         *            The QuickActionBar object the clicked QuickAction belongs
         *            to.
         * @param position
         *            The 0-based position that the QuickAction is in the
         *            QuickActionBar.
         */
        public void onQuickActionClicked(CXQuickActionBar quickActionBar, int position);
    }

    private OnQuickActionClickListener mOnQuickActionClickListener;
    /**
     * Finds the clicked item's 0-based position by comparing the clicked view with each action's
     * stored view. If dismissal on click is enabled, the bar is dismissed even when no listener is
     * registered.
     */
    private View.OnClickListener mClickHandlerInternal = new View.OnClickListener() {
        public void onClick(View v)
        {
            OnQuickActionClickListener onQuickActionClickListener = getOnQuickActionClickListener();

            if (onQuickActionClickListener != null) {
                int size = mQuickActions.size();
                // Views are compared by identity, and the loop stops at the first match.
                for (int i = 0; i != size; i++)
                {
                    View quickActionView = mQuickActions.get(i).mView.get();
                    if (v == quickActionView) {
                        onQuickActionClickListener.onQuickActionClicked(CXQuickActionBar.this, i);
                        break;
                    }
                }
            }

            if (getDismissOnClick()) {
                dismiss();
            }
        }
    };


    /**
     * Constructor for the CXQuickActionBar. Inflates the
     * {@code gd_quick_action_bar} layout as the content view.
     *
     * @param context
     *            The {@code Context} object. Must not be {@code null}.
     */
    public CXQuickActionBar(Context context)
    {
        super(context);
        mContext = context;
        initializeDefault();
        setFocusable(false);
        setTouchable(true);
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = windowManager.getDefaultDisplay().getWidth();
        mScreenHeight = windowManager.getDefaultDisplay().getHeight();

        mRackAnimation = AnimationUtils.loadAnimation(context, R.anim.gd_rack);
        // Overshoot curve. At progress 0 it gives 1.2 - 1.21 = -0.01. It peaks at 1.2 near
        // progress 0.71 (1.1 / 1.55). At progress 1 it settles at 1.2 - 0.45² = 0.9975.
        mRackAnimation.setInterpolator(new Interpolator() {
            public float getInterpolation(float progress)
            {
                progress = progress * 1.55f - 1.1f;
                return 1.2f - (progress * progress);
            }
        });

        // The lookups below depend on this layout containing the rack, items and scroll ids.
        setContentView(R.layout.gd_quick_action_bar);

        View v = getContentView();
        mRack = (ViewGroup) v.findViewById(R.id.gdi_rack);
        mQuickActionItems = (ViewGroup) v.findViewById(R.id.gdi_quick_action_items);
        mScrollView = (HorizontalScrollView) v.findViewById(R.id.gdi_scroll);
    }

    /**
     * Sets the layout of the content view of the QuickActionBar. The
     * QuickActions themselves must be a {@code TextView} containing a
     * {@code Drawable}. This method should be called in the constructor and
     * once only.
     *
     * @param layoutResId
     *            The layout Id that you wish to use as the content.
     * @see #setContentView(View)
     * @see #CXQuickActionBar(Context)
     */
    public void setContentView(int layoutResId)
    {
        // Inflated with no parent, so the layout params are set later in onMeasureAndLayout.
        setContentView(LayoutInflater.from(mContext).inflate(layoutResId, null));
    }

    /**
     * Called in the {@link #CXQuickActionBar(Context)} constructor.
     * Anything else that needs initializing can be done here.
     */
    private void initializeDefault()
    {
        mDismissOnClick = true;
        mArrowOffsetY = mContext.getResources().getDimensionPixelSize(R.dimen.gd_arrow_offset);

    }

    /**
     * Gets the vertical offset of the arrow relative to the menu widget.
     *
     * @return The vertical offset of the arrow.
     */
    public int getArrowOffsetY()
    {
        return mArrowOffsetY;
    }

    /**
     * Sets the vertical offset of the arrow relative to the menu widget.
     *
     * @param arrowOffsetYPixels
     *            The vertical offset of the arrow.
     */
    public void setArrowOffsetY(int arrowOffsetYPixels)
    {
        mArrowOffsetY = arrowOffsetYPixels;
    }

    protected int getScreenWidth()
    {
        return mScreenWidth;
    }

    protected int getScreenHeight()
    {
        return mScreenHeight;
    }

    /**
     * Set this to false if you wish to stop the QuickActionBar from dismissing
     * when one of the QuickActions has been clicked. The default is true, which
     * means that the QuickActionBar would automatically be dismissed when a
     * QuickAction is clicked.
     * <P>
     * If set to false, then you must dismiss the QuickActionBar manually by
     * calling {@link #dismiss()}.
     *
     * @param dismissOnClick
     */
    public void setDismissOnClick(boolean dismissOnClick)
    {
        mDismissOnClick = dismissOnClick;
    }

    /**
     * Corresponding getter for {@link #setDismissOnClick(boolean)}.
     *
     * @see #setDismissOnClick(boolean)
     * @return {@code true} if the QuickActionBar would auto-dismiss whenever a
     *         QuickAction has been clicked, {@code false} otherwise.
     */
    public boolean getDismissOnClick()
    {
        return mDismissOnClick;
    }

    /**
     * A valid OnQuickActionClickListener will be called when a QuickAction is
     * clicked.
     *
     * @param onQuickActionClickListener
     */
    public void setOnQuickActionClickListener(OnQuickActionClickListener onQuickActionClickListener)
    {
        mOnQuickActionClickListener = onQuickActionClickListener;
    }

    public void addQuickAction(QuickAction quickAction)
    {
        // Null is ignored. Marking the bar dirty makes the next show() rebuild the item views.
        if (quickAction != null) {
            mQuickActions.add(quickAction);
            mIsDirty = true;
        }
    }

    public void clearAllQuickActions()
    {
        // Clearing an already empty list leaves the dirty flag untouched.
        if (!mQuickActions.isEmpty()) {
            mQuickActions.clear();
            mIsDirty = true;
        }
    }

    /**
     * Removes only the item views; the QuickAction list itself is kept.
     */
    protected void clearQuickActions()
    {
        if (mQuickActionItems.getChildCount() != 0) {
            onClearQuickActions();
        }
    }

    /**
     * Must be called from onMeasureAndLayout, otherwise show() throws IllegalStateException.
     */
    protected void setWidgetSpecs(int popupY, boolean isOnTop)
    {
        mPopupY = popupY;
        mIsOnTop = isOnTop;
        mPrivateFlags |= MEASURE_AND_LAYOUT_DONE;
    }

    /**
     * When the bar sits above the cursor, the down arrow is shown; when it sits below, the up
     * arrow is shown. The visible arrow is then shifted horizontally toward the cursor.
     */
    private void showArrow()
    {
        final int whichArrow = mIsOnTop ? R.id.gdi_arrow_down : R.id.gdi_arrow_up;
        final View arrow = getContentView().findViewById(whichArrow);
        final View upArrow = getContentView().findViewById(R.id.gdi_arrow_up);
        final View downArrow = getContentView().findViewById(R.id.gdi_arrow_down);

        if (whichArrow == R.id.gdi_arrow_up) {
            upArrow.setVisibility(View.VISIBLE);
            downArrow.setVisibility(View.INVISIBLE);
        }
        else if (whichArrow == R.id.gdi_arrow_down) {
            upArrow.setVisibility(View.INVISIBLE);
            downArrow.setVisibility(View.VISIBLE);
        }

        // A failure here, such as layout params that are not margin params, is only logged, and
        // the arrow keeps its previous margin.
        try {
            final ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();

            if (mCursorX == -1) { // no cursor position: center on the ScriptEditorView
                param.leftMargin = mRect.centerX() - (arrow.getMeasuredWidth() / 2);
            } else {
                param.leftMargin = mCursorX;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void prepareAnimationStyle()
    {
        // An animation style of 0 gives the popup window no enter or exit animation.
        setAnimationStyle(0);
    }

    protected Context getContext()
    {
        return mContext;
    }

    protected OnQuickActionClickListener getOnQuickActionClickListener()
    {
        return mOnQuickActionClickListener;
    }

    /**
     * Order matters. The editor bounds must be known before showArrow, and the items must be
     * rebuilt before measuring so the measured height includes them.
     */
    public void show(ScriptEditorView sev)
    {
        final View contentView = getContentView();

        if (contentView == null) {
            throw new IllegalStateException("You need to set the content view using the setContentView method");
        }

        // A PopupWindow needs a background drawable to handle outside touches; a transparent one
        // keeps it invisible.
        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // bounds of the editor view on screen
        int[] location = mLocation;
        sev.getLocationOnScreen(location);
        mRect.set(location[0], location[1], location[0] + sev.getWidth(), location[1] + sev.getHeight());

        // Item views are rebuilt only after the action list has changed since they were last
        // built.
        if (mIsDirty) {
            clearQuickActions();
            populateQuickActions(mQuickActions);
        }

        // position the bar relative to the editor's cursor
        final int[] cursorCoordinates = sev.getCursorCoordinates();
        final int lineHeight = sev.getLineHeight();
        onMeasureAndLayout(cursorCoordinates, lineHeight, contentView);
        if ((mPrivateFlags & MEASURE_AND_LAYOUT_DONE) != MEASURE_AND_LAYOUT_DONE) {
            throw new IllegalStateException(
                    "onMeasureAndLayout() did not set the widget specification by calling setWidgetSpecs()");
        }

        mCursorX = cursorCoordinates[0];
        mCursorY = cursorCoordinates[1];

        showArrow();
        prepareAnimationStyle();
        showAtLocation(sev, Gravity.NO_GRAVITY, this.getWidth() / 2, mPopupY);
        // Each showing starts scrolled back to the first item.
        mScrollView.scrollTo(0, 0);
    }

    /**
     * Override this method if you wish to use an alternative LayoutParams when
     * measuring and laying out the contentView that you supply via
     * {@link #setContentView(int)} or {@link #setContentView(View)}.
     * <P>
     * Any custom measuring and laying out of the contentView must be carried
     * out here, and must end with a call to
     * {@link #setWidgetSpecs(int, boolean)}.
     * The default LayoutParams for the contentView is
     * {@code FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
     * ViewGroup.LayoutParams.WRAP_CONTENT)}.
     *
     * @param cursorCoordinates
     *            The x-coordinate [0] and y-coordinate [1] of the cursor.
     * @param lineHeightInPixels the current line height
     * @param contentView
     *            The content view supplied via
     *            {@link #setContentView(int)} or
     *            {@link #setContentView(View)}.
     */
    protected void onMeasureAndLayout(int[] cursorCoordinates, int lineHeightInPixels, View contentView)
    {
        // The bar is measured at exactly the screen width. Its height and the line height are in
        // pixels, as the cursor coordinates are.
        contentView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentView.measure(View.MeasureSpec.makeMeasureSpec(getScreenWidth(), View.MeasureSpec.EXACTLY), ViewGroup.LayoutParams.WRAP_CONTENT);

        final int height = contentView.getMeasuredHeight();
        final int offsetY = getArrowOffsetY();
        // The bar goes above the cursor only when there is more room above it than the bar's
        // height. For example, with cursor y 500, height 100 and offset 10, popupY is 390. With
        // cursor y 80, a line height of 20 and offset 10, the bar goes below at 80 + 40 + 10 = 130.
        final boolean isOnTop =(cursorCoordinates[1] > height);
        final int popupY = isOnTop ? (cursorCoordinates[1] - height - offsetY) :  (cursorCoordinates[1] + (lineHeightInPixels * 2) + offsetY);

        setWidgetSpecs(popupY, isOnTop);
    }

    /**
     * This method can be overriden in order to change the QuickActions being
     * displayed with respect to its layout. This method is called before
     * {@link #onMeasureAndLayout(int[], int, View)}.
     */
    protected void populateQuickActions(List<QuickAction> quickActions)
    {
        // show() passes mQuickActions itself, so this assignment is a no-op there; a subclass
        // passing another list replaces it.
        mQuickActions = quickActions;

        final LayoutInflater inflater = LayoutInflater.from(getContext());
        TextView menuItem;
        for (QuickAction quickAction : quickActions) {
            menuItem = (TextView) inflater.inflate(R.layout.gd_quick_action_bar_item, mQuickActionItems, false);
            menuItem.setText(quickAction.mTitle);
            menuItem.setCompoundDrawablesWithIntrinsicBounds(null, quickAction.mDrawable, null, null);
            menuItem.setOnClickListener(mClickHandlerInternal);
            mQuickActionItems.addView(menuItem);
            // A weak reference avoids the QuickAction keeping the view alive. The click handler
            // matches clicks against this reference.
            quickAction.mView = new WeakReference<View>(menuItem);
        }
    }


    protected void onClearQuickActions()
    {
        mQuickActionItems.removeAllViews();
    }

    /**
     * Realign QuickAction contents
     */
    public void realign() {
    	
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1.
     */
    public QuickAction getQuickAction(int position)
    {
        return mQuickActions.get(position);
    }

    public boolean isEmpty()
    {
        return mQuickActions.size() == 0;
    }
}
