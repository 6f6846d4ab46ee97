/*
 * Builds and shows a popup menu of ActionItem entries anchored to a view, laid out as a horizontal
 * strip, a vertical list or a grid of three or four columns. Items are kept in actionItems, and
 * each gets an inflated view in the track container, either in addActionItem or when redraw
 * rebuilds them all. A click reports the position and action id to an OnActionItemClickListener
 * and, unless the item is sticky, records that an action was taken and may dismiss the popup. show
 * measures the popup against the anchor's visible display frame, places it below or above, clamps
 * it horizontally, points an arrow at the anchor centre and picks an animation. The dismiss
 * listener hears only closings in which no action was taken since the last show.
 */
package it.brasabex.guielementlibrary;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import it.brasabex.guielementlibrary.quickaction.ActionItem;
import it.brasabex.guielementlibrary.quickaction.PopupWindows;
import it.brasabex.utilslibrary.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements both PopupWindow.OnDismissListener and DialogInterface.OnCancelListener so that both
 * ways of closing end in the same mDidAction check.
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener, DialogInterface.OnCancelListener {
    /**
     * Orientation codes. VERTICAL, GRID_X4 and GRID_X3 use the vertical popup layout and any other
     * value uses the horizontal one. Only the two grid codes lay items out in rows.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int GRID_X4 = 2;
    public static final int GRID_X3 = 3;

    /**
     * Animation codes read by setAnimationStyle. ANIM_AUTO, the constructors' default, chooses
     * left, centre or right from where the anchor centre falls across the screen.
     */
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;
    public static final int ANIM_AUTO = 5;

    private View mRootView;
    private View anchorView;
    private View viewLabel;
    private ViewGroup mTrack;
    private ImageView mArrowUp;
    private ImageView mArrowDown;
    /**
     * Must be assigned before setRootViewId runs, because that method inflates through it; both
     * constructors keep this order.
     */
    private final LayoutInflater mInflater;
    private FrameLayout mScroller;
    private TextView txtLabelQuick;
    private LinearLayout llLabelQuick;
    /**
     * Items per grid row: 3 for GRID_X3, otherwise 4. It is only read when the orientation is a
     * grid code.
     */
    private final int gridCount;
    /**
     * Shared by every item's icon tint and text colour, so all items switch colour together on
     * press.
     */
    private final ColorStateList colorStateList;

    private OnActionItemClickListener mItemClickListener;
    private OnDismissListener mDismissListener;
    /**
     * Stored for the caller; nothing in this class reads it.
     */
    private int listPosition;

    private Object customData;

    private final List<ActionItem> actionItems = new ArrayList<>();

    /**
     * Set by a click on a non-sticky item and reset by show. While it is true, onDismiss and
     * onCancel do not notify mDismissListener.
     */
    private boolean mDidAction;
    /**
     * When false, a click still marks the action as done but leaves the popup open.
     */
    private boolean dismissQuick = true;

    private final int mOrientation;
    private int rootWidth = 0;

    private int mAnimStyle;
    /**
     * mChildPos counts item views only and becomes each click handler's pos. mInsertPos also
     * counts separators, so it is the next child index in mTrack (and, in grids, the slot used to
     * start new rows).
     */
    private int mChildPos;
    private int mInsertPos;

    private String label;

    /**
     * Delegates to the two-argument constructor with VERTICAL, so dismissQuick stays true.
     */
    public QuickAction(Context context) {
        this(context, VERTICAL);
    }


    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public boolean isEmpty(){
        return actionItems == null || actionItems.isEmpty();
    }

    /**
     * Linear scan that returns the first item with this id, or null when none matches.
     */
    public ActionItem findActionItem(int actionId){
        for (ActionItem actionItem: actionItems){
            if (actionItem.getActionId()==actionId){
                return actionItem;
            }
        }
        return null;
    }

    /**
     * The comparison calls equals on each item's operation, so the argument may be null but every
     * item checked before a match needs a non-null operation.
     */
    public ActionItem findActionItem(String operation){
        for (ActionItem actionItem: actionItems){
            if (actionItem.getOperation().equals(operation)){
                return actionItem;
            }
        }
        return null;
    }

    /**
     * Only touches the views once setRootViewId has found the label TextView. An empty or null
     * label hides the whole label row; any other text goes through Utils.splitRowLenght with a
     * limit of 40.
     */
    public void setLabel(String label) {
        this.label = label;
        if (txtLabelQuick!=null){
            if (StringUtils.isNotEmpty(label)) {
                txtLabelQuick.setText(Utils.splitRowLenght(label, 40));
                llLabelQuick.setVisibility(View.VISIBLE);
            }else {
                llLabelQuick.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Empties only the list. Item views already added stay in mTrack until redraw or
     * removeActionItems rebuilds or clears them.
     */
    public void clear(){
        if (actionItems!=null) {
            actionItems.clear();
        }
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    /**
     * Same setup as the two-argument constructor, but the caller chooses whether a click on a
     * non-sticky item dismisses the popup.
     */
    public QuickAction(Context context, int orientation, boolean dismiss) {
        super(context);

        this.dismissQuick = dismiss;
        mOrientation = orientation;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Computed for every orientation, but only grid layouts use it.
        gridCount = (orientation == GRID_X3)?3:4;
        if (orientation == VERTICAL || orientation == GRID_X4 || orientation == GRID_X3) {
            setRootViewId(R.layout.popup_vertical);
        }
        else {
            setRootViewId(R.layout.popup_horizontal);
        }

        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;
        // ColorStateList takes the first spec that matches, so the not-pressed state maps to
        // actionQuick and the pressed state falls through to actionQuickPressed.
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_pressed},
                new int[]{android.R.attr.state_pressed}
        };

        final int[] colors = new int[]{
                context.getResources().getColor(R.color.actionQuick),
                context.getResources().getColor(R.color.actionQuickPressed)
        };
        colorStateList = new ColorStateList(states, colors);

    }

    /**
     * Leaves dismissQuick at its initial value of true.
     */
    public QuickAction(Context context, int orientation) {
        super(context);
        mOrientation = orientation;

        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        gridCount = (orientation == GRID_X3)?3:4;
        if (orientation == VERTICAL || orientation == GRID_X4 || orientation == GRID_X3) {
            setRootViewId(R.layout.popup_vertical);
        }
        else {
            setRootViewId(R.layout.popup_horizontal);
        }

        mAnimStyle = ANIM_AUTO;
        mChildPos = 0;
        final int[][] states = new int[][]{
                new int[]{-android.R.attr.state_pressed},
                new int[]{android.R.attr.state_pressed}
        };

        final int[] colors = new int[]{
                context.getResources().getColor(R.color.actionQuick),
                context.getResources().getColor(R.color.actionQuickPressed)
        };
        colorStateList = new ColorStateList(states, colors);

    }

    /**
     * Index into actionItems; List.get throws for an index outside 0..size-1.
     */
    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    /**
     * Same first-match-by-id scan as findActionItem(int).
     */
    public ActionItem getActionItemid(int Id) {
        for (ActionItem actionItem: actionItems){
            if (actionItem.getActionId()==Id) {
                return actionItem;
            }
        }
        return null;
    }

    /**
     * Replaces the popup content with a fresh inflation and re-reads every view reference from it.
     * Items added earlier are not re-added to the new track until redraw runs.
     */
    public void setRootViewId(int id) {
        mRootView = mInflater.inflate(id, null);
        mTrack = mRootView.findViewById(R.id.tracks);
        mArrowDown = mRootView.findViewById(R.id.arrow_down);
        mArrowUp = mRootView.findViewById(R.id.arrow_up);
        mScroller = mRootView.findViewById(R.id.scroller);
        txtLabelQuick = mRootView.findViewById(R.id.txtLabelQuick);
        viewLabel = mRootView.findViewById(R.id.viewLabel);
        llLabelQuick = mRootView.findViewById(R.id.llLabelQuick);

        // Inflating with a null parent gives no layout params, so WRAP_CONTENT is set here before
        // the view becomes the popup content.
        mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(mRootView);
    }

    public void setAnimStyle(int mAnimStyle) {
        this.mAnimStyle = mAnimStyle;
    }


    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }


    /**
     * Replaces the stored item whose id matches and rebuilds every view through redraw.
     */
    public void setActionItemWithId(ActionItem newActionItem) {
        ActionItem actionItem = null;
        // On API 24+ the first matching item is taken, and no match makes get(0) throw. On older
        // versions the loop keeps the last match, and with none indexOf(null) gives -1, so set
        // throws.
        if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N) {
            actionItem = actionItems.stream().filter(ai -> ai.getActionId()==(newActionItem.getActionId())).collect(Collectors.toList()).get(0);
        }else{
            for (ActionItem ai: actionItems){
                if (ai.getActionId()==(newActionItem.getActionId())){
                    actionItem = ai;
                }
            }
        }
        actionItems.set(actionItems.indexOf(actionItem), newActionItem);
        redraw();
    }

    /**
     * Rebuilds mTrack from actionItems, resetting both counters so positions, separators and grid
     * rows come out as if each item had been added again in order.
     */
    public void redraw(){
        mTrack.removeAllViews();
        mChildPos = 0;
        mInsertPos = 0;

        // Unlike setLabel, this toggles the label TextView itself rather than llLabelQuick.
        if (StringUtils.isNotEmpty(label)) {
            txtLabelQuick.setText(Utils.splitRowLenght(label, 40));
            txtLabelQuick.setVisibility(View.VISIBLE);
        }else {
            txtLabelQuick.setVisibility(View.GONE);
        }

        if (actionItems != null) {
            for (ActionItem actionItem: actionItems) {

                final String title = actionItem.getTitle();
                final Drawable icon = actionItem.getIcon();

                View container;

                if ( mOrientation == GRID_X4 || mOrientation == GRID_X3) {
                    container = mInflater.inflate(R.layout.action_item_grid, null);
                    container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                } else {
                    container = mInflater.inflate(R.layout.action_item_horizontal, null);

                }

                final ImageView img = container.findViewById(R.id.iv_icon);

                final AppCompatTextView txt = container.findViewById(R.id.tv_title);

                img.setImageTintList(colorStateList);

                txt.setTextColor(colorStateList);

                txt.setActivated(actionItem.isActive());
                img.setActivated(actionItem.isActive());

                if (icon != null) {
                    img.setImageDrawable(icon);
                } else {
                    img.setVisibility(View.GONE);
                }

                if (title != null) {
                    txt.setText(title);
                } else {
                    txt.setVisibility(View.GONE);
                }

                // Captured per item, so each handler reports the item's index in actionItems at
                // build time.
                final int pos =  mChildPos;
                final int actionId = actionItem.getActionId();

                // Unlike addActionItem, this handler notifies for inactive items too. Like it, it
                // dismisses only when dismissQuick is true.
                container.setOnClickListener(v -> {
                    if (mItemClickListener != null) {
                            mItemClickListener.onItemClick(this, pos, actionId);
                    }

                    // The sticky check reads whatever item sits at pos when clicked, so it follows
                    // replacements made by setActionItemWithId.
                    if (!getActionItem(pos).isSticky()) {
                        mDidAction = true;
                        if (dismissQuick) {
                            dismiss();
                        }
                    }
                });

                container.setFocusable(true);
                container.setClickable(true);

                // A separator goes before every item except the first, and it also advances
                // mInsertPos so the next item lands after it.
                if (mOrientation == HORIZONTAL && mChildPos != 0) {
                    View separator1 = mInflater.inflate(R.layout.horiz_separator, null);
                    separator1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    separator1.setPadding(5, 0, 5, 0);
                    mTrack.addView(separator1, mInsertPos);
                    mInsertPos++;
                }

                if (mOrientation != GRID_X4 && mOrientation != GRID_X3) {
                    mTrack.addView(container, mInsertPos);

                } else {
                    // A new row starts each time mInsertPos is a multiple of gridCount. With
                    // GRID_X3, items 0, 1 and 2 share a row and item 3 opens a new one, which is
                    // then reused through ll.
                    if ((mInsertPos % gridCount) == 0) {
                        ll = new LinearLayout(mContext);
                        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        // QuickAction.HORIZONTAL is 0, the same value as LinearLayout.HORIZONTAL,
                        // so the row lays its items side by side.
                        ll.setOrientation(HORIZONTAL);
                        mTrack.addView(ll);
                    }
                    ll.addView(container);
                }



                mChildPos++;
                mInsertPos++;
            }
        }
    }

    /**
     * Unlike clear, this also removes the views and resets both counters, so the next
     * addActionItem starts a fresh layout.
     */
    public void removeActionItems(){
        actionItems.clear();
        mTrack.removeAllViews();
        mChildPos = 0;
        mInsertPos = 0;
    }

    /**
     * The grid row currently being filled. It is shared by addActionItem and redraw and replaced
     * whenever a new row starts.
     */
    private LinearLayout ll;

    /**
     * Appends the item and builds its view straight away, with the same layout rules as redraw, so
     * items can be added one at a time without a full rebuild.
     */
    public void addActionItem(ActionItem actionItem) {
        actionItems.add(actionItem);

        final String title = actionItem.getTitle();
        final Drawable icon = actionItem.getIcon();

        View container;

        if ( mOrientation == GRID_X4 || mOrientation == GRID_X3) {
            container = mInflater.inflate(R.layout.action_item_grid, null);
            container.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        } else {
            container = mInflater.inflate(R.layout.action_item_horizontal, null);

        }

        final ImageView img = container.findViewById(R.id.iv_icon);

        final AppCompatTextView txt = container.findViewById(R.id.tv_title);

        img.setImageTintList(colorStateList);

        txt.setTextColor(colorStateList);

        txt.setActivated(actionItem.isActive());
        img.setActivated(actionItem.isActive());

        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }

        if (title != null) {
            txt.setText(title);
        } else {
            txt.setVisibility(View.GONE);
        }

        final int pos =  mChildPos;
        final int actionId = actionItem.getActionId();

        container.setOnClickListener(v -> {
                // Inactive items do not notify the listener, but a click on one still counts as an
                // action and can dismiss the popup.
                if (mItemClickListener != null && actionItem.isActive()) {
                        mItemClickListener.onItemClick(this, pos, actionId);
                }

                if (!getActionItem(pos).isSticky()) {
                    mDidAction = true;
                    if (dismissQuick) {
                        dismiss();
                    }
                }
        });

        container.setFocusable(true);
        container.setClickable(true);

        if (mOrientation == HORIZONTAL && mChildPos != 0) {
            View separator1 = mInflater.inflate(R.layout.horiz_separator, null);
            separator1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            separator1.setPadding(5, 0, 5, 0);
            mTrack.addView(separator1, mInsertPos);
            mInsertPos++;
        }

        if (mOrientation != GRID_X4 && mOrientation != GRID_X3) {
            mTrack.addView(container, mInsertPos);

        } else {
            if ((mInsertPos % gridCount) == 0) {
                ll = new LinearLayout(mContext);
                ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                ll.setOrientation(HORIZONTAL);
                mTrack.addView(ll);
            }
            ll.addView(container);
        }



        mChildPos++;
        mInsertPos++;

    }

    public View getAnchorView(){
        return anchorView;
    }

    public void show(View anchor) {
        // With neither items nor a label there is nothing to show, so the popup is not opened.
        if ((actionItems == null || actionItems.isEmpty()) && StringUtils.isEmpty(label)){
            return;
        }
        // The scroller is hidden when there are no items. The view between the label and the items
        // appears only when both are present.
        mScroller.setVisibility((actionItems == null || actionItems.isEmpty()) ? View.GONE : View.VISIBLE);
        viewLabel.setVisibility((actionItems == null || actionItems.isEmpty() || StringUtils.isEmpty(label)) ? View.GONE : View.VISIBLE);
        llLabelQuick.setVisibility(StringUtils.isEmpty(label)? View.GONE:View.VISIBLE);
        preShow();

        // Reset for every showing, so a dismissal without a click reaches mDismissListener again.
        mDidAction = false;

        anchorView = anchor;

        int xPos, yPos;

        // Width and height are reset to WRAP_CONTENT on each show.
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        Rect displayFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(displayFrame);


        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());


        // Measuring with AT_MOST the visible frame size gives the popup's natural size, capped at
        // the space the window can show.
        mRootView.measure(
                View.MeasureSpec.makeMeasureSpec(displayFrame.width(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(displayFrame.height(), View.MeasureSpec.AT_MOST)
        );

        // Despite the names, these hold the popup's measured size, not the anchor's.
        final int anchorWidth = mRootView.getMeasuredWidth();
        final int anchorHeight = mRootView.getMeasuredHeight();


        // Space between the anchor and the top or bottom of the visible frame. It is negative if
        // the anchor extends past that edge.
        final int spaceAbove = anchorRect.top - displayFrame.top;
        final int spaceBelow = displayFrame.bottom - anchorRect.bottom;

        // Define screen margins (dp to px)
        final int margin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8, anchor.getContext().getResources().getDisplayMetrics()
        );

        // Compute desired X
        int desiredX = anchorRect.centerX() - (anchorWidth / 2);
        // Clamps the popup inside the frame with a margin on each side. For example, with a frame
        // from 0 to 1080, a 24 px margin, a 400 px popup and an anchor centred at 100, desiredX is
        // -100 and is raised to 24. If the popup is wider than the frame minus both margins, the
        // left bound wins.
        xPos = Math.max(
                displayFrame.left + margin,
                Math.min(
                        desiredX,
                        displayFrame.right - anchorWidth - margin
                )
        );


        boolean onTop = false;
        // Below is preferred. Above is used only if the popup does not fit below but does fit
        // above.
        if (anchorHeight <= spaceBelow) {
            yPos = anchorRect.bottom;
        } else if (anchorHeight <= spaceAbove) {
            // Place above
            yPos = anchorRect.top - anchorHeight;
            onTop = true;
        } else {
            // When it fits on neither side, the larger side is used, with ties going below. The
            // scroller's height is capped at that side's space so the items scroll.
            if (spaceAbove > spaceBelow) {
                onTop = true;
            }
            if (onTop) {
                yPos = Math.max(displayFrame.top, anchorRect.top - anchorHeight);
                setMaxHeight(mScroller, spaceAbove);
            } else {
                yPos = anchorRect.bottom;
                setMaxHeight(mScroller, spaceBelow);
            }
        }

        // The arrow offset is measured from the popup's left edge. In the example above it is 100
        // - 24 = 76.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX()-xPos);

        // Passes the anchor centre in screen coordinates, not the popup-relative offset given to
        // showArrow.
        setAnimationStyle(displayFrame.width(), anchorRect.centerX(), onTop);
        // Clipping stays on, so the window is kept within the screen.
        mWindow.setClippingEnabled(true);
        // showAtLocation places the popup relative to the anchor's window, so the screen position
        // is shifted back by that window's origin.
        int[] windowLocation = new int[2];
        anchor.getLocationInWindow(windowLocation);
        mWindow.showAtLocation(anchor.getRootView(), Gravity.START | Gravity.TOP, xPos - location[0] + windowLocation[0], yPos - location[1] + windowLocation[1]);


    }


    /**
     * Negative space is clamped to 0. Nothing happens if the view has no layout params yet.
     */
    private void setMaxHeight(View view, int i) {
        if (i<=0){
            i=0;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params != null) {
            params.height = i;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Set animation style
     *
     * @param screenWidth screen width
     * @param requestedX distance from left edge
     * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
     * and vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // requestedX here is the anchor centre in screen coordinates, not relative to the popup.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

        // Any value other than these five codes matches no case and leaves the window's current
        // animation unchanged.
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
                // With a 1080 px screen the thresholds are 270 and 810: an arrowPos of 270 or less
                // grows from the left, from 271 to 809 grows from the centre, and 810 or more
                // grows from the right.
                if (arrowPos <= screenWidth /4) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } else if (arrowPos > screenWidth /4 && arrowPos < 3 * (screenWidth /4)) {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                } else {
                    mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }

                break;
        }
    }

    /**
     * @param whichArrow arrow type resource id
     * @param requestedX distance from the popup's left edge
     */
    private void showArrow(int whichArrow, int requestedX) {
        // Any id other than arrow_up selects the down arrow.
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        // The up arrow's width is used for both arrows, so both are expected to have the same
        // measured width.
        final int arrowWidth = mArrowUp.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();

        // Centres the arrow on requestedX. With an offset of 76 and a 30 px arrow, the left margin
        // is 61.
        param.leftMargin = requestedX - arrowWidth / 2;

        // INVISIBLE rather than GONE keeps the hidden arrow's space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Hands this object, as a PopupWindow.OnDismissListener, to the inherited overload so that
     * onDismiss below runs when the window closes. The caller's listener is then only reached
     * through the mDidAction filter.
     */
    public void setOnDismissListener(OnDismissListener listener) {
        setOnDismissListener(this);
        mDismissListener = listener;
    }

    @Override
    public void onDismiss() {
        // Forwards only when no click since the last show has marked an action as done.
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Same filter as onDismiss, so a cancel reaches the caller through the same listener.
        if (!mDidAction && mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }


    public interface OnActionItemClickListener {
        /**
         * pos is the item's index in actionItems when its view was built, and actionId is that
         * item's id.
         */
        public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Called with no arguments, and only for closings without a completed action.
     */
    public interface OnDismissListener {
        public abstract void onDismiss();
    }
}
