/*
 * A popup holding a strip, list or grid of action item views, with an optional text label, shown
 * above or below an anchor view with an arrow pointing at it. The constructor picks a layout by
 * orientation and inflates it through setRootViewId, which caches the child views later methods
 * use. addActionItem stores each view in actionItems and places it through addView, and redraw
 * rebuilds the track from that list. show sets visibility, measures the content, picks a position,
 * caps the scroller height when space is short, then sets the arrow and animation before showing
 * the window.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import it.brasabex.guielementlibrary.quickaction.PopupWindows;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * T is the element type subclasses accept in addActionItem(ArrayList<T>), where they turn elements
 * into views.
 */
public abstract class QuickViewBars<T> extends PopupWindows implements PopupWindow.OnDismissListener {

    /**
     * Kept apart from the TextView because show reads it to decide whether there is anything to
     * display and whether the label row is visible.
     */
    private String label;
    /**
     * Carried for callers only; nothing in this class reads it.
     */
    protected Object customData;

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    private TextView txtLabelQuick;
    /**
     * HORIZONTAL inflates popup_horizontal, while VERTICAL and GRID both inflate popup_vertical.
     */
    public static final int HORIZONTAL = 0;
    /**
     * Vertical orientation.
     */
    public static final int VERTICAL = 1;

    /**
     * Items go into horizontal rows of four, stacked inside the vertical track.
     */
    public static final int GRID = 2;
    /**
     * Animates the growing flow from the left of the screen to the right.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;

    /**
     * Animates the growing flow from the right of the screen to the left.
     */
    public static final int ANIM_GROW_FROM_RIGHT = 2;

    /**
     * Animates the growing flow from the center of the screen.
     */
    public static final int ANIM_GROW_FROM_CENTER = 3;

    /**
     * Animates the growing flow with reflect options.
     */
    public static final int ANIM_REFLECT = 4;

    /**
     * Animation based on quick action position.
     */
    public static final int ANIM_AUTO = 5;

    protected View anchorView;

    /**
     * Set on the first show from the measured width and reused afterwards, so later content
     * changes do not change the width used for positioning.
     */
    protected int rootWidth = 0;

    protected final int mOrientation;

    protected int mAnimStyle;

    /**
     * Both counters start at 0, go back to 0 in redraw and go up by one per addView.
     */
    protected int mChildPos;

    /**
     * Outside grid mode this is the track index of the next item. In grid mode it decides when a
     * new row starts.
     */
    protected int mInsertPos;

    protected OnDismissListener mDismissListener;

    protected OnActionItemClickListener mItemClickListener;

    protected final boolean dismissQuick;

    protected final List<View> actionItems = new ArrayList<>();

    protected final LayoutInflater mInflater;
    /**
     * ll is the grid row currently being filled.
     */
    protected LinearLayout llLabelQuick, ll;
    private View mRootView, viewLabel;

    protected FrameLayout mScroller;
    protected ImageView mArrowUp;

    protected ImageView mArrowDown;
    protected ViewGroup mTrack;

    /**
     * Reset to false on each show. While it is true, onDismiss does not call the caller's
     * listener.
     */
    protected boolean mDidAction;

    public QuickViewBars(Context context, int orientation) {
        this(context, orientation, true);
    }

    public QuickViewBars(Context context, int orientation, boolean dismissQuick) {
        super(context);
        this.dismissQuick = dismissQuick;
        mOrientation = orientation;
        // The inflater must exist before setRootViewId runs on the next lines, since that method
        // inflates with it.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if ((orientation == VERTICAL) || (orientation == GRID))
            setRootViewId(R.layout.popup_vertical);
        else
            setRootViewId(R.layout.popup_horizontal);
        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;
    }

    public QuickViewBars(Context context) {
        this(context, VERTICAL);
    }


    public void redraw() {
        // Both counters are reset along with the track, so grid rows are rebuilt from the first
        // item.
        mTrack.removeAllViews();
        mChildPos = 0;
        mInsertPos = 0;
        if (actionItems != null) {
            for (View aActionItems : actionItems) {
                // A view can have only one parent, so each item is detached from its old row or
                // track before it is re-added.
                if (aActionItems.getParent() instanceof ViewGroup) {
                    ((ViewGroup) aActionItems.getParent()).removeView(aActionItems);
                }
                addView(aActionItems);
            }
        }
    }

