/*
 * Upgrade screen with three image buttons. The "later" button closes the screen, and the two
 * upgrade buttons both open the purchase link in whatever app handles ACTION_VIEW. onCreate binds
 * views and click handlers through ButterKnife, then gives each button a touch listener that swaps
 * its background while pressed.
 */
package com.garvenor.android.vlcremote_us;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;

public class get_full_version extends ActivitySuper {
    @BindView(R.id.btnLater)
    ImageButton btn_later;
    @BindView(R.id.btnGetFullVersion)
    ImageButton btn_upgrade;
    @BindView(R.id.btnGetFullVersion1)
    ImageButton google_play;

    /**
     * If no installed app can view the link, the ActivityNotFoundException is swallowed and the
     * screen stays as it is.
     */
    private void DoPurchaseFullApp() {
        try {
            Uri uri = Uri.parse(getUrlForBuyFullVersion());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * With blue set, the button starts on its normal badge image and shows the pressed image
     * between touch down and up. Otherwise it shows a halo while down and no background
     * afterwards. Returning false leaves the event unconsumed, so the click handlers bound through
     * ButterKnife still fire.
     */
    private void InitImageButton(int id, final boolean blue) {
        ImageButton ib = findViewById(id);
        if (blue)
            ib.setBackgroundResource(R.drawable.geton_google_play_pressed);
        ib.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                if (blue) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        v.setBackgroundResource(R.drawable.geton_google_play_pressedd);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        v.setBackgroundResource(R.drawable.geton_google_play_pressed);
                }
                else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        v.setBackgroundResource(R.drawable.button_halo);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        v.setBackgroundResource(0);
                }
                return false;
            }
        });
    }

    @OnClick(R.id.btnLater) public void btnLater(View v) {
        finish();
    }

    @OnClick(R.id.btnGetFullVersion) public void btn_upgrade(View v) {
        DoPurchaseFullApp();
    }

    @OnClick(R.id.btnGetFullVersion1) public void google_play(View v) {
        DoPurchaseFullApp();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_full_version);
        ButterKnife.bind(this);
        // Each call looks the button up by id again and adds only a touch listener. The click
        // listeners set during binding are kept, since touch and click listeners are separate.
        InitImageButton(R.id.btnLater, false);
        InitImageButton(R.id.btnGetFullVersion, false);
        InitImageButton(R.id.btnGetFullVersion1, true);
    }
}
