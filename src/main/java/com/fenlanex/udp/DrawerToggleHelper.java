/*
 * Lazily creates the action bar's drawer toggle for an activity whose layout holds the drawer.
 */
package com.fenlanex.udp;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Makes the action bar's drawer toggle once the content view holds the drawer layout.
 */
public class DrawerToggleHelper {
    private final Activity activity;
    private ActionBarDrawerToggle toggle;

    public DrawerToggleHelper(Activity activity) {
        this.activity = activity;
    }

    public ActionBarDrawerToggle getToggle() {
        // Built once and cached; it stays null until the drawer layout is in the content view, and
        // each call tries again until then.
        if (toggle == null) {
            DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
            if (drawerLayout != null) {
                toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            }
        }
        return toggle;
    }
}
