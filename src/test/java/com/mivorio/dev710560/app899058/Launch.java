package com.mivorio.dev710560.app899058;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, Robolectric: opens the home screen, then the screen named by
 * -Dscreen (a class name of this package) if one is given, and saves what is shown to -Dpng
 * (target/screen.png unless set). Run it with the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost().withCache();
        Activity shown = Robolectric.setupActivity(Activity000.class);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            Intent intent = new Intent().setClassName(shown, shown.getPackageName() + "." + screen);
            shown.startActivity(intent);
            Intent started = shadowOf(shown).getNextStartedActivity();
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(type, started).setup().get();
        }
        host.run();

        View root = shown.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing " + shown.getClass().getSimpleName() + "; saved " + png);
    }
}