    public void setLabel(String text) {
        this.label = text;
        // Before any layout is inflated only the field is stored. show sets the label row
        // visibility again from it.
        if (txtLabelQuick != null) {
            if(StringUtils.isNotEmpty(text)) {
                txtLabelQuick.setText(Utils.splitRowLenght(text, 40));
                llLabelQuick.setVisibility(View.VISIBLE);
            } else {
                llLabelQuick.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Add action items
     *
     * @param actionItem items to add
     */

    public abstract void addActionItem(ArrayList<T> actionItem);

    /**
     * Only the list is emptied. Views already in the track stay until redraw or a new root layout.
     */
    public void clearActionItems() {
        actionItems.clear();
    }

    public boolean actionItemsEmpty(){
        return actionItems.isEmpty();
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, so check actionItemsEmpty first.
     */
    public View getFirstView(){
        return actionItems.get(0);
    }

    /**
     * Set root view.
     *
     */
    public void setRootViewId(int id) {
        // Inflated without a parent, which is why layout params are set by hand below. A new root
        // drops the views already added, and redraw can put them back.
        mRootView = mInflater.inflate(id, null);
        mTrack = (ViewGroup) mRootView.findViewById(R.id.tracks);

        mArrowDown = (ImageView) mRootView.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) mRootView.findViewById(R.id.arrow_up);

        viewLabel = mRootView.findViewById(R.id.viewLabel);
        llLabelQuick = (LinearLayout) mRootView.findViewById(R.id.llLabelQuick);
        mScroller = (FrameLayout) mRootView.findViewById(R.id.scroller);

        txtLabelQuick = (TextView) mRootView.findViewById(R.id.txtLabelQuick);
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(mRootView);
    }

    /**
     * Set animation style
     *
     *
     */
    public void setAnimStyle(int mAnimStyle) {
        this.mAnimStyle = mAnimStyle;
    }

    /**
     * Set listener on an item.
     *
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * Add action item
     *
     * @param view action item view
     */

    public void addActionItem(View view) {
        // The item goes into the list, so redraw can rebuild it, and into the current layout right
        // away.
        actionItems.add(view);
        addView(view);
    }

    private void addView(View view) {

        if(mOrientation == GRID) {
            // grid mode: a new horizontal row every 4 items
            if (mInsertPos % 4 == 0) {
                ll = new LinearLayout(mContext);
                ll.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ll.setOrientation(LinearLayout.HORIZONTAL);
                mTrack.addView(ll);
            }
            ll.addView(view);
        } else {
            // mInsertPos equals the number of views added since the last reset, so items are
            // appended in order.
            mTrack.addView(view, mInsertPos);
        }
        mChildPos++;
        mInsertPos++;
    }

    public View getAnchorView() {
        return anchorView;
    }

    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom
     * of anchor view.
     *
     */
    public void show(View anchor) {
        show(anchor, 0);
    }
    /**
     * A maxWidth of 0 means the display width. Otherwise the anchor's horizontal coordinates are
     * scaled into that width.
     */
    public void show (View anchor, int maxWidth) {
        // With no items and no label, the method returns without showing anything.
        if ((actionItems == null || actionItems.isEmpty()) && StringUtils.isEmpty(label)) return;

        mScroller.setVisibility(actionItems == null || actionItems.isEmpty() ? View.GONE : View.VISIBLE);
        // The view between label and items shows only when both are present.
        viewLabel.setVisibility(actionItems == null || actionItems.isEmpty() || StringUtils.isEmpty(label) ? View.GONE : View.VISIBLE);
        llLabelQuick.setVisibility(StringUtils.isEmpty(label) ? View.GONE : View.VISIBLE);

        preShow();
        mDidAction = false;

        int xPos, yPos, arrowPos;

        int[] location = new int[2];

        anchorView = anchor;

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0]
                + anchor.getWidth(), location[1] + anchor.getHeight());

        mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight = mRootView.getMeasuredHeight();

        // The cached width is reused, so an item list that grows or shrinks later does not change
        // the computed position.
        if (rootWidth == 0) {
            rootWidth = mRootView.getMeasuredWidth();
        }

        int screenWidth = maxWidth == 0 ? mWindowManager.getDefaultDisplay().getWidth() : maxWidth;
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        int centerX = anchorRect.centerX();
        xPos = anchorRect.left;

        if (maxWidth != 0) {
            // Example: a display 1080 wide, maxWidth 720 and anchor centre 540 give centerX =
            // 540/1080*720 = 360.
            centerX = (int) ((((double)anchorRect.centerX()) / mWindowManager.getDefaultDisplay().getWidth()) * maxWidth);
            xPos = (int) ((((double) anchorRect.left)/mWindowManager.getDefaultDisplay().getWidth()) * maxWidth);
        }
        // Past the right edge, the popup is shifted so its right edge lines up with the anchor's
        // right edge, clamped at 0. Example: screen 1080, xPos 900, rootWidth 300, anchor width
        // 100 gives 900-200 = 700, and the right edge at 1000 matches the anchor's. Otherwise, an
        // anchor wider than the popup gets the popup centred on it.
        if ((xPos + rootWidth) > screenWidth) {
            xPos = xPos - (rootWidth - anchor.getWidth());
            xPos = (xPos < 0) ? 0 : xPos;
        } else if (anchor.getWidth() > rootWidth) {
            xPos = centerX - (rootWidth / 2);
        }

        // The arrow offset is relative to the popup's left edge.
        arrowPos = centerX - xPos;

        // The popup goes on whichever side of the anchor has more vertical space, and ties go
        // below.
        boolean onTop = (anchorRect.top > (screenHeight - anchorRect.bottom));


        if (onTop) {
            // When the content is taller than the space above, the scroller height is capped and
            // the popup is placed 15 px from the top.
            if (rootHeight > anchorRect.top) {
                mScroller.getLayoutParams().height = anchorRect.top - anchor.getHeight();
                yPos = 15;
            } else {
                yPos = anchorRect.top - rootHeight;
            }
        } else {
            yPos = anchorRect.bottom;
            // Below the anchor, the scroller is capped to the height left under it.
            if (rootHeight > (screenHeight - anchorRect.bottom)) {
                mScroller.getLayoutParams().height = screenHeight - anchorRect.bottom;
            }
        }

        // A popup above the anchor points down at it, and one below points up.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), arrowPos);

        setAnimationStyle(screenWidth, centerX, onTop);
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);

    }

