// Stand-in for the SimpleTooltip library (io.github.douglasjunior.androidSimpleTooltip), which no registry here serves: only the members the app calls.
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A text tip shown in a PopupWindow next to an anchor view, with a small arrow pointing at it.
 * Gravity.TOP puts it above the anchor, any other gravity below. A touch on the tip closes it, and
 * so does a touch outside when dismissOnOutsideTouch is set. animated and transparentOverlay are
 * accepted: the tip is never animated and draws no overlay.
 */
public class SimpleTooltip {
    private static final int ARROW_DP = 10;

    private final View anchorView;
    private final PopupWindow popupWindow;
    private final boolean onTop;

    private SimpleTooltip(Builder builder) {
        Context context = builder.context;
        anchorView = builder.anchorView;
        onTop = builder.gravity == Gravity.TOP;
        int arrowSize = (int) (ARROW_DP * context.getResources().getDisplayMetrics().density);

        TextView textView = new TextView(context);
        textView.setText(builder.text);
        textView.setTextColor(builder.textColor);
        textView.setBackgroundColor(builder.backgroundColor);
        textView.setPadding(arrowSize, arrowSize, arrowSize, arrowSize);

        Path path = new Path();
        if (onTop) {
            path.moveTo(0, 0);
            path.lineTo(2, 0);
            path.lineTo(1, 1);
        } else {
            path.moveTo(1, 0);
            path.lineTo(2, 1);
            path.lineTo(0, 1);
        }
        path.close();
        ShapeDrawable arrowShape = new ShapeDrawable(new PathShape(path, 2, 1));
        arrowShape.getPaint().setColor(builder.arrowColor);
        View arrow = new View(context);
        arrow.setBackground(arrowShape);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(2 * arrowSize, arrowSize);
        arrowParams.gravity = Gravity.CENTER_HORIZONTAL;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content.addView(arrow, onTop ? 1 : 0, arrowParams);
        content.setOnClickListener(v -> dismiss());

        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
        popupWindow.setFocusable(builder.dismissOnOutsideTouch);
    }

    /**
     * Shows the tip centred on the anchor, below it or, with Gravity.TOP, above it.
     */
    public void show() {
        View content = popupWindow.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int xOff = (anchorView.getWidth() - content.getMeasuredWidth()) / 2;
        int yOff = onTop ? -(anchorView.getHeight() + content.getMeasuredHeight()) : 0;
        popupWindow.showAsDropDown(anchorView, xOff, yOff);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int arrowColor = Color.BLACK;
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder arrowColor(int arrowColor) {
            this.arrowColor = arrowColor;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismissOnOutsideTouch) {
            this.dismissOnOutsideTouch = dismissOnOutsideTouch;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            return this;
        }

        /**
         * The anchor is required: show() places the tip against it.
         */
        public SimpleTooltip build() {
            // The library's builder also rejects a null context with IllegalArgumentException, but
            // this stub checks only the anchor, so a null context fails later with a
            // NullPointerException at getResources() in the constructor.
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not specified.");
            }
            return new SimpleTooltip(this);
        }
    }
}
