/*
 * Runs the app's launcher activity under Robolectric as if on a phone that can make a managed
 * profile, then dumps what a user would see. It resolves the activity class from the manifest's
 * launch intent, builds it through setup, and drains the main looper. It then walks the window's
 * view tree, does the same for a dialog that is still showing, and renders the decor view to an
 * image.
 */
package dev.subprofile.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): plays the phone, which opens the launcher activity from the
 * manifest, on a device that supports managed profiles and allows one to be made. Prints the
 * screen's texts and any open dialog, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Dpm.class, Phone.Launcher.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both switches are set before the activity is built, so its first onCreate and onResume
        // already see a device able to provision a profile.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        Phone.provisioningAllowed = true;

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so no activity name is hard-coded;
        // asSubclass throws ClassCastException if that component is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted during setup so the dump shows the settled screen and any dialog it
        // opened.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName());
        print(screen);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        // Uses the decor view's laid-out size; createBitmap throws if either side is zero. The
        // NATIVE graphics mode on the class makes draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path, so the target folder must exist under the working directory or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== wrote target/screen.png");
    }

    // Depth-first in child order; returning early on a view that is not visible skips its whole
    // subtree. Buttons print too, since they are TextViews.
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
