/*
 * Shows the settings screen by inflating a layout and adding a new SettingsFragment to its
 * container on each creation. Saved state is not passed on, so a recreated activity does not
 * restore an earlier copy alongside the new one.
 */
package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.os.Bundle;

import com.sollanor.perfectcinch.R;

public class SettingsActivity extends Activity {

    public SettingsActivity() {
        super();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_settings);

        getFragmentManager().beginTransaction().add(R.id.settingsFragmentContainer, new SettingsFragment()).commit();

    }
}
