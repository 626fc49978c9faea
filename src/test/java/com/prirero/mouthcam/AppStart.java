package com.prirero.mouthcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirero.mouthcam.v2.internal.NetworkStatusManager;
import com.prirero.mouthcam.v2.internal.NetworkStatusManager.NetworkState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the manifest's launcher activity against the stand-in
 * server, follows the screens it opens (granting the permissions when asked, as a user does),
 * prints each screen's texts and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = TestSupport.setUp();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("API server: " + TestSupport.baseUrl());
        // Follows at most five screens, and stops early once a screen opens no further screen.
        for (int step = 0; intent != null && step < 5; step++) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            TestSupport.waitFor(() -> true);
            show(activity, step);
            if (activity instanceof PermissionActivity) {
                // Granted before the click, so the gate finds every permission already held and
                // moves on.
                TestSupport.grantHomePermissions(app);
                activity.findViewById(R.id.btn_grant_permissions).performClick();
            }
            // The screen started first comes first (a later one, such as Login, is opened again by
            // the screens that follow); the permission request is answered above.
            Intent first = null;
            // getNextStartedActivity hands back the most recent intent first, so the last one kept
            // is the earliest started. Intents with no component, such as the permission request,
            // are skipped.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null) first = next;
            }
            intent = first;
        }
        // The app's network check (a ping) runs at start and every 10 seconds.
        TestSupport.waitFor(() -> NetworkStatusManager.getImmediateNetworkState() == NetworkState.CONNECTED);
        System.out.println("Network state: " + NetworkStatusManager.getImmediateNetworkState());
    }

    private static void show(Activity activity, int step) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 1080 x 1920 px is the configured 360 x 640 dp at xxhdpi (3x), so the capture matches the
        // device size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("== " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The step prefix keeps the files in visit order and distinct when the same screen shows
        // up twice.
        File file = new File("target/screens/" + step + "-" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // Stops at any view that is not VISIBLE, so a hidden group's children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
