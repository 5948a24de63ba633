package com.example.bignote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part and nothing more. It creates MainActivity as Android would on a
 * phone-sized screen, optionally presses Open and hands over -Dbignote.file as the picker's answer,
 * and saves the screen to -Dbignote.screen (default target/screen.png). Run with
 * mvn test -Dtest=StartApp; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String name = System.getProperty("bignote.file", "");
        if (!name.isEmpty()) {
            File file = new File(name).getAbsoluteFile();
            TestDocuments.register(file.getParentFile());
            activity.findViewById(R.id.openButton).performClick();
            TestDocuments.pick(activity, file.getName());
        }
        TestDocuments.settle(activity);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File output = new File(System.getProperty("bignote.screen", "target/screen.png")).getAbsoluteFile();
        output.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screen saved to " + output);
    }
}
