/*
 * Loads the ten strings that setup_instructions1 declares with BindString into its fields, reading
 * them from the target's resources. Only strings are bound, so there are no views or listeners to
 * release and unbind has nothing to do.
 */
package com.garvenor.android.vlcremote_us;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;

public class setup_instructions1_ViewBinding implements Unbinder {
  /**
   * The activity serves as its own Context for the resource lookups.
   */
  public setup_instructions1_ViewBinding(setup_instructions1 traget) {
    this(traget, traget);
  }

  public setup_instructions1_ViewBinding(setup_instructions1 traget,
      Context context) {
    Resources res = context.getResources();
    traget.ok = res.getString(R.string.ok);
    traget.please_check_email = res.getString(R.string.please_check_email);
    traget.it_looks_like1 = res.getString(R.string.it_looks_like1);
    traget.it_doesnt = res.getString(R.string.it_doesnt);
    traget.annoyingly = res.getString(R.string.annoyingly);
    traget.connecting = res.getString(R.string.connecting);
    traget.setup_details = res.getString(R.string.setup_details);
    traget.request_sent = res.getString(R.string.request_sent);
    traget.request_error = res.getString(R.string.request_error);
    traget.setup_details_not_sent = res.getString(R.string.setup_details_not_sent);
  }

  /**
   * Accepts a root view but uses only that view's context.
   */
  @Deprecated
  public setup_instructions1_ViewBinding(setup_instructions1 traget,
      View source) {
    this(traget, source.getContext());
  }

  @Override
  public void unbind() {
  }
}
