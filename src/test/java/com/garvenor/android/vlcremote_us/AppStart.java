/*
 * Finds the launcher activity through the package manager, builds it with Robolectric and reports
 * any activity it started at once. With a computer property, it taps Add computer, fills in the
 * manual pairing screen and hands the pairing result back to the main activity. It then runs the
 * main looper every 200 ms for the chosen time and prints each row's text, the resource name of
 * its icon and any visible subtext.
 */
package com.garvenor.android.vlcremote_us;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Activities.ActivityPairing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. It starts the app as a phone does, from the manifest's
 * launcher activity, lets its searcher and scan run for -Dseconds (20), and prints the rows of its
 * list with the icon each shows. -Dcomputer=NAME@ADDRESS first adds a computer by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is loaded by name, so whichever activity the manifest marks as launcher is the
        // one built.
        Activity main = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // This is the intent the launcher activity started during setup, such as a setup screen,
        // or null if it started none.
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("started " + launch.getComponent().getShortClassName()
                + (next == null ? "" : ", which opened " + next.getComponent().getShortClassName()));
        ListView list = main.findViewById(R.id.MainList);
        String computer = System.getProperty("computer", "");
        // Without '@' the pairing step is skipped; the value is split at the first '@', so A@B
        // gives the name A and the address B.
        if (computer.contains("@")) {
            AppTest.tapRow(list, "Add computer");
            // The pairing screen is built from the intent that main started when Add computer was
            // tapped.
            Activity pairing = Robolectric.buildActivity(ActivityPairing.class, shadowOf(main).getNextStartedActivity()).setup().get();
            pairing.findViewById(R.id.btnManual).performClick();
            // Idling lets the switch to the manual fragment commit, so its fields exist before
            // they are looked up.
            AppTest.idle();
            ((EditText) pairing.findViewById(R.id.EditName)).setText(computer.substring(0, computer.indexOf('@')));
            ((EditText) pairing.findViewById(R.id.EditAddress)).setText(computer.substring(computer.indexOf('@') + 1));
            pairing.findViewById(R.id.btnSave).performClick();
            // Robolectric doesn't pass results between activities by itself, so the pairing
            // screen's result intent is handed to main as onActivityResult would receive it.
            shadowOf(main).receiveResult(new Intent(main, ActivityPairing.class), Activity.RESULT_OK, shadowOf(pairing).getResultIntent());
        }
        // The length is read as an integer system property, 20 seconds if it is not set.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200);
            // Sleeping gives background work such as the searcher time to run, and idling then
            // delivers whatever it posted to the main thread.
            AppTest.idle();
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view each time.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder(((TextView) row.findViewById(R.id.text)).getText());
            ImageView icon = row.findViewById(R.id.icon);
            if (icon != null && icon.getDrawable() != null) {
                // getCreatedFromResId gives the resource id the drawable was loaded from, printed
                // by its entry name.
                line.append("  [").append(main.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())).append(']');
            }
            TextView sub = row.findViewById(R.id.subText);
            // Subtext is printed only when it is visible and not empty.
            if (sub != null && sub.getVisibility() == View.VISIBLE && sub.getText().length() > 0) {
                line.append("  ").append(sub.getText());
            }
            System.out.println(line);
        }
    }
}
