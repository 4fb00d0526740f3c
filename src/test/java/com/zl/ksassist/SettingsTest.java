/*
 * Drives the three reading-settings screens and checks what each stores in the application: the
 * night switch in the config, the text size picked from a list, and the background picked from a
 * grid together with its matching text colour. Each test builds its activity through setup(),
 * clicks real views and reads the outcome back through MainApplication, so the assertions check
 * stored state rather than only what the screen shows.
 */
package com.zl.ksassist;

import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.zl.ksassist.activity.set.SetActivity;
import com.zl.ksassist.activity.set.SetBackgroundActivity;
import com.zl.ksassist.activity.set.TextSizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J20: night mode, text size and background change what the question pages are given.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static boolean night() {
        // Defaults to false when the key is absent, so a fresh config counts as day mode.
        return MainApplication.getInstance().getConfig().getBoolean("night", false);
    }

    @Test
    public void nightModeTurnsOnAndOff() {
        SetActivity activity = Robolectric.buildActivity(SetActivity.class).setup().get();
        Button night = activity.findViewById(R.id.btn_mode_night);
        // Each click flips the flag; the check mark is the compound drawable at index 2, the
        // right-hand side, and its shadow reports which resource it was created from.
        night.performClick();
        assertTrue(night());
        assertEquals(R.drawable.check_on, shadowOf(night.getCompoundDrawables()[2]).getCreatedFromResId());
        // The second click must restore both the flag and the unchecked drawable, proving the
        // switch goes both ways.
        night.performClick();
        assertFalse(night());
        assertEquals(R.drawable.check_off, shadowOf(night.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void textSizeIsStoredAndChecked() {
        TextSizeActivity activity = Robolectric.buildActivity(TextSizeActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_ts);
        // The shadow's item click goes through the list's item listener; idling the looper lets
        // posted work finish before the stored size is read.
        shadowOf(list).performItemClick(2);
        ShadowLooper.idleMainLooper();
        assertEquals(24, MainApplication.getTextSize());
        // populateItems lays out the rows so getChildAt returns real row views; only the chosen
        // row may show as checked.
        shadowOf(list).populateItems();
        assertTrue(((RadioButton) list.getChildAt(2).findViewById(R.id.radio)).isChecked());
        assertFalse(((RadioButton) list.getChildAt(0).findViewById(R.id.radio)).isChecked());
    }

    @Test
    public void backgroundChangesPageColours() {
        // The default is asserted first, so the later value proves the grid click changed it.
        assertEquals(R.color.bg_parchment, MainApplication.getBackground());
        SetBackgroundActivity activity = Robolectric.buildActivity(SetBackgroundActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.gview);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(2), 2, 2);
        assertEquals(R.color.bg_dark_blue, MainApplication.getBackground());
        // The text colour is stored as a resolved colour value, not a resource id, hence the
        // getColor comparison; the click also finishes the screen.
        assertEquals(activity.getResources().getColor(R.color.text_dark_blue), MainApplication.getTextColor());
        assertTrue(activity.isFinishing());
    }
}
