/*
 * First-run instructions screen with two buttons. Skip stores KEY_SKIP_FIRST_PAGE and closes. Send
 * opens setup_instructions1 for a result, and when that screen returns anything but
 * RESULT_CANCELED this one closes too, so both leave together.
 */
package com.garvenor.android.vlcremote_us;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.utils.KtUtils;

public class setup_instructions extends ActivitySuper {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // setup_instructions1 sets result 1 on skip or after its request completes. Pressing back
        // there gives RESULT_CANCELED, which keeps this screen open.
        if (resultCode == RESULT_CANCELED)
            return;
        finish();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_instructions);
        ButterKnife.bind(this);
        final Context context = this;
        ImageButton btnSkip = findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(v -> {Prefs.setBooleanPref(context, Prefs.KEY_SKIP_FIRST_PAGE, true); finish(); });

        ImageButton btnSend = findViewById(R.id.btnSend);
        btnSend.setOnClickListener(v -> startActivityForResult(new Intent(context, setup_instructions1.class), 0));
        KtUtils.Companion.setStatusBarColor(getWindow(), getResources().getColor(R.color.solid_black));
    }
}
