/*
 * Runs EpiCareFreeActivity under Robolectric with native graphics and forces its window onto a
 * fixed 480 by 800 pixel layout. It then walks the view tree to print visible text and draws the
 * laid-out window into a bitmap of the same size, which it writes out as a PNG. main runs only the
 * launch test through JUnit and turns its outcome into the exit code, so the class works both as a
 * program and as a test.
 */
package dk.dradavik.epicare.mobile2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone's launcher does: EpiCareFreeActivity in Robolectric, the Android host
 * here. Prints the texts the main screen shows and saves it as target/main-screen.png.
 * Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Request.method keeps the class's RobolectricTestRunner and filters it down to launch;
        // the exit code is 0 when that test passed and 1 otherwise.
        System.exit(new JUnitCore().run(Request.method(Start.class, "launch")).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        ActivityController<EpiCareFreeActivity> controller = Robolectric.buildActivity(EpiCareFreeActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        // Exact specs give the decor view and its children real sizes on a 480 by 800 screen, the
        // same size as the bitmap below, so draw fills the whole image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/main-screen.png");
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so hidden labels are
        // skipped, as are empty ones. The recursion is depth-first: a parent is printed before its
        // children, in child index order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
