package it.brasabex.guielementlibrary.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: id, title and icon. A new item is active and not sticky, so a click
 * notifies the listener and closes the popup.
 */
public class ActionItem {
    private final int actionId;
    private String title;
    private final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the stored title changes; the shown popup picks it up at the next redraw, as
     * QuickAction.setActionItemWithId does.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isSticky() {
        return false;
    }

    /**
     * Items built from (id, title, icon) carry no operation, so it is empty.
     */
    public String getOperation() {
        return "";
    }
}
