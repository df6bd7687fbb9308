/*
 * Runs the activity under Robolectric. start checks the refusal screen that onCreate shows here
 * and saves a picture of it. The other tests skip the checks by loading the engine and building
 * the converter on the activity, then drive the views by child index as buildConverter lays them
 * out. They cover one point both ways, a picked file through conversion, saving and opening, and
 * an old Word file.
 */
package eu.telririo.bgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Collects the text of every visible TextView, buttons and fields included, depth first. A
     * hidden view hides its whole subtree, so only the shown mode panel counts.
     */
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
        // setupActivity runs onCreate, where the checks give a reason.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View screen = activity.getWindow().getDecorView();
        String shown = texts(screen);
        System.out.print(shown);
        // The bitmap matches the laid-out decor view's size, and the target directory must exist
        // for the PNG to be written.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/start.png")) { picture.compress(Bitmap.CompressFormat.PNG, 100, png); }
        assertTrue(shown, shown.contains("Приложението не може да започне работа: "));
        // result stays null because buildConverter never ran.
        assertEquals(null, activity.result);
    }

    static MainActivity converter() {
        // The activity starts on the refusal screen; building the converter afterwards replaces
        // the content view.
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
        // Child 3 of single is the convert button; the defaults turn Lambert into degrees.
        activity.single.getChildAt(3).performClick();
        assertEquals("БГС2005 — Кадастрална (Lambert) → БГС2005 — B, L (градуси)\nX: 42.700000000\nY: 23.300000000\nH: 500.000",
                activity.result.getText().toString());
        // Source type 0 is degrees and target type 1 is Lambert. Format 2 reads degrees, minutes
        // and seconds, and colon-separated parts are accepted too.
        activity.types[0].setSelection(0);
        activity.types[1].setSelection(1);
        activity.format.setSelection(2);
        activity.x.setText("42°42′00″");
        activity.y.setText("23:18:00");
        activity.single.getChildAt(3).performClick();
        assertEquals("БГС2005 — B, L (градуси) → БГС2005 — Кадастрална (Lambert)\nX: 4731737.925\nY: 319772.071\nH: 500.000",
                activity.result.getText().toString());
        // A blank height gives the fill-in message.
        activity.h.setText(" ");
        activity.single.getChildAt(3).performClick();
        assertEquals("Попълни полето H.", activity.result.getText().toString());
    }

    static void pick(MainActivity activity, String name, byte[] data) throws IOException {
        // The file is written to the cache and returned to the activity as a file URI, in place of
        // a real picker result.
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), data);
        // Child 2 of group is the pick button.
        activity.group.getChildAt(2).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void convertsSavesAndOpensAFile() throws IOException {
        MainActivity activity = converter();
        pick(activity, "точки.txt", ("1,4731737.9245,319772.0711,500\n2,4731837.9245,319872.0711,501,K2\n"
                + "3,4731637.9245,319672.0711\n4,5725824,500000,0\n").getBytes(StandardCharsets.UTF_8));
        // The first row has four fields, so the parser asks about the fourth column; the positive
        // button answers height.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work queued by the click before the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        String listed = activity.result.getText().toString();
        // Row 3 without H is accepted, and row 4 fails with its own message while the other rows
        // are still listed.
        assertTrue(listed, listed.startsWith("1, 42.700000000, 23.300000000, 500.000, \n2, 42.70"));
        assertTrue(listed, listed.contains(", 501.000, K2\n3, 42.69") && listed.contains("\n4: Точката е извън обхвата"));

        // Child 3 of group is the save button.
        activity.group.getChildAt(3).performClick();
        String day = "Downloads/TOKNAVGEO/" + FileNames.day(new Date()) + "/";
        assertEquals("Записано:\n" + day + "точки.txt\n" + day + "точки.dxf\n" + day + "точки.kml", activity.result.getText().toString());
        // The first open button opens the TXT, and the chooser carries the view intent as its
        // extra.
        activity.files.getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The Cyrillic name is percent-encoded as UTF-8 in the content URI.
        assertEquals("content://eu.telririo.bgs.saved/" + FileNames.day(new Date()) + "/%D1%82%D0%BE%D1%87%D0%BA%D0%B8.txt", view.getData().toString());
        // The saved TXT joins fields with a bare comma, unlike the comma and space of the listed
        // result.
        assertTrue(WorkspaceTest.read(activity, view.getData()).startsWith("1,42.700000000,23.300000000,500.000,\n2,"));
    }

    @Test
    public void refusesAnOldWordFile() throws IOException {
        MainActivity activity = converter();
        // The .doc name passes the extension check, so the refusal comes from the decoder.
        pick(activity, "стар.doc", new byte[]{(byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a, (byte) 0xe1});
        assertTrue(activity.result.getText().toString().startsWith("Този DOC е стар двоичен Word файл."));
    }
}