    /**
     * Set animation style
     *
     * @param screenWidth screen width
     * @param onTop       flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor and vice versa
     */
    protected void setAnimationStyle(int screenWidth, int requestedX,
                                     boolean onTop) {

        // With ANIM_AUTO the popup centre is bucketed by screen quarters. Example: width 1080
        // gives 270 and 810, so 200 is Left, 500 is Center and 900 is Right. Values not listed in
        // the switch leave the window's animation unchanged.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;
        switch (mAnimStyle) {
            case ANIM_GROW_FROM_LEFT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;

            case ANIM_GROW_FROM_RIGHT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;

            case ANIM_GROW_FROM_CENTER:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                break;

            case ANIM_REFLECT:
                mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
                break;

            case ANIM_AUTO:
                if (arrowPos <= screenWidth / 4) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }

                break;
        }
    }

    /**
     * Show arrow
     *
     * @param whichArrow id of the arrow to show
     * @param requestedX arrow position
     */
    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        // The up arrow's measured width is used to centre either arrow.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow.getLayoutParams();
        param.leftMargin = requestedX - arrowWidth / 2;
        // INVISIBLE keeps the unused arrow's space in the layout, unlike GONE.
        hideArrow.setVisibility(View.INVISIBLE);

    }

    /**
     * Set listener on window dismissed.
     *
     */
    public void setOnDismissListener(OnDismissListener listener) {
        // Registers this object with the window so onDismiss below runs, then stores the caller's
        // listener for it to forward.
        setOnDismissListener(this);
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // The caller hears of a dismissal only when mDidAction is still false.
        if(!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    /**
     * Listener for item click
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickViewBars source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     */
    public interface OnDismissListener {
        void onDismiss();
    }

}
