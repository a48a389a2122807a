/*
 * Connects a FragmentSettings to its inflated layout. The constructor finds the name text view and
 * the list, stores them in the fragment's fields and sends list item clicks to onListClick. unbind
 * undoes this once by clearing the fields and the click listener.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garvenor.android.vlcremote_us.R;

public class FragmentSettings_ViewBinding implements Unbinder {
  private FragmentSettings target;

  private View view7f090111;

  public FragmentSettings_ViewBinding(final FragmentSettings target, View source) {
    this.target = target;

    View view;
    target.computerName = Utils.findRequiredViewAsType(source, R.id.TextRemote, "field 'computerName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.preferencesList, "field 'mListView' and method 'onListClick'");
    target.mListView = Utils.castView(view, R.id.preferencesList, "field 'mListView'", ListView.class);
    // Kept so that unbind can remove the click listener.
    view7f090111 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onListClick(parent, itemView, position, id);
      }
    });
  }

  @Override
  public void unbind() {
    FragmentSettings target = this.target;
    // A second unbind call fails, because the first call sets target to null just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.computerName = null;
    target.mListView = null;

    ((AdapterView<?>) view7f090111).setOnItemClickListener(null);
    view7f090111 = null;
  }
}
