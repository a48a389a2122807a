package com.garvenor.android.vlcremote_us;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcremote_us.Activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsFixedRows() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.garvenor.android.vlcremote_us");
        ActivityMain main = (ActivityMain) Robolectric.buildActivity(
                (Class<? extends android.app.Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        ListView list = main.findViewById(R.id.MainList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
        }
        assertEquals(9, rows.size());
        System.out.println(rows);
    }
}
