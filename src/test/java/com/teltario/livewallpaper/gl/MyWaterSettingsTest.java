/*
 * Builds MyWaterSettings with Robolectric and drives it as a user would: one click on the rotate
 * checkbox, then one on the about preference, checking the state and dialog each produces.
 */
package com.teltario.livewallpaper.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.teltario.livewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MyWaterSettingsTest {

    @Test
    public void rotateCheckboxTogglesRotationAndAboutShowsTheVersion() throws Exception {
        MyWaterSettings settings = Robolectric.buildActivity(MyWaterSettings.class).setup().get();
        assertNotNull(settings.getActionBar());
        CheckBoxPreference rotate = (CheckBoxPreference) settings.findPreference("rotate");
        assertTrue(rotate.isChecked());
        // isEnableRotation reads the value the checkbox stores, so the click below turns it from
        // true to false.
        assertTrue(MyWaterSettings.isEnableRotation(settings));
        rotate.performClick(settings.getPreferenceScreen());
        assertFalse(MyWaterSettings.isEnableRotation(settings));

        settings.findPreference("about").performClick(settings.getPreferenceScreen());
        // getLatestDialog returns the last dialog shown, here the one the about click opened.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.app_name), shadowOf(about).getTitle());
        // The expected text comes from the installed package's versionName, so it follows the
        // build's version.
        String versionName = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertEquals("Version " + versionName, ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
