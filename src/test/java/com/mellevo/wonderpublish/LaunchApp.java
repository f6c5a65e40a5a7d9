/*
 * A single test that launches the app the way a device would and prints the screen it ends on. It
 * starts the BackendServer and asks the package manager for the activity that answers the launcher
 * intent. It then starts the providers, follows the activities the launch starts, and prints the
 * visible view tree with indentation by depth. It stops the server in a finally block, even when
 * the launch fails.
 */
package com.mellevo.wonderpublish;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.BackendServer;

/**
 * The start command: does the host's part. It starts the backend stand-in, launches the launcher
 * activity of the manifest with its Application, follows the activities it starts, and prints the
 * screen it ends on (-Dscreenshot=FILE also writes it as a PNG). Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        BackendServer server = BackendServer.start(18093);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Restricting the intent to this package keeps the lookup to the app's own launcher
            // activity.
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // If the manifest declares no launcher activity, this is null and the next line fails.
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            System.out.println("application: " + app.getClass().getName() + ", launcher: " + launcher.activityInfo.name);
            AppHost.startProviders();
            // setClassName makes the intent explicit, so it starts exactly the activity that was
            // resolved.
            Activity activity = AppHost.follow(intent.setClassName(app, launcher.activityInfo.name));
            print(activity.getWindow().getDecorView(), 0);
            String file = System.getProperty("screenshot");
            if (file != null && !file.isEmpty()) {
                View root = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if
                // either size is zero.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality argument has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view, int depth) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Each level of depth indents the line by two spaces.
        for (int i = 0; i < depth; i++) {
            line.append("  ");
        }
        line.append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Only ids that come from resources have an entry name.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id made in code has no name
            }
        }
        // Text views are printed with their text in quotes, but only when that text is not empty.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), depth + 1);
            }
        }
    }
}
