/*
 * Collects an email address and a send-updates choice, checks the address against a few simple
 * rules, and sends it with the device MAC through Volley.requestSetupInstructions. The field
 * starts from the saved KEY_EMAIL value; when none is saved it uses the first com.google account
 * on the device. A progress dialog covers the request. On success or error the dialog is dismissed
 * and an alert appears whose OK button sets result 1 and finishes, which also closes the calling
 * setup_instructions screen. Skip sets the same result without sending anything.
 */
package com.garvenor.android.vlcremote_us;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.BindString;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.Listeners.ResponseListener;
import com.garvenor.android.vlcremote_us.utils.Utility;
import com.garvenor.android.vlcremote_us.utils.Volley;

public class setup_instructions1 extends ActivitySuper {

  /**
   * The activity itself, stored in onCreate for the request call made inside the click listener.
   */
  private Context context;
  /**
   * These are filled from string resources when ButterKnife.bind runs, before any click handler
   * can read them.
   */
  @BindString(R.string.ok) String ok;
  @BindString(R.string.please_check_email) String please_check_email;
  @BindString(R.string.it_looks_like1) String it_looks_like1;
  @BindString(R.string.it_doesnt) String it_doesnt;
  @BindString(R.string.annoyingly) String annoyingly;
  @BindString(R.string.connecting) String connecting;
  @BindString(R.string.setup_details) String setup_details;
  @BindString(R.string.request_sent) String request_sent;
  @BindString(R.string.request_error) String request_error;
  @BindString(R.string.setup_details_not_sent) String setup_details_not_sent;


  /**
   * Returns the first account of the type, or null when the device has none, so callers never see
   * an empty array.
   */
  private static Account getAccount(AccountManager accountManager) {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    Account account;
    if (accounts.length > 0) {
      account = accounts[0];
    } else {
      account = null;
    }
    return account;
  }

  /**
   * Null when there is no account, which lets onCreate use an empty default instead.
   */
  private static String getEmail(Context context) {
    AccountManager accountManager = AccountManager.get(context);
    Account account = getAccount(accountManager);

    if (account == null) {
      return null;
    } else {
      return account.name;
    }
  }

  /**
   * Shows nothing when ctx is null or the activity is finishing. This matters because the network
   * callbacks can arrive after the user has left. shouldFinish decides whether OK ends the screen
   * with result 1 or only dismisses the alert. The cast requires ctx to be an Activity.
   */
  private void MyRealAlert(final Context ctx, String msg, String caption, final boolean shouldFinish) {
    if ((ctx == null) || ((Activity) ctx).isFinishing())
      return;
    AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
    alert.setTitle(caption).setMessage(msg)
        .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                if (shouldFinish) {
                  setResult(1);
                  finish();
                }
    })
            .create()
            .show();
  }

  @Override   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      context = this;
      setContentView(R.layout.setup_instructions1);
      ButterKnife.bind(this);
      final EditText editEmail = findViewById(R.id.EditEmail);
      String email = getEmail(this);
      if (email != null) {
        // A saved address takes priority; the account address is only the default.
        editEmail.setText(Prefs.getStringPref(this, Prefs.KEY_EMAIL, email));
      } else {
        editEmail.setText(Prefs.getStringPref(this, Prefs.KEY_EMAIL, ""));
      }
      final CheckBox checkBoxSendUpdates = findViewById(R.id.CheckBoxSendInfoAndUpdates);
      checkBoxSendUpdates.setChecked(Prefs.getBooleanPref(this, Prefs.KEY_SEND_UPDATES, false));
      final Context ctx = this;
      ImageButton btnSkip = findViewById(R.id.btnSkip);
      btnSkip.setOnClickListener(v -> { Prefs.setBooleanPref(ctx, Prefs.KEY_SKIP_FIRST_PAGE, true); setResult(1); finish(); });
      ImageButton btnSend = findViewById(R.id.btnSend);
      btnSend.setOnClickListener(v -> {
                    String enteredEmail = editEmail.getText().toString();

                    if (enteredEmail.length() == 0) {
                        MyRealAlert(ctx, it_looks_like1, please_check_email, false);
                        return;
                    }

                    if ((enteredEmail.length() < 8) || (!enteredEmail.contains("@")) || (!enteredEmail.contains("."))) {
                        MyRealAlert(ctx, it_doesnt, please_check_email, false);
                        return;
                    }
                    if (enteredEmail.contains("+")) {
                        MyRealAlert(ctx, annoyingly, please_check_email, false);
                        return;

                    }
                    String mac = Utility.getAdressMacByInterface();
                    final boolean sendUpdates = checkBoxSendUpdates.isChecked();
                    // Set before the request, so the intro is not shown again even if sending
                    // fails.
                    Prefs.setBooleanPref(ctx, Prefs.KEY_SKIP_FIRST_PAGE, true);

                    // Indeterminate and not cancelable, so the user waits for one of the
                    // callbacks.
                    final ProgressDialog progress = ProgressDialog.show(setup_instructions1.this, null, connecting, true, false);
                    // The email is URI-encoded where it is put into the request, and the checkbox
                    // is sent as 1 or 0.
                    Volley.requestSetupInstructions(context, mac, enteredEmail, sendUpdates ? 1 : 0, new ResponseListener() {
                      @Override
                      public void onSuccess(String response) {
                        // dismiss can throw IllegalArgumentException when the dialog's window is
                        // no longer attached. Catching it here also skips the alert.
                        try {
                          progress.dismiss();
                          MyRealAlert(ctx, setup_details, request_sent, true);
                        } catch (IllegalArgumentException ignore) {
                          }
                      }

                      @Override
                      public void onError(VolleyError error) {
                        // Handled like success but with the error text. OK still finishes with
                        // result 1, so the calling screen closes as well.
                        try {
                          progress.dismiss();
                          MyRealAlert(ctx, setup_details_not_sent, request_error, true);
                        } catch (IllegalArgumentException ignore) {
                          }
                      }
                    });
                }
        );
    }
}
