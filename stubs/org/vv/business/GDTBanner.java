package org.vv.business;

import android.app.Activity;

/**
 * Stand-in for an ad service's banner. Ad services are not rebuilt here: it shows no ad and only
 * lets the quiz screen that creates it run.
 */
public class GDTBanner {

    public GDTBanner(Activity activity) {
    }
}
