/*
 * Draws turno headers over a RecyclerView, driven entirely by SectionCallback; when useDecoration
 * is false it neither offsets nor draws. getItemOffsets reserves 20dp above rows marked as
 * sections. onDrawOver inflates and measures one header view on first use, then for each visible
 * child rebinds its text and selected state and draws it above that child.
 */
package it.brasabex.mobipos_order.adapters.movristo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.brasabex.mobipos_order.R;
import it.brasabex.utilslibrary.Utils;

public class RistoDecorationTurno extends RecyclerView.ItemDecoration {

    /**
     * When true, a header is clamped so it never goes above the top of the list.
     */
    private final boolean sticky;
    private final SectionCallback sectionCallback;
    private final Context context;
    private TextView txtTurno;
    private View headerView;

    public interface SectionCallback {

        boolean useDecoration();

        boolean isSection(int position);

        String getSectionHeaderName(Context context, int position);

        boolean isTurnoSelected(int position);

        int getTurno(int position);
    }

    public RistoDecorationTurno(Context context, boolean sticky, SectionCallback sectionCallback) {
        this.context = context;
        this.sticky = sticky;
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        if (sectionCallback.useDecoration()) {
            if (sectionCallback.isSection(pos)) {
                outRect.top = Utils.dpToPx(20);
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The -2 start lets the first child pass the turno check for any turno of -2 or higher.
        int previousHeaderTurno = -2;
        String previousHeaderName = "";
        if (sectionCallback.useDecoration()) {
            // The one header view is created and measured once, against the parent size at that
            // moment, and reused for every child.
            if (headerView == null) {
                headerView = inflateHeader(parent);
                txtTurno = headerView.findViewById(R.id.txtTurno);
                fixLayoutSize(headerView, parent);
            }
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int pos = parent.getChildAdapterPosition(child);
                String header = sectionCallback.getSectionHeaderName(context, pos);
                // Text and selection are set before the checks because the single shared view is
                // redrawn per child.
                txtTurno.setText(header);
                txtTurno.setSelected(sectionCallback.isTurnoSelected(pos));
                // Drawing stops at the first child whose turno is lower than the previous child's:
                // turni 1, 2, 1 stop at the third child.
                if (previousHeaderTurno > sectionCallback.getTurno(pos)) {
                    return;
                }
                // Draws when the header text changes from the previous child's, ignoring case, or
                // when the callback marks the position as a section.
                if (!previousHeaderName.equalsIgnoreCase(header) || (sectionCallback.isSection(pos))) {
                    drawHeader(c, child, headerView);
                }
                previousHeaderName = header;
                previousHeaderTurno = sectionCallback.getTurno(pos);
            }
        }
    }

    /**
     * Moves the canvas so the header's bottom meets the child's top. With child top 10 and header
     * height 50, sticky draws at 0 while non-sticky draws at -40, partly off-screen. save/restore
     * keeps the translation from affecting later drawing.
     */
    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        int headerHeight = headerView.getHeight();
        if (sticky) {
            c.translate(0, Math.max(0, child.getTop() - headerHeight));
        } else {
            c.translate(0, child.getTop() - headerHeight);
        }
        headerView.draw(c);
        c.restore();
    }

    /**
     * A view never added to a hierarchy has no size, so it is measured and laid out by hand. Width
     * is EXACTLY the parent width minus horizontal padding, subject to the layout width. Height is
     * UNSPECIFIED so the header takes its natural height.
     */
    public void fixLayoutSize(View view, ViewGroup parent) {

        // Specs for parent (RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        // Specs for children (headers)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                view.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                view.getLayoutParams().height);

        view.measure(childWidthSpec, childHeightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    private View inflateHeader(RecyclerView parent) {
        // Inflating with the parent and attach false gives the header layout params for
        // fixLayoutSize without adding it to the list.
        return LayoutInflater.from(context).inflate(R.layout.risto_listview_header, parent, false);
    }
}
