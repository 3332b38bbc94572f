/*
 * Runs the app from the launcher activity to the home and prints what the home shows, without
 * asserting anything. Host starts first and places the device, the splash runs until it finishes,
 * and the intent it started builds the home. After the menu opens, the visible text of the whole
 * view tree is printed, then Host stops.
 */
package com.zalderia.ezj;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalderia.ezj.ui.fragment.MainUIActivity;
import com.zalderia.ezj.welcome.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here (see README): the server stand-in, the device's
 * position, the launcher activity through to the home screen, then prints what the home shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host.start();
        Host.place(39.915, 116.404, "北京市东城区东长安街1号", "北京市");
        MainActivity splash = Robolectric.setupActivity(MainActivity.class);
        // Each poll moves the clock on by 500 ms until the splash finishes.
        Host.waitFor(() -> { Host.advance(500); return splash.isFinishing(); });
        Intent next = shadowOf(splash).getNextStartedActivity();
        MainUIActivity home = Robolectric.buildActivity(MainUIActivity.class, next).setup().get();
        Host.settle();
        Host.advance(1500);
        home.getSlidingMenu().showMenu(true);
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        print(home.getWindow().getDecorView(), "");
        Host.stop();
    }

    private static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped with its whole subtree, so only what a user could
        // see is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (v.getId() == View.NO_ID ? "" : " "));
    }
}
