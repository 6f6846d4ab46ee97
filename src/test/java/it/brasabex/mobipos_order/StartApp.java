package it.brasabex.mobipos_order;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import it.brasabex.mobipos_order.activities.ConfigurationActivity;
import it.brasabex.mobipos_order.activities.LoginActivity;
import standin.pos.PosServer;
import standin.pos.StandIns;

/**
 * The start command (README): starts the stand-in POS server on this machine and the card-terminal,
 * ECR and payment-service stand-ins its restaurant names, points the app's discovery and Fabrick
 * settings at them, launches SplashScreen under Robolectric, prints the screen it reached and saves
 * a picture of it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PosServer server = new PosServer(2000, 8888);
        server.start();
        StandIns standIns = null;
        try {
            standIns = App.standIns(server);
            System.out.println(standIns);
            Activity splash = StartTest.start();
            Activity reached = Screens.follow(splash, ConfigurationActivity.class);
            if (reached == null)
                reached = Screens.follow(splash, LoginActivity.class);
            if (reached == null)
                reached = splash;
            Screens.settle(0);
            System.out.println("Screen reached: " + reached.getClass().getSimpleName());
            System.out.println(Screens.text(reached.getWindow().getDecorView()) + Screens.dialogText());
            save(reached, new File("target/start.png"));
            System.out.println("Saved target/start.png");
        } finally {
            server.stop();
            if (standIns != null) standIns.stop();
        }
    }

    /** Draws the activity's window and, over it, the dialog showing last. */
    static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
