/*
 * Holds app-wide constants: a debug switch and the external storage root directory.
 */
package com.torvenex.mfiles.base;

import android.os.Environment;

import java.io.File;

public final class AppConstants {
    public static final Boolean DEBUG = false;
	public final static File STORAGE_ROOT = Environment.getExternalStorageDirectory();
}
