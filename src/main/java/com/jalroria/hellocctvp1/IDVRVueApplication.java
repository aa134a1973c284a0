package com.jalroria.hellocctvp1;

import android.app.Application;

/**
 * The application class named in the manifest.
 */
public class IDVRVueApplication extends Application {
}
