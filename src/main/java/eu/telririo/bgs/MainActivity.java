package eu.telririo.bgs;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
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

import java.io.IOException;

/** Runs the checks at start and, when both pass, builds the converter in code. */
public class MainActivity extends Activity {
    Engine engine;
    final Spinner[] systems = new Spinner[2], types = new Spinner[2], zones = new Spinner[2], heights = new Spinner[2];
    Spinner format;
    EditText x, y, h;
    TextView result;
    LinearLayout single, group;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            WindowLayoutUtil.setCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            getWindow().setAttributes(params);
        }
        String reason = AppIntegrityCheck.verifyApp(this);
        if (reason == null) {
            engine = loadEngine();
            reason = AppIntegrityCheck.checkControlPoints(engine);
        }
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
        return SealVerifier.readBounded(getAssets().open(name), 1 << 20);
    }

    void buildConverter() {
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
            final int chosen = side;
            systems[side].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int row, long id) { rows(chosen, row); }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            for (View view : new View[]{systems[side], types[side], zones[side], heights[side]}) screen.addView(view);
        }
        choose(0, 1, HeightGrid.BALTIC);
        choose(1, 0, HeightGrid.BALTIC);
        screen.addView(text("Формат на географските координати:"));
        screen.addView(format = spinner(CoordinateFormat.NAMES));
        single.addView(x = field("X (B)"));
        single.addView(y = field("Y (L)"));
        single.addView(h = field("H"));
        single.addView(button("Преобразувай", view -> convertPoint()));
        group.setVisibility(View.GONE);
        screen.addView(single);
        screen.addView(group);
        screen.addView(result = text(""));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
    }

    /** Fills the type and zone choices of a system row, once per row. */
    void rows(int side, int row) {
        if (Integer.valueOf(row).equals(types[side].getTag())) return;
        types[side].setTag(row);
        types[side].setAdapter(adapter(CoordOptions.types(row)));
        zones[side].setAdapter(adapter(CoordRows.zoneNames(row)));
    }

    void choose(int side, int id, int height) {
        int row = CoordOptions.group(id);
        systems[side].setSelection(row);
        rows(side, row);
        types[side].setSelection(CoordOptions.type(id));
        zones[side].setSelection(CoordOptions.zone(id));
        heights[side].setSelection(CoordOptions.heightIndex(height));
    }

    int system(int side) {
        int row = systems[side].getSelectedItemPosition();
        if (CoordOptions.isGeo(row, types[side].getSelectedItemPosition())) return CoordOptions.geo(row);
        return CoordOptions.PROJECTED[row][CoordRows.zoneOrDefault(row, zones[side].getSelectedItemPosition())];
    }

    int height(int side) {
        return CoordOptions.HEIGHT_IDS[heights[side].getSelectedItemPosition()];
    }

    /** A geographic value is read in the chosen format, any other as a plain number. */
    double value(String text, String name, boolean geographic, boolean latitude) {
        try {
            return geographic ? CoordinateFormat.parse(text, format.getSelectedItemPosition(), latitude)
                    : CoordinateFormat.number(text);
        } catch (NumberFormatException malformed) {
            throw new IllegalArgumentException(text.trim().isEmpty() ? "Попълни полето " + name + "."
                    : "Невалидно число в полето " + name + ": „" + text.trim() + "“.");
        }
    }

    void convertPoint() {
        try {
            int from = system(0), to = system(1), shown = format.getSelectedItemPosition();
            boolean geographic = Engine.geographic(from);
            double[] r = engine.transform(from, to, value(x.getText().toString(), "X", geographic, true),
                    value(y.getText().toString(), "Y", geographic, false),
                    value(h.getText().toString(), "H", false, false), height(0), height(1));
            boolean target = Engine.geographic(to);
            result.setText(Engine.NAMES[from] + " → " + Engine.NAMES[to]
                    + "\nX: " + (target ? CoordinateFormat.format(r[0], shown) : ResultDisplay.coordinate(r[0]))
                    + "\nY: " + (target ? CoordinateFormat.format(r[1], shown) : ResultDisplay.coordinate(r[1]))
                    + "\nH: " + ResultDisplay.coordinate(r[2]));
        } catch (RuntimeException error) {
            result.setText(error.getMessage());
        }
    }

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
        column.setPadding(24, 24, 24, 24);
        return column;
    }

    TextView text(String value) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextIsSelectable(true);
        return text;
    }

    Spinner spinner(String[] items) {
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(adapter(items));
        return spinner;
    }

    ArrayAdapter<String> adapter(String[] items) {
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
