/*
 * Lets the user edit the name and address of a saved computer passed in through the "savedPcItem"
 * extra. onCreate fills both fields from that entry and keeps its name as it was on entry. The
 * save button builds a new ComputerEntry and, when both fields are filled, onComputerAdded returns
 * it to the caller under "newSavedPc", with the old name under "pc".
 */
package com.garvenor.android.vlcremote_us;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.Models.ComputerEntry;

public class EditSavedComputer extends ActivitySuper {
  @BindView(R.id.EditName)
  EditText editName;
  @BindView(R.id.EditAddress)
  EditText editAddress;
  @BindView(R.id.btnSave)
  ImageButton btnSave;
  /**
   * Puts the result under RESULT_OK and closes the screen. A NullPointerException here is only
   * logged, and the activity stays open.
   */
  private void onComputerAdded(ComputerEntry newItem, String old_name) {
    try {
      Intent result = new Intent();
      result.putExtra("newSavedPc", newItem);
      result.putExtra("pc", old_name);
      setResult(RESULT_OK, result);
      finish();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_computer);
    ButterKnife.bind(this);

    // Without an entry there is nothing to edit, so the screen closes at once. The return keeps
    // the lines below from dereferencing null.
    ComputerEntry item = (ComputerEntry) getIntent().getSerializableExtra("savedPcItem");
    if (item == null) {
      finish();
      return;
    }
    // Read before any edit, so the result still carries the original name even if the user renames
    // the entry.
    final String old_name = item.getName();
    editName.setText(item.getName());
    editAddress.setText(item.getAddress());
    btnSave.setOnClickListener(v -> {
      String name = editName.getText().toString();
      String address = editAddress.getText().toString();
      ComputerEntry newItem = new ComputerEntry(name, address);
      // Both fields must be non-empty. A name of "PC" with a blank address only shows a toast and
      // keeps the screen open.
      if (name.equals("") || address.equals(""))
        Toast.makeText(getApplicationContext(), "Please enter data!", Toast.LENGTH_SHORT).show();
      else
        onComputerAdded(newItem, old_name);
    });
  }
}
