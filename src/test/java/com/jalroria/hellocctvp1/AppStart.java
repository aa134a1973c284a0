/*
 * Runs the app's start as a device would and checks that, once storage is granted and consent is
 * given, the splash screen hands over to DVRVueMain and finishes.
 */
package com.jalroria.hellocctvp1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app the way a device does, from the manifest's MAIN/LAUNCHER intent,
 * grants storage as a user would, presses the consent button and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first activity that the package resolves for MAIN and LAUNCHER is the one started,
        // in a new task, as a launcher would do.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity splash = Screens.open(launch);
        Screens.print(splash);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // A zeroed results array marks every permission as granted, since 0 is the value of
        // PERMISSION_GRANTED; 100 is the request code passed back.
        splash.onRequestPermissionsResult(100, asked, new int[asked.length]);
        splash.findViewById(R.id.permission_ok_button).performClick();
        Screens.print(splash);
        // Gives delayed work on the splash screen 1.5 seconds to run before its next started
        // activity is read.
        Screens.settle(1500);

        Activity main = Screens.follow(splash);
        Screens.print(main);
        assertTrue(main instanceof DVRVueMain);
        assertTrue(splash.isFinishing());
    }
}
