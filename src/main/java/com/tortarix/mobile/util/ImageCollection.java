/*
 * Keeps a context and a PackageHelper in a static instance that initImageCollection replaces on
 * each call; this class has no getter for that instance.
 */
package com.tortarix.mobile.util;

import android.content.Context;

/**
 * Set up once at start with the app's PackageHelper, through which images are looked up by name.
 */
public class ImageCollection {
    static ImageCollection imageCollection;

    final Context context;
    final PackageHelper packageHelper;

    ImageCollection(Context context, PackageHelper packageHelper) {
        this.context = context;
        this.packageHelper = packageHelper;
    }

    public static void initImageCollection(Context context, PackageHelper packageHelper) {
        imageCollection = new ImageCollection(context, packageHelper);
    }
}
