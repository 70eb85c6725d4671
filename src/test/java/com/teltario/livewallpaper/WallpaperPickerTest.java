/*
 * Asks the package manager for every service that answers the wallpaper service action, builds a
 * WallpaperInfo from each one and checks what a picker would show. Each service must require the
 * bind-wallpaper permission and give a label, a description and a thumbnail. The test then expects
 * exactly two service names: the battery wallpaper, labelled with the app name and with no
 * settings activity, and the GL wallpaper, which points at its settings activity.
 */
package com.teltario.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.service.wallpaper.WallpaperService;

import com.teltario.livewallpaper.gl.GLWaterPaperService;
import com.teltario.livewallpaper.gl.MyWaterSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the wallpaper picker reads from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperPickerTest {

    @Test
    public void pickerFindsBothWallpapersWithLabelDescriptionThumbnailAndSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // WallpaperInfo reads the wallpaper description that the service's meta-data names, so the
        // query has to ask for that meta-data.
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE),
                PackageManager.GET_META_DATA);
        Map<String, WallpaperInfo> wallpapers = new HashMap<String, WallpaperInfo>();
        for (ResolveInfo service : services) {
            assertEquals(Manifest.permission.BIND_WALLPAPER, service.serviceInfo.permission);
            WallpaperInfo info = new WallpaperInfo(context, service);
            assertNotNull(info.loadLabel(pm));
            assertNotNull(info.loadDescription(pm));
            assertNotNull(info.loadThumbnail(pm));
            // Entries are keyed by service name, so two matches with the same class name count
            // once and fail the size check below.
            wallpapers.put(info.getServiceName(), info);
        }
        // The check for exactly two runs before the lookups, because a missing entry would make
        // the get calls below return null.
        assertEquals(2, wallpapers.size());
        assertEquals(context.getString(R.string.app_name), wallpapers.get(WaterBatteryService.class.getName()).loadLabel(pm));
        assertNull(wallpapers.get(WaterBatteryService.class.getName()).getSettingsActivity());
        assertEquals(MyWaterSettings.class.getName(), wallpapers.get(GLWaterPaperService.class.getName()).getSettingsActivity());
    }
}
