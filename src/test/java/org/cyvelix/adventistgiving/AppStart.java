/*
 * A Robolectric test that finds the activity the launch screen started, builds it with that intent
 * and waits for its background image. It then walks the visible views for their text and draws the
 * decor view into a bitmap. Both results go to target/start, and the text is also printed.
 */
package org.cyvelix.adventistgiving;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): the stand-in server and MainActivity under Robolectric, as the
 * device would run it; what the first screen shows goes to target/start/ as text and a PNG.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws IOException {
        Path out = Paths.get("target", "start");
        Files.createDirectories(out);
        android.app.Activity shown = activity;
        android.content.Intent welcome;
        // Drains the started intents, skipping those without a component, and stops at the first
        // explicit one, or at null when none is left; all the work is in the condition.
        while ((welcome = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity()) != null
                && welcome.getComponent() == null) { }
        if (welcome != null) {
            shown = org.robolectric.Robolectric.buildActivity(
                    org.cyvelix.adventistgiving.activities.WelcomeActivity.class, welcome).setup().get();
            View background = shown.findViewById(R.id.background_image);
            // Waits until the image has a drawable, so the PNG shows it.
            waitFor(() -> ((android.widget.ImageView) background).getDrawable() != null);
        }
        View screen = shown.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        Files.write(out.resolve("screen.txt"), texts.toString().getBytes(StandardCharsets.UTF_8));

        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream png = new FileOutputStream(out.resolve("screen.png").toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("First screen:\n" + texts + "Written to " + out.toAbsolutePath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Hidden or gone views are skipped along with all their children. The walk goes
        // depth-first in child order, so texts come out in tree order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
