/*
 * Connects FragmentYoutube's seven buttons in an inflated layout to its fields and click methods,
 * and undoes that in unbind. For each id, the constructor looks up the view, casts it to
 * ImageButton, stores it on the fragment, keeps the raw view in its own field and sets a
 * debouncing click listener that calls the fragment method of the same name. It then fills
 * webButtons with the same seven views in the order of the @BindViews annotation. unbind may run
 * only once: it nulls the fragment's fields, clears the listeners and drops its own references.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garvenor.android.vlcremote_us.R;

public class FragmentYoutube_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind and used there as the marker that bindings are already gone.
   */
  private FragmentYoutube target;

  /**
   * Raw views are kept here so unbind can still remove their listeners after the fragment's fields
   * are nulled.
   */
  private View viewFullScreen;

  private View viewRefresh;

  private View viewWebBack;

  private View viewWebForward;

  private View viewHome;

  private View viewPlay;

  private View viewAdd;

  /**
   * source is the root view inflated by onCreateView; findRequiredView throws if an id is missing,
   * and the text passed in names the field and method in that error.
   */
  public FragmentYoutube_ViewBinding(final FragmentYoutube target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnFullScreen, "field 'btnFullscreen' and method 'btnFullscreen'");
    // castView throws if the view found under the id is not an ImageButton.
    target.btnFullscreen = Utils.castView(view, R.id.btnFullScreen, "field 'btnFullscreen'", ImageButton.class);
    viewFullScreen = view;
    // The debouncing listener filters rapid repeat clicks before doClick forwards the click to the
    // fragment.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnFullscreen(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRefresh, "field 'btnRefresh' and method 'btnRefresh'");
    target.btnRefresh = Utils.castView(view, R.id.btnRefresh, "field 'btnRefresh'", ImageButton.class);
    viewRefresh = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRefresh(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnWebBack, "field 'btnBack' and method 'btnBack'");
    target.btnBack = Utils.castView(view, R.id.btnWebBack, "field 'btnBack'", ImageButton.class);
    viewWebBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnBack(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnWebForward, "field 'btnForward' and method 'btnForward'");
    target.btnForward = Utils.castView(view, R.id.btnWebForward, "field 'btnForward'", ImageButton.class);
    viewWebForward = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnForward(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnHome, "field 'btnHome' and method 'btnHome'");
    target.btnHome = Utils.castView(view, R.id.btnHome, "field 'btnHome'", ImageButton.class);
    viewHome = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnHome(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlay'");
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlay(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAdd, "field 'btnAdd' and method 'btnAdd'");
    target.btnAdd = Utils.castView(view, R.id.btnAdd, "field 'btnAdd'", ImageButton.class);
    viewAdd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnAdd(p0);
      }
    });
    // listFilteringNull would drop null entries, but each findRequiredViewAsType throws instead of
    // returning null, so the list always holds all seven buttons.
    target.webButtons = Utils.listFilteringNull(
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnFullScreen, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnRefresh, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnWebBack, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnWebForward, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnHome, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnPlay, "field 'webButtons'", ImageButton.class), 
        Utils.<ImageButton>findRequiredViewAsType(source, R.id.btnAdd, "field 'webButtons'", ImageButton.class));
  }

  @Override
  public void unbind() {
    FragmentYoutube target = this.target;
    // A second unbind fails here instead of running a second time over fields that are already
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnFullscreen = null;
    target.btnRefresh = null;
    target.btnBack = null;
    target.btnForward = null;
    target.btnHome = null;
    target.btnPlay = null;
    target.btnAdd = null;
    target.webButtons = null;

    // Removing the listeners stops these views from still calling into the fragment after
    // unbinding.
    viewFullScreen.setOnClickListener(null);
    viewFullScreen = null;
    viewRefresh.setOnClickListener(null);
    viewRefresh = null;
    viewWebBack.setOnClickListener(null);
    viewWebBack = null;
    viewWebForward.setOnClickListener(null);
    viewWebForward = null;
    viewHome.setOnClickListener(null);
    viewHome = null;
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewAdd.setOnClickListener(null);
    viewAdd = null;
  }
}
