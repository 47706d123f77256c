/*
 * On a button tap, reads the user name and password and rejects empty ones with a toast. Otherwise
 * it writes both into the tunnel's Preferences file and finishes with RESULT_OK.
 */
package com.fenlanex.udp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.strings.Resolver;
import com.brisarix.vpnservice.config.Preferences;
import com.fenlanex.udp.R;
import com.fenlanex.udp.util.AlertHelper;

/**
 * Asks for the account's user name and password and stores them in the tunnel's settings.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    private void login() {
        // The user name is trimmed but the password is kept exactly as typed, so spaces in it
        // count.
        String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.password)).getText().toString();
        // A user name made only of spaces trims to empty and is rejected too.
        if (username.isEmpty() || password.isEmpty()) {
            AlertHelper.showMessage(this, getString(R.string.login_empty));
            return;
        }
        // Uses the same resolved key that Preferences.getSshUser reads, so hasSshUser becomes true
        // after this; apply updates the shared in-memory copy at once.
        new Preferences(this).getPrefs().edit()
                .putString(Resolver.resolve(-2277765898720L), username)
                .putString(Resolver.resolve(-2312125637088L), password)
                .apply();
        // A successful login is signalled only by RESULT_OK; leaving with Back keeps the default
        // canceled result.
        setResult(RESULT_OK);
        finish();
    }
}
