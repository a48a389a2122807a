/*
 * Connects an ActivityNews instance to its list and refresh button. The constructor finds both
 * views under a source view and stores them in the activity's fields. It then sends list item
 * clicks to the activity's list method and button clicks to its btnRefresh method. unbind undoes
 * all of this once; a second call throws because target is already null.
 */
package com.garvenor.android.vlcremote_us.Activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garvenor.android.vlcremote_us.R;

public class ActivityNews_ViewBinding implements Unbinder {
  private ActivityNews target;

  private View listView;

  private View btnRefreshView;

  public ActivityNews_ViewBinding(ActivityNews target) {
    // With no source given, the views are looked up in the window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public ActivityNews_ViewBinding(final ActivityNews target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is not found, and the description string appears in that
    // error.
    view = Utils.findRequiredView(source, R.id.NewsList, "field 'list' and method 'list'");
    target.list = Utils.castView(view, R.id.NewsList, "field 'list'", ListView.class);
    listView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.list(p0, p1, p2, p3);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRefresh, "field 'btnRefresh' and method 'btnRefresh'");
    target.btnRefresh = Utils.castView(view, R.id.btnRefresh, "field 'btnRefresh'", ImageButton.class);
    btnRefreshView = view;
    // The debouncing listener drops a click that arrives while an earlier click is still being
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRefresh(p0);
      }
    });
  }

  @Override
  public void unbind() {
    ActivityNews target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.btnRefresh = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
    btnRefreshView.setOnClickListener(null);
    btnRefreshView = null;
  }
}
