/*
 * Checks that the built resources load through R under Robolectric: the application class and
 * package name, the theme's button style, two drawables, an xml and a raw entry, and that
 * EngineRegistry lists at least one engine.
 */
package com.lorrorex.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest, resources and assets that aapt builds, loaded through R as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void themeDrawablesAndAssetsLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof RutraApplication);
        assertEquals("com.lorrorex.games", app.getPackageName());
        ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.RutraTheme);
        // The theme must map the platform buttonStyle attribute to RutraButton; recycle returns
        // the array afterwards.
        TypedArray style = themed.obtainStyledAttributes(new int[]{android.R.attr.buttonStyle});
        assertEquals(R.style.RutraButton, style.getResourceId(0, 0));
        style.recycle();
        assertNotNull(app.getDrawable(R.drawable.lorrorex_brand));
        assertNotNull(app.getDrawable(R.drawable.lorrorex_control_background));
        assertEquals("update_paths", app.getResources().getResourceEntryName(R.xml.update_paths));
        assertEquals("ps1_test_intro", app.getResources().getResourceEntryName(R.raw.ps1_test_intro));
        // At least one engine entry must load from the bundled registry.
        assertTrue(EngineRegistry.entries(app).length() > 0);
    }
}
