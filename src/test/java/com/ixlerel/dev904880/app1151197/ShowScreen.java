/*
 * Opens one screen the way the launcher does and waits for its list to fill. It then lays out the
 * whole window at 480x800, prints the visible texts and writes the drawing to target/<simple class
 * name>.png. The -Dscreen property picks the activity: empty means the package's first launcher
 * activity, and a name without a dot is taken as relative to the package. NATIVE graphics mode is
 * what lets the canvas draw real pixels into the bitmap.
 */
package com.ixlerel.dev904880.app1151197;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start example (README): opens the screen named by -Dscreen (default: the first launcher
 * activity) as the launcher does, with the local server up, prints what it shows and writes
 * target/<screen>.png. It does the host's part only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        AppHost host = new AppHost();
        host.serveBindings();
        // Every media source reports 61000 ms with no preparation delay, as in ScreenTest.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        LocalServer server = new LocalServer(null);
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            List<ResolveInfo> launchers = host.app.getPackageManager().queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName()), 0);
            screen = launchers.get(0).activityInfo.name;
        } else if (!screen.contains(".")) {
            screen = host.app.getPackageName() + "." + screen;
        }
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class),
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Polls every 20 ms for up to 10 s until the list has at least one row; on timeout it goes
        // on and shows the screen as it is, with no assert.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); Thread.sleep(20)) {
            host.pump();
        }
        // One more pump after the rows appear, then the server is stopped before anything is
        // drawn.
        host.pump();
        server.stop();

        View root = activity.getWindow().getDecorView();
        // The layout size matches the bitmap, so the drawing fills the 480x800 picture exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root, "  ");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Prints each shown text, indented by depth. */
    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent grows only below a RecyclerView, by "- " for each nested list, so
                // list rows stand out from other views.
                print(((ViewGroup) view).getChildAt(i), indent + (view instanceof RecyclerView ? "- " : ""));
            }
        }
    }
}
