package it.brasabex.mobipos_order;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Helpers shared by the tests: idling the loopers, following started activities, finding and clicking views, reading dialogs. */
public final class Screens {
    private Screens() {
    }

    /**
     * Runs the main looper (advancing its clock 100 ms a round) until the AsyncTasks started so far
     * have finished and posted their results: three quiet rounds in a row, at least millis of real
     * time, and at most 30 s more.
     */
    public static void settle(long millis) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long start = System.currentTimeMillis();
        int quiet = 0;
        while (System.currentTimeMillis() - start < millis + 30000) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            if (quiet >= 3 && System.currentTimeMillis() - start >= millis)
                return;
            pause(20);
        }
    }

    /**
     * Runs the main looper (advancing its clock 100 ms a round) until condition holds, at most
     * timeoutMillis of real time; whether it holds. Unlike settle it does not wait for the AsyncTasks
     * (a payment task polls its terminal until the waiter answers).
     */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) {
        for (long end = System.currentTimeMillis() + timeoutMillis; !condition.getAsBoolean(); pause(20)) {
            if (System.currentTimeMillis() >= end)
                return false;
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /** The first view the supplier gives, running the main looper between tries (at most timeoutMillis), or null. */
    public static View awaitView(Supplier<View> view, long timeoutMillis) {
        View[] found = new View[1];
        await(() -> (found[0] = view.get()) != null, timeoutMillis);
        return found[0];
    }

    /** Lets the app work until the dialog shown last says text (at most timeoutMillis); fails, telling what it shows, if not. */
    public static void awaitDialogText(String text, long timeoutMillis) {
        if (!await(() -> dialogText().contains(text), timeoutMillis))
            throw new AssertionError("expected \"" + text + "\", shown: " + dialogText());
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts the activity that the given one started last, or null. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName()))
            return null;
        ActivityController<T> c = Robolectric.buildActivity(expected, next);
        return c.setup().get();
    }

    /** All the text shown by the dialog opened last, joined by new lines. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : text(d.getWindow().getDecorView());
    }

    public static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view in root's tree (root, then its children depth first) that p accepts, or null. */
    public static View find(View root, Predicate<View> p) {
        if (p.test(root))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = find(((ViewGroup) root).getChildAt(i), p);
                if (f != null)
                    return f;
            }
        return null;
    }

    /** The shown TextView under root whose text is exactly text, or null. */
    public static View find(View root, String text) {
        return find(root, v -> shows(v, text));
    }

    private static boolean shows(View v, String text) {
        return v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText());
    }

    /**
     * The first view p accepts where the waiter looks: the open popup, the showing dialogs (newest
     * first), else the screen; waiting up to 10 s for the app to show one. Null if none shows.
     */
    private static View anywhere(Activity screen, Predicate<View> p) {
        return awaitView(() -> {
            PopupWindow w = popupWindow();
            View f = w != null && w.isShowing() ? find(w.getContentView(), p) : null;
            List<Dialog> ds = ShadowDialog.getShownDialogs();
            for (int k = ds.size() - 1; f == null && k >= 0; k--)
                if (ds.get(k).isShowing())
                    f = find(ds.get(k).getWindow().getDecorView(), p);
            return f != null ? f : find(screen.getWindow().getDecorView(), p);
        }, 10000);
    }

    /** The first view p accepts in the open popup, the showing dialogs (newest first) or the screen, once shown; fails if none. */
    public static View findAnywhere(Activity screen, Predicate<View> p) {
        View v = anywhere(screen, p);
        assertNotNull("not shown", v);
        return v;
    }

    /** What shows this text in the open popup, the showing dialogs (newest first) or the screen, once shown; fails if nothing. */
    public static View findAnywhere(Activity screen, String text) {
        View v = anywhere(screen, f -> shows(f, text));
        assertNotNull("no view shows " + text, v);
        return v;
    }

    /** The view with this id in the open popup, the showing dialogs (newest first) or the screen, once shown; fails if none. */
    public static View findAnywhere(Activity screen, int id) {
        View v = anywhere(screen, f -> f.getId() == id);
        assertNotNull("no view with id " + screen.getResources().getResourceEntryName(id), v);
        return v;
    }

    /** Clicks what shows this text (or its nearest parent that takes the click) in the popup, the dialogs or the screen. */
    public static void clickAnywhere(Activity screen, String text) {
        App.click(clickable(findAnywhere(screen, text)));
    }

    /** Clicks the view with this id in the open popup, the showing dialogs (newest first) or the screen. */
    public static void clickAnywhere(Activity screen, int id) {
        App.click(findAnywhere(screen, id));
    }

    /** The nearest view that takes the click around the one showing text under root, once it shows (at most 10 s). */
    public static View clickableText(View root, String text) {
        View v = awaitView(() -> find(root, text), 10000);
        assertNotNull("no view shows " + text, v);
        return clickable(v);
    }

    /** Clicks the nearest clickable view around the text shown under root and lets the app answer. */
    public static void clickText(View root, String text) {
        App.click(clickableText(root, text));
    }

    /** Clicks the nearest clickable view around the text shown in the dialog on top and lets the app answer. */
    public static void clickText(String text) {
        View v = awaitView(() -> topDialog() == null ? null : find(dialogView(), text), 10000);
        assertNotNull("no dialog shows " + text, v);
        App.click(clickable(v));
    }

    /** The view itself or, if it takes no clicks, its nearest parent that does. */
    private static View clickable(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View)
            v = (View) v.getParent();
        return v;
    }

    /** The QuickAction popup shown last, or null. */
    public static PopupWindow popupWindow() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The content view of the QuickAction popup shown last. */
    public static View popup() {
        return popupWindow().getContentView();
    }

    /** The dialog on top: the one shown last that is still showing, or null. */
    public static Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing())
                return shown.get(i);
        return null;
    }

    /** The window of the dialog on top. */
    public static View dialogView() {
        Dialog d = topDialog();
        assertNotNull("no dialog shows", d);
        return d.getWindow().getDecorView();
    }

    /** The showing dialog of this class opened last, or null. */
    public static <T extends Dialog> T dialog(Class<T> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (type.isInstance(shown.get(i)) && shown.get(i).isShowing())
                return type.cast(shown.get(i));
        return null;
    }

    /** Clicks the positive button (tag POSITIVE) of the dialog opened last and lets the app answer. */
    public static void confirm() {
        App.click(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("POSITIVE"));
    }
}
