package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The start, as README runs it: prints the screen's texts and writes target/start.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws IOException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        String shown = texts(screen);
        System.out.print(shown);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, png); }
        assertTrue(shown, shown.contains("Приложението не може да започне работа: "));
        assertEquals(null, activity.result);
    }

    static MainActivity converter() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.engine = activity.loadEngine();
        activity.buildConverter();
        return activity;
    }

    @Test
    public void convertsOnePointBothWays() {
        MainActivity activity = converter();
        activity.x.setText("4731737.9245");
        activity.y.setText("319772.0711");
        activity.h.setText("500");
        activity.single.getChildAt(3).performClick();
        assertEquals("БГС2005 — Кадастрална (Lambert) → БГС2005 — B, L (градуси)\nX: 42.700000000\nY: 23.300000000\nH: 500.000",
                activity.result.getText().toString());
        activity.types[0].setSelection(0);
        activity.types[1].setSelection(1);
        activity.format.setSelection(2);
        activity.x.setText("42°42′00″");
        activity.y.setText("23:18:00");
        activity.single.getChildAt(3).performClick();
        assertEquals("БГС2005 — B, L (градуси) → БГС2005 — Кадастрална (Lambert)\nX: 4731737.925\nY: 319772.071\nH: 500.000",
                activity.result.getText().toString());
        activity.h.setText(" ");
        activity.single.getChildAt(3).performClick();
        assertEquals("Попълни полето H.", activity.result.getText().toString());
    }
}
