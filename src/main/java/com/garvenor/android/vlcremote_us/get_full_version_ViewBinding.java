/*
 * Connects a get_full_version activity to its layout. For each of the three buttons it finds the
 * required view, casts it to ImageButton into the matching field, and installs a debouncing click
 * listener that calls the activity's handler. unbind reverses this once, clearing fields and
 * listeners so the activity and its views can be released.
 */
package com.garvenor.android.vlcremote_us;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class get_full_version_ViewBinding implements Unbinder {
  private get_full_version target;

  private View btnLaterView;
  private View btnUpgradeView;
  private View googlePlayView;

  /**
   * Uses the window's decor view as the root, so the activity's content view must already be set
   * when this runs.
   */
  public get_full_version_ViewBinding(get_full_version traget) {
    this(traget, traget.getWindow().getDecorView());
  }

  public get_full_version_ViewBinding(final get_full_version target,
      View source) {
    this.target = target;

    View view;
    // The description text only appears in the exception thrown when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.btnLater, "field 'btn_later' and method 'btnLater'");
    target.btn_later = Utils.castView(view, R.id.btnLater, "field 'btn_later'", ImageButton.class);
    // Kept so that unbind can remove this view's listener later.
    btnLaterView = view;
    // DebouncingOnClickListener collapses clicks arriving in the same frame into one handler call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnLater(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnGetFullVersion, "field 'btn_upgrade' and method 'btn_upgrade'");
    target.btn_upgrade = Utils.castView(view, R.id.btnGetFullVersion, "field 'btn_upgrade'", ImageButton.class);
    btnUpgradeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btn_upgrade(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnGetFullVersion1, "field 'google_play' and method 'google_play'");
    target.google_play = Utils.castView(view, R.id.btnGetFullVersion1, "field 'google_play'", ImageButton.class);
    googlePlayView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.google_play(p0);
      }
    });
  }

  @Override
  public void unbind() {
    get_full_version target = this.target;
    // A second call to unbind throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_later = null;
    target.btn_upgrade = null;
    target.google_play = null;

    btnLaterView.setOnClickListener(null);
    btnLaterView = null;
    btnUpgradeView.setOnClickListener(null);
    btnUpgradeView = null;
    googlePlayView.setOnClickListener(null);
    googlePlayView = null;
  }
}
