/*
 * Runs the converter on one activity whose views are all built in code. At start, an app check and
 * then a control-point check on the loaded engine must both give no reason; otherwise a logo and
 * the reason replace the screen. The From and To sides are sets of spinners, and system and height
 * turn their positions into engine ids. A single point goes from the text fields through value and
 * transform into the result. A picked file is decoded, parsed into five-field rows and converted
 * into points and rows, which save later writes as TXT, DXF and KML.
 */
package eu.telririo.bgs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Runs the checks at start and, when both pass, builds the converter in code. */
public class MainActivity extends Activity {
    /**
     * Null when the assets fail to load. Both single-point and file conversion use it, and it is
     * also handed to the KML writer.
     */
    Engine engine;
    /**
     * Index 0 is the From side and index 1 the To side in every array. The types and zones
     * spinners start empty and are filled by rows when a system is chosen.
     */
    final Spinner[] systems = new Spinner[2], types = new Spinner[2], zones = new Spinner[2], heights = new Spinner[2];
    Spinner format;
    EditText x, y, h;
    TextView result;
    LinearLayout single, group, files;
    /**
     * PICK tags the document picker result, and SAVE tags the storage permission request whose
     * grant reruns save.
     */
    static final int PICK = 1, SAVE = 2;
    /**
     * Indexed by the separator spinner position, so its three entries must stay in the same order
     * as that spinner's labels.
     */
    static final String[] SEPARATORS = {",", " ", "\t"};
    Spinner separator;
    /**
     * Raw bytes and display name of the last accepted file. They are kept so convertFile can run
     * again on the same input after the fourth-column question.
     */
    byte[] input;
    String inputName;
    /**
     * Results of the last file conversion: points feed DXF and KML, and rows feed TXT. Both are
     * cleared at the start of every convertFile.
     */
    final List<SimpleDxf.Point> points = new ArrayList<>();
    final List<String[]> rows = new ArrayList<>();
    /**
     * Target system id and height id at the time of the last file conversion. A save therefore
     * writes with the systems the points were converted to, even if the spinners have changed
     * since.
     */
    int convertedTo, convertedHeight;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Display cutout mode exists from Android P (API 28); on older versions the window keeps
        // its default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutUtil.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        // A null reason means the check passed. The control-point check runs only after the app
        // check passed, and the engine it gets is null if loading failed.
        String reason = AppIntegrityCheck.verifyApp(this);
        if (reason == null) {
            engine = loadEngine();
            reason = AppIntegrityCheck.checkControlPoints(engine);
        }
        // Either failure shows the refusal screen and returns before buildConverter, so the
        // converter fields, result included, stay null.
        if (reason != null) {
            LinearLayout screen = column();
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.telririo_logo);
            screen.addView(logo);
            screen.addView(text("Приложението не може да започне работа: " + reason));
            setContentView(screen);
            return;
        }
        buildConverter();
    }

    /** The core and the height grid from the app's assets; a failed load gives null. */
    Engine loadEngine() {
        try {
            return new Engine(asset("core.bin"), asset("height_grid.bin"), null);
        } catch (IOException | RuntimeException failure) {
            return null;
        }
    }

    byte[] asset(String name) throws IOException {
        // Each asset is read with a cap of 1 << 20 bytes, that is 1,048,576.
        return SealVerifier.readBounded(getAssets().open(name), 1 << 20);
    }

    void buildConverter() {
        // modes holds the two buttons that switch between the single and group panels; only one
        // panel is visible at a time, starting with single.
        LinearLayout screen = column(), modes = new LinearLayout(this);
        single = column();
        group = column();
        modes.addView(mode("Една точка", R.drawable.mode_single, single, group));
        modes.addView(mode("Файл с точки", R.drawable.mode_group, group, single));
        screen.addView(modes);
        for (int side = 0; side < 2; side++) {
            screen.addView(text(side == 0 ? "От:" : "Към:"));
            systems[side] = spinner(CoordOptions.SYSTEMS);
            types[side] = spinner(new String[0]);
            zones[side] = spinner(new String[0]);
            heights[side] = spinner(CoordOptions.HEIGHTS);
            // The listener needs a final copy because side keeps changing in the loop.
            final int chosen = side;
            systems[side].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int row, long id) { rows(chosen, row); }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            // Per side, the views appear in this order: system, type, zone, height.
            for (View view : new View[]{systems[side], types[side], zones[side], heights[side]}) screen.addView(view);
        }
        // Default pair: From is system id 1 and To is id 0, both on the Baltic height; the tests
        // show this as Lambert to degrees.
        choose(0, 1, HeightGrid.BALTIC);
        choose(1, 0, HeightGrid.BALTIC);
        screen.addView(text("Формат на географските координати:"));
        screen.addView(format = spinner(CoordinateFormat.NAMES));
        // single's children are x, y, h and the convert button at index 3. group's children are
        // the label, the separator, the pick button at 2, the save button at 3 and files at 4; the
        // tests click them by these indices.
        single.addView(x = field("X (B)"));
        single.addView(y = field("Y (L)"));
        single.addView(h = field("H"));
        single.addView(button("Преобразувай", view -> convertPoint()));
        group.addView(text("Разделител:"));
        group.addView(separator = spinner(new String[]{"Запетая", "Интервал", "Табулация"}));
        group.addView(button("Избери файл", view -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK)));
        group.addView(button("Запиши TXT, DXF и KML", view -> save()));
        group.addView(files = column());
        // group starts hidden until its mode button is pressed.
        group.setVisibility(View.GONE);
        screen.addView(single);
        screen.addView(group);
        screen.addView(result = text(""));
        // The whole screen scrolls because the spinners and the result list can be taller than the
        // display.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    /** Fills the type and zone choices of a system row, once per row. */
    void rows(int side, int row) {
        // The tag holds the row whose lists are loaded; it starts null, so the first call always
        // fills them. Without this guard, the listener's later call for the row that choose
        // already set would replace the adapters and drop the type and zone selections that choose
        // made.
        if (Integer.valueOf(row).equals(types[side].getTag())) return;
        types[side].setTag(row);
        types[side].setAdapter(adapter(CoordOptions.types(row)));
        zones[side].setAdapter(adapter(CoordRows.zoneNames(row)));
    }

    /**
     * Selects system, type, zone and height for a side from an engine id and a height id. rows is
     * called directly so the type and zone adapters exist before their positions are set, instead
     * of waiting for the listener.
     */
    void choose(int side, int id, int height) {
        int row = CoordOptions.group(id);
        systems[side].setSelection(row);
        rows(side, row);
        types[side].setSelection(CoordOptions.type(id));
        zones[side].setSelection(CoordOptions.zone(id));
        heights[side].setSelection(CoordOptions.heightIndex(height));
    }

    /**
     * Maps a side's spinner positions to an engine system id. A geographic type gives the row's
     * geographic id; otherwise zoneOrDefault picks the zone column of the projected table.
     */
    int system(int side) {
        int row = systems[side].getSelectedItemPosition();
        if (CoordOptions.isGeo(row, types[side].getSelectedItemPosition())) return CoordOptions.geo(row);
        return CoordOptions.PROJECTED[row][CoordRows.zoneOrDefault(row, zones[side].getSelectedItemPosition())];
    }

    int height(int side) {
        // Converts the height spinner position into the height id passed to the engine.
        return CoordOptions.HEIGHT_IDS[heights[side].getSelectedItemPosition()];
    }

    /** A geographic value is read in the chosen format, any other as a plain number. */
    double value(String text, String name, boolean geographic, boolean latitude) {
        try {
            // Format position 0 reads decimal degrees, 1 degrees and minutes, and 2 degrees,
            // minutes and seconds; EngineTest shows 42°30′36″ read as 42.51. latitude selects
            // latitude limits, so a latitude of 95 is refused.
            return geographic ? CoordinateFormat.parse(text, format.getSelectedItemPosition(), latitude)
                    : CoordinateFormat.number(text);
        } catch (NumberFormatException malformed) {
            // Only NumberFormatException is translated. A blank field gets the fill-in message
            // naming the field, and any other text gets the invalid-number message quoting it.
            // Other IllegalArgumentExceptions from parse, such as a minute of 60, pass through
            // with their own message.
            throw new IllegalArgumentException(text.trim().isEmpty() ? "Попълни полето " + name + "."
                    : "Невалидно число в полето " + name + ": „" + text.trim() + "“.");
        }
    }

    /** Converts one point's texts with the screen's source and target. */
    double[] transform(int from, int to, String x, String y, String h) {
        // Geographic applies to the source only: x is read as latitude and y as longitude, while h
        // is always a plain number. The height ids of both sides are passed so the engine can move
        // between height systems.
        boolean geographic = Engine.geographic(from);
        return engine.transform(from, to, value(x, "X", geographic, true), value(y, "Y", geographic, false),
                value(h, "H", false, false), height(0), height(1));
    }

    void convertPoint() {
        try {
            // Source, target and format are read on each click, so spinner changes take effect
            // without rebuilding anything.
            int from = system(0), to = system(1), shown = format.getSelectedItemPosition();
            double[] r = transform(from, to, x.getText().toString(), y.getText().toString(), h.getText().toString());
            // A geographic target shows X and Y in the chosen format. A projected target and every
            // height go through ResultDisplay.coordinate, which gives three decimals, for example
            // 1.2345 as 1.235.
            boolean target = Engine.geographic(to);
            result.setText(Engine.NAMES[from] + " → " + Engine.NAMES[to]
                    + "\nX: " + (target ? CoordinateFormat.format(r[0], shown) : ResultDisplay.coordinate(r[0]))
                    + "\nY: " + (target ? CoordinateFormat.format(r[1], shown) : ResultDisplay.coordinate(r[1]))
                    + "\nH: " + ResultDisplay.coordinate(r[2]));
        } catch (RuntimeException error) {
            // Every refusal reaches the user as the exception's message in the result text.
            result.setText(error.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int request, int outcome, Intent data) {
        super.onActivityResult(request, outcome, data);
        // A cancelled picker or a result without a URI is ignored.
        if (request == PICK && outcome == RESULT_OK && data != null && data.getData() != null) read(data.getData());
    }

    void read(Uri uri) {
        // The last path segment is the fallback name; the provider's display name replaces it when
        // the query returns a row. A null cursor is allowed because try-with-resources skips
        // closing null.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        // The name decides whether the file is accepted, and in convertFile it also decides how
        // the bytes are decoded.
        if (!FileNames.supported(name)) {
            result.setText("Избери файл TXT, KPT, CSV, DOCX или RTF.");
            return;
        }
        try {
            // input and inputName change only after a successful read, so a refused file leaves
            // the previous input in place. convertFile(-1) then runs with the fourth column
            // undecided.
            input = SealVerifier.readBounded(getContentResolver().openInputStream(uri), DocumentInput.LIMIT);
            inputName = name;
            convertFile(-1);
        } catch (SealVerifier.SealException tooLarge) {
            result.setText("Файлът е по-голям от 12 MB.");
        } catch (IOException failure) {
            result.setText(failure.getMessage());
        }
    }

    /** fourthColumn: -1 until the user has answered, then 0 for a height or 1 for a code. */
    void convertFile(int fourthColumn) {
        // The separator position drives both the parsing here and the TXT output in write.
        int mode = separator.getSelectedItemPosition(), shown = format.getSelectedItemPosition();
        // Previous results and open buttons are cleared first, so a failed parse never leaves old
        // points behind to be saved.
        points.clear();
        rows.clear();
        files.removeAllViews();
        try {
            // The name is lowercased with Locale.ROOT so the extension test does not depend on the
            // device language.
            String text = DocumentInput.decode(input, inputName.toLowerCase(Locale.ROOT), mode);
            // parsePoints returns normalised text with five fields a line, inserting a 0.000
            // height when the fourth column is a code; InputRows then splits it into arrays of N,
            // X, Y, H and code. For example, 1,4700000.5,8500000,A1 under a code header becomes
            // 1,4700000.5,8500000,0.000,A1.
            ArrayList<String[]> parsed = InputRows.parse(PointFileParser.parsePoints(text, mode, fourthColumn, null), mode);
            int from = system(0), to = system(1);
            boolean target = Engine.geographic(to);
            // Recorded for write, so saving follows the systems of this conversion.
            convertedTo = to;
            convertedHeight = height(1);
            StringBuilder list = new StringBuilder();
            for (String[] row : parsed) {
                // A failing row is listed as its number and message and the loop continues, so one
                // point out of range does not drop the others.
                try {
                    // Indices 1 to 3 are X, Y and H; 0 is the point number and 4 the code.
                    double[] r = transform(from, to, row[1], row[2], row[3]);
                    String[] out = CoordRows.formatCoordinates(new String[]{row[0],
                            target ? CoordinateFormat.format(r[0], shown) : String.valueOf(r[0]),
                            target ? CoordinateFormat.format(r[1], shown) : String.valueOf(r[1]), String.valueOf(r[2]), row[4]}, target);
                    // The DXF and KML point keeps the unformatted numbers, while rows keeps the
                    // formatted texts that TXT receives.
                    points.add(new SimpleDxf.Point(row[0], r[0], r[1], r[2], row[4]));
                    rows.add(out);
                    list.append(String.join(", ", out)).append('\n');
                } catch (RuntimeException failed) {
                    list.append(row[0]).append(": ").append(failed.getMessage()).append('\n');
                }
            }
            result.setText(list);
        } catch (PointFileParser.ParseException question) {
            // Code 2 means the fourth column could be either a height or a code. The dialog reruns
            // convertFile with 0 for a height or 1 for a code, parsing the same bytes again. Any
            // other code is shown as its message.
            if (question.code != 2) result.setText(question.getMessage());
            else new AlertDialog.Builder(this).setMessage(question.getMessage())
                    .setPositiveButton("Кота", (dialog, which) -> convertFile(0))
                    .setNegativeButton("Код", (dialog, which) -> convertFile(1)).show();
        } catch (IOException | RuntimeException failure) {
            result.setText(failure.getMessage());
        }
    }

    /** Writes TXT, DXF and KML to temporary files first, then saves each into Downloads. */
    void save() {
        // When the workspace is not ready, storage permission is requested, and
        // onRequestPermissionsResult calls save again on a grant.
        DocumentWorkspace workspace = new DocumentWorkspace(this);
        if (!workspace.ready()) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE);
            return;
        }
        String[] endings = {".txt", ".dxf", ".kml"};
        File[] temporary = new File[3];
        files.removeAllViews();
        // All three files are written to the cache first, so a failure in any writer stops before
        // anything reaches Downloads.
        try {
            for (int i = 0; i < 3; i++) {
                temporary[i] = File.createTempFile("converted", endings[i], getCacheDir());
                try (OutputStream out = new FileOutputStream(temporary[i])) { write(i, out); }
            }
            StringBuilder list = new StringBuilder("Записано:");
            // The saved names reuse the stem of the picked file's name, and the date supplies a
            // day folder; the test expects Downloads/TOKNAVGEO/ followed by that day.
            String stem = FileNames.stem(inputName), day = FileNames.day(new Date());
            for (int i = 0; i < 3; i++) {
                String saved = workspace.save(temporary[i], stem + endings[i], SavedFileProvider.mime(endings[i]), day);
                list.append('\n').append(saved);
                // saved is a new effectively final variable on each pass, so each button opens its
                // own file. The label is the part after the last slash.
                files.addView(button("Отвори " + saved.substring(saved.lastIndexOf('/') + 1), view -> open(saved)));
            }
            result.setText(list);
        } catch (IOException | RuntimeException failure) {
            result.setText(failure.getMessage());
        } finally {
            // Temporary files are always removed; an entry stays null when createTempFile failed
            // before reaching it.
            for (File file : temporary) if (file != null) file.delete();
        }
    }

    void write(int kind, OutputStream out) throws IOException {
        // kind 0 writes TXT, 1 DXF and 2 KML, matching the order of endings in save. KML gets the
        // engine, the recorded target and height, and the height system's label; DocumentsTest
        // shows Lambert points written as longitude, latitude.
        if (kind == 1) SimpleDxf.write(points, out, Engine.geographic(convertedTo));
        else if (kind == 2) SimpleKml.write(points, out, engine, convertedTo, convertedHeight,
                CoordOptions.HEIGHTS[CoordOptions.heightIndex(convertedHeight)]);
        else {
            // Rows are joined with the separator selected at save time, each line ending in \n.
            // The writer is flushed but not closed, because save's try-with-resources owns the
            // stream; without the flush, buffered characters would be lost.
            Writer text = new OutputStreamWriter(out, StandardCharsets.UTF_8);
            for (String[] row : rows) text.write(String.join(SEPARATORS[separator.getSelectedItemPosition()], row) + "\n");
            text.flush();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        // A denied or cancelled request leaves save undone without a message.
        if (request == SAVE && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) save();
    }

    void open(String saved) {
        try {
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(SavedFileProvider.exported(this, saved), SavedFileProvider.mime(saved))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser wraps the view intent, so the user can open or send the file with
            // another app.
            startActivity(Intent.createChooser(view, "Отвори или изпрати"));
        } catch (ActivityNotFoundException none) {
            result.setText("Няма приложение, което да отвори файла.");
        } catch (IOException failure) {
            result.setText(failure.getMessage());
        }
    }

    /**
     * Each button shows its own panel and hides the other; the icon sits on the left at its
     * intrinsic size.
     */
    Button mode(String label, int icon, View shown, View hidden) {
        Button mode = button(label, view -> {
            shown.setVisibility(View.VISIBLE);
            hidden.setVisibility(View.GONE);
        });
        mode.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        return mode;
    }

    LinearLayout column() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes pixels, so 24 is not scaled by screen density.
        column.setPadding(24, 24, 24, 24);
        return column;
    }

    TextView text(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        // Selectable so results and messages can be copied.
        text.setTextIsSelectable(true);
        return text;
    }

    Spinner spinner(String[] items) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter(items));
        return spinner;
    }

    ArrayAdapter<String> adapter(String[] items) {
        // One layout serves both the closed spinner and its drop-down list.
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, items);
    }

    EditText field(String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine();
        return field;
    }

    Button button(String label, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(action);
        return button;
    }
}
