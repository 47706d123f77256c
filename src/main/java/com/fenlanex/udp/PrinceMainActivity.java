/*
 * Runs the main screen of a VPN tunnel client. It fills a spinner with servers from ConfigManager,
 * saves the chosen server to shared preferences before each start, and starts or stops the tunnel
 * through LaunchVpn and TunnelRestarter. Tunnel state arrives through the AppLog listener, which
 * is registered in onResume and removed in onPause, and every callback is posted to the
 * main-thread handler before any view is touched. At startup, initViews fires two Volley requests:
 * checkUpdate fetches an encrypted config and restarts the process when its version is newer, and
 * fetchStatus sends the stored credentials with the device model and a hashed identifier to read
 * an expiry date.
 */
package com.fenlanex.udp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.strings.Resolver;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.fenlanex.udp.activities.BaseActivity;
import com.fenlanex.udp.activities.LoginActivity;
import com.fenlanex.udp.adapter.ServerAdapter;
import com.fenlanex.udp.util.AlertHelper;
import com.fenlanex.udp.util.AppConfig;
import com.fenlanex.udp.util.ConfigManager;
import com.brisarix.vpnservice.LaunchVpn;
import com.brisarix.vpnservice.config.ExpiryUtils;
import com.brisarix.vpnservice.config.Preferences;
import com.brisarix.vpnservice.logger.AppLog;
import com.brisarix.vpnservice.logger.ConnectionLevel;
import com.brisarix.vpnservice.sshtunnel.TunnelRestarter;
import com.brisarix.vpnservice.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class PrinceMainActivity extends BaseActivity
        implements DrawerLayout.DrawerListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener, AppLog.VpnStateListener {

    static {
        // Runs once when the class loads, before any instance exists; both return values are
        // thrown away.
        Resolver.resolve(-4841861374432L);
        Resolver.resolve(-4889106014688L);
    }

    /** Manual update flag */
    private boolean manualUpdate;
    /** Duration receiver */
    private BroadcastReceiver durationReceiver = new BroadcastReceiver() {
        // Sets the label to a fixed prefix plus a string extra. The receiver is registered only
        // when the connection reaches LEVEL_CONNECTED and is removed on not-connected or unknown
        // levels, so the label changes only during a live session.
        @Override public void onReceive(Context ctxt, Intent i) {
            durationView.setText(Resolver.resolve(-78742643168L)+i.getExtras().getString(Resolver.resolve(-125987283424L)));
        }
    };
	/** Handler */
    private Handler handler;
    /**
     * Registered through LocalBroadcastManager in onCreate for exactly two actions and removed in
     * onDestroy. One action refreshes the screen; the other opens the end-side drawer, the same
     * way the miLogs menu item does.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast with no action matches neither branch, so it is ignored.
            if (action == null) {
                return;
            }

            // The isFinishing checks keep a late broadcast from touching views or the drawer while
            // the activity is being torn down.
            if (action.equals(Resolver.resolve(-1208319042016L)) && !isFinishing()) {
                updateUi();
            } else if (action.equals(Resolver.resolve(-1255563682272L)) && drawerManager != null && !isFinishing()) {
                DrawerLayout drawerLayout = drawerManager.getDrawerLayout();
                if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.openDrawer(Gravity.END);
                }
            }
        }
    };
    /**
     * Set in onCreate from prefsHelper.getPrefs() before initViews runs, because initViews reads
     * the saved spinner position and writes defaults through it.
     */
    private SharedPreferences prefs;
    /** Drawer manager */
    private DrawerManager drawerManager;
    private Preferences prefsHelper;
    /** Drawer toggle helper */
    private DrawerToggleHelper drawerToggleHelper;
    /** Start button */
    private Button startButton;
	/** Config manager */
	private ConfigManager configManager;
	/** Status text view */
	private TextView statusView;
	/** Config version text view */
	private TextView configVersionView;
	/** Duration text view */
	private TextView durationView;

	/**
	 * A separate private preferences file whose only job here is the first-launch flag that gates
	 * Preferences.migrate.
	 */
	private SharedPreferences startupPrefs;
	private Spinner serverSpinner;
    private ServerAdapter serverAdapter;
    /**
     * Backing list of serverAdapter. loadServers must change it in place and never replace it,
     * because the adapter keeps the reference it was given in initViews.
     */
    private ArrayList<JSONObject> servers;
	
	/**
	 * Null or empty input returns a fixed string. Otherwise only the first character is
	 * upper-cased, e.g. "abc x1" becomes "Abc x1", and input that already starts with a capital is
	 * returned unchanged.
	 */
	private String capitalize(String str) {
		if (str == null || str.length() == 0) {
            return Resolver.resolve(-4639997911520L);
        }
		char first = str.charAt(0);
		if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
	}

    /**
     * Confirm-before-wipe dialog. The negative button has a null listener, so it only dismisses
     * the dialog.
     */
    private void showClearDataDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Resolver.resolve(-3987162882528L));
        builder.setMessage(Resolver.resolve(-4090242097632L));
        builder.setPositiveButton(Resolver.resolve(-4283515625952L), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // On API 19 and later, ActivityManager.clearApplicationUserData wipes the
                    // app's data and ends its process. Older releases instead run a shell command
                    // with the package name appended.
                    if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                        ((ActivityManager)PrinceMainActivity.this.getSystemService(Resolver.resolve(-1612045967840L))).clearApplicationUserData();
                    } else {
                        String packageName = PrinceMainActivity.this.getApplicationContext().getPackageName();
                        Runtime.getRuntime().exec(Resolver.resolve(-1650700673504L) + packageName);
                    }
                } catch (Exception e) {
                    // Any failure from either path becomes a short message, and the app keeps
                    // running.
                    AlertHelper.showMessage(PrinceMainActivity.this.getApplicationContext(), Resolver.resolve(-1693650346464L));
                }
            }
        });
        builder.setNegativeButton(Resolver.resolve(-4300695495136L), null);
        builder.show();
    }

	/**
	 * setContentView must come before drawerManager.setup and every findViewById. prefs and
	 * configManager must already be set, which onCreate does before calling this.
	 */
	private void initViews() {
		setContentView(R.layout.activity_main_drawer);
		drawerManager.setup(this);

		startButton = findViewById(R.id.activity_starterButtonMain);
		configVersionView = findViewById(R.id.configVersion);
		statusView = findViewById(R.id.monsour_stats);
		serverSpinner = findViewById(R.id.serverSpinner);
		servers = new ArrayList<JSONObject>();
		this.serverAdapter = new ServerAdapter(this, R.id.serverSpinner, servers);
		serverSpinner.setAdapter(serverAdapter);
		// Restores the last saved spinner index, with 0 as the default.
		serverSpinner.setSelection(prefs.getInt(Resolver.resolve(-2346485375456L), 0));
		
		// Saves the position on every selection change, including the first callback the spinner
		// makes after its adapter is set. saveSelectedServer later reads the live position, not
		// this saved value.
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				try {
					prefs.edit().putInt(Resolver.resolve(-774527345120L), position).apply();
				} catch (Exception e) {};
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		loadServers();
		
		// Cleared so the background check on launch stays silent unless a newer config is found;
		// only the menu item sets it to true.
		manualUpdate = false;
		checkUpdate();
		// A boolean true and the integer 4 are stored here, and saveSelectedServer writes the same
		// values again before each start.
		prefs.edit().putBoolean(Resolver.resolve(-2393730015712L), true).apply();
		prefs.edit().putInt(Resolver.resolve(-2475334394336L), 4).apply();
		
		startButton.setOnClickListener(this);
		// The info dialog appears only when ConfigManager's message differs from one fixed value.
		if (!ConfigManager.getInfoMessage().equals(Resolver.resolve(-2522579034592L))) {
            showInfoDialog();
        }
		// The mode string matters only when the account check fails: one mode value makes
		// fetchStatus call showError, and onStateChanged passes a different one.
		fetchStatus(Resolver.resolve(-2526874001888L));
	}

	/**
     * Update interface
     */
    private void updateUi() {
		// The spinner is locked while the tunnel runs, so the server cannot change under a live
		// session. updateStartButton then decides whether the button can be pressed.
		boolean running = AppLog.isRunning();
        serverSpinner.setEnabled(!running);
        configVersionView.setText(Resolver.resolve(-2608478380512L)+configManager.getVersion());
        updateStartButton(startButton, this);
    }
    
    /**
     * Turns a date string into a day count. If the string contains the first separator, only the
     * text before it is kept. The rest is split into year, month and day, so it needs at least
     * three numeric parts or Integer.valueOf throws.
     */
    private String daysUntil(String date) {
        if (date.contains(Resolver.resolve(-4760256995808L))) {
            date = date.split(Resolver.resolve(-4768846930400L))[0];
        }
        String[] dateArray = date.split(Resolver.resolve(-4777436864992L));
        Calendar calExpiry = Calendar.getInstance();
        int year = Integer.valueOf(dateArray[0]);
        int month = Integer.valueOf(dateArray[1]);
        int day = Integer.valueOf(dateArray[2]);
        // Calendar months start at zero, so a month part of 3 becomes index 2, which Calendar
        // reads as March. The time of day stays at the current time from getInstance.
        calExpiry.set(year, month-1, day);
        Calendar calNow = Calendar.getInstance();
        // TimeUnit.toDays truncates toward zero, so a gap of two and a half days gives 2 before
        // formatting.
        return String.format(Resolver.resolve(-4786026799584L), TimeUnit.MILLISECONDS.toDays(calExpiry.getTimeInMillis() - calNow.getTimeInMillis()));
    }

    /**
     * Rebuilds the list from configManager.getServers() in array order. saveSelectedServer depends
     * on this order, because it maps the spinner position straight back to the same array index.
     */
    private void loadServers() {
        try {
            if (servers.size() > 0) {
                servers.clear();
                serverAdapter.notifyDataSetChanged();
            }
            for (int i = 0; i < configManager.getServers().length(); i++) {
                JSONObject server = configManager.getServers().getJSONObject(i);
                servers.add(server);
                serverAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            // A JSON or config failure shows the exception text, and the list may be left partly
            // filled.
            AlertHelper.showMessage(getApplicationContext(), Resolver.resolve(-3184003998176L)+e);
        }
    }

    /**
     * Reads the spinner position and uses it as an index into the config server array to copy that
     * server's host and name into preferences, along with a fixed string, a true flag and the
     * integer 4. With no selection the position is -1, getJSONObject throws, and only a message is
     * shown. onClick still calls toggleVpn afterwards.
     */
    private void saveSelectedServer() {
        try {
            int pos = serverSpinner.getSelectedItemPosition();
            String host = configManager.getServers().getJSONObject(pos).getString(Resolver.resolve(-2681492824544L));
            String name = configManager.getServers().getJSONObject(pos).getString(Resolver.resolve(-2733032432096L));
            prefs.edit().putString(Resolver.resolve(-2784572039648L), name).apply();
            prefs.edit().putString(Resolver.resolve(-2827521712608L), Resolver.resolve(-2861881450976L)).apply();
            prefs.edit().putBoolean(Resolver.resolve(-2883356287456L), true).apply();
            prefs.edit().putInt(Resolver.resolve(-2964960666080L), 4).apply();
            prefs.edit().putString(Resolver.resolve(-3012205306336L), host).apply();
        } catch (Exception e) {
            AlertHelper.showMessage(getApplicationContext(), Resolver.resolve(-3059449946592L)+e);
        }
    }

    /**
     * Builds this package's launch intent and wraps it with makeRestartActivityTask, which clears
     * the existing task. It then ends the process with status 0, so the next onCreate builds a
     * fresh ConfigManager.
     */
    private void restartApp() {
        Context context = PrinceApp.getAppContext();
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName cn = i.getComponent();
        Intent intent = Intent.makeRestartActivityTask(cn);
        context.startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    /**
     * Show exit dialog
     */
    private void showExitDialog() {
		// The positive button leaves the app through AlertHelper.exitApp. The negative button
		// starts an activity for a fixed action and category in a new task, leaving this activity
		// in place.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.thanks);
		builder.setPositiveButton(Resolver.resolve(-3879788700128L), new AlertDialog.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				AlertHelper.exitApp(PrinceMainActivity.this);
			}
		});

        builder.setNegativeButton(Resolver.resolve(-3901263536608L), new AlertDialog.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Resolver.resolve(-1371527799264L));
				intent.addCategory(Resolver.resolve(-1487491916256L));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		builder.show();
	}

    /**
     * Show information dialog
     */
    private void showInfoDialog() {
		// Shows ConfigManager's info message with the app icon. The only button just dismisses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(Resolver.resolve(-2552643805664L));
        builder.setMessage(ConfigManager.getInfoMessage());
        builder.setIcon(R.drawable.ic_app_icon);
		builder.setNegativeButton(Resolver.resolve(-2587003544032L), null);
        builder.show();
	}

    private void prepareVpn() {

    }

    private void cleanupVpn() {

    }

    /**
     * Splits both versions on the separator and skips the equal leading parts. The first differing
     * part is compared as an integer, e.g. parts [1,2,10] against [1,2,9] stop at index 2 and 10 >
     * 9 gives true. If one version runs out first, the longer one is newer: [1,2,1] beats [1,2].
     * Equal versions return false. A non-numeric part throws NumberFormatException, which
     * checkUpdate's handler turns into a message.
     */
    private boolean isNewerVersion(String newer, String current) {
        String[] v1 = newer.split(Resolver.resolve(-3360097657312L));
        String[] v2 = current.split(Resolver.resolve(-3372982559200L));
        int i = 0;
        while(i < v1.length && i < v2.length && v1[i].equals(v2[i])) {
            i++;
        }
        // e.g. "1.9.5.1" > "1"
        if (i < v1.length && i < v2.length) {
            int diff = Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i]));
            return Integer.signum(diff) > 0;
        }
        int diff = v1.length-v2.length;
        return Integer.signum(diff) > 0;
    }

    /**
     * Each call makes its own RequestQueue. The response is passed through two replacements,
     * decrypted by ConfigManager and parsed as JSON, and its version field is compared with the
     * loaded config's version.
     */
    public void checkUpdate() {
        String url = AppConfig.updateUrl;
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The text after the replacements is still encrypted. That same text, not the
                    // decrypted JSON, is what gets written to the config file.
                    String jsonText = response.replace(Resolver.resolve(-821771985376L), Resolver.resolve(-830361919968L)).replace(Resolver.resolve(-834656887264L), Resolver.resolve(-843246821856L));
                    String json = ConfigManager.decrypt(jsonText);
                    JSONObject jsonValue = new JSONObject(json);
                    // Save config
                    File file = new File(getApplicationContext().getFilesDir().getAbsolutePath()+Resolver.resolve(-847541789152L));
                    if (isNewerVersion(jsonValue.getString(Resolver.resolve(-916261265888L)), configManager.getVersion())) {
                        // try-with-resources closes the stream before restartApp ends the process,
                        // so the whole file is on disk first.
                        try (OutputStream os = new FileOutputStream(file)) {
                            os.write(jsonText.getBytes());
                            os.flush();
                        }
                        restartApp();
                    } else if (manualUpdate) {
                        AlertHelper.showMessage(getApplicationContext(), Resolver.resolve(-950621004256L));
                    }
                } catch (Exception e) {
                    // Decrypt, parse, version-compare and file-write failures all give this one
                    // message. Network errors give the separate message below.
                    AlertHelper.showMessage(getApplicationContext(), Resolver.resolve(-1040815317472L));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AlertHelper.showMessage(getApplicationContext(), Resolver.resolve(-1100944859616L));
            }
        });

        Volley.newRequestQueue(this).add(request);
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * Get device model
     * @return String
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Compares without case to avoid repeating the maker's name: maker "abc" with model "ABC
        // x1" gives "ABC x1", while model "x1" gives "Abc", then the separator, then "x1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + Resolver.resolve(-4631407976928L) + model;
        }
    }

    /**
     * Device identifier
     */
    public String getDeviceIdentifier() {
        // Because Build.SERIAL is a String, each "+" here concatenates text. Each length % 5 adds
        // one digit from 0 to 4, e.g. a BOARD length of 7 adds "2". The same Build values always
        // give the same upper-case hex string.
        String serialNumber = Build.SERIAL + Build.BOARD.length() % 5
                + Build.BRAND.length() % 5 + Build.DEVICE.length() % 5
                + Build.MANUFACTURER.length() % 5 + Build.MODEL.length() % 5
                + Build.PRODUCT.length() % 5 + Build.HARDWARE;
        return hashToHex(serialNumber).toUpperCase(Locale.getDefault());
    }

    /**
     * Hash string to hex
     * @param input The string to hash
     * @return Hash
     */
    public String hashToHex(String input) {
            // The digest algorithm name comes from Resolver. The result is hex with exactly two
            // characters per digest byte.
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance(Resolver.resolve(-4605638173152L));

        } catch (NoSuchAlgorithmException e) {

        }
        md.update(input.getBytes());
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking with 0xFF maps a signed byte to 0..255, so -1 becomes "ff" rather than a
            // sign-extended "ffffffff". Shorter results such as "a" for 10 are padded to two
            // characters with a fixed prefix.
            String hex = Integer.toHexString(b & 0xFF);
            while (hex.length() < 2) {
                hex = Resolver.resolve(-4622818042336L) + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Show error
     * @param message Error message
     */
    public void showError(String message) {
        // Called when the account check fails. toggleVpn flips the current state, so a running
        // tunnel is stopped before the message appears.
        toggleVpn(this);
        AlertHelper.showMessage(getApplicationContext(), message);
    }

    /**
     * On state changed handler
     * @param state VPN state
     * @param logmessage VPN log message
     * @param intent Intent
     */
    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {

        // The listener can be called off the main thread. Work is posted to the handler, which the
        // no-argument constructor in onCreate bound to the main looper.
        handler.post(new Runnable() {
            @Override public void run() {
				updateUi();
                if (AppLog.isRunning()) {
                    // These levels are handled only while AppLog reports the tunnel running. The
                    // no-network and auth-failed checks further down run whatever the running
                    // state.
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTED)) {
                        statusView.setText(R.string.state_connected);
                        statusView.setTextColor(Color.GREEN);
                        startButton.setBackgroundResource(R.drawable.stopbut);
                        try {
                            // Registering starts the duration updates once connected.
                            // unregisterReceiver throws IllegalArgumentException when the receiver
                            // is not registered, and the empty catches absorb that on repeated
                            // disconnect levels.
                            PrinceMainActivity.this.registerReceiver(durationReceiver, new IntentFilter(Resolver.resolve(-1161074401760L)));
                        } catch (Exception e) {};
                    }
                    if (level.equals(ConnectionLevel.LEVEL_NOTCONNECTED)) {
                        statusView.setText(R.string.state_disconnected);
                        statusView.setTextColor(Color.RED);
                        startButton.setBackgroundResource(R.drawable.startbut);
                        try {
                            PrinceMainActivity.this.unregisterReceiver(durationReceiver);
                        } catch (Exception e) {};
                    }
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED)) {
                        statusView.setText(R.string.state_auth);
                        statusView.setTextColor(Color.RED);
                        startButton.setBackgroundResource(R.drawable.stopbut);
                    }
                    if (level.equals(ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)) {
                        statusView.setText(R.string.state_connecting);
                        statusView.setTextColor(Color.RED);
                        startButton.setBackgroundResource(R.drawable.stopbut);
                    }
                    if (level.equals(ConnectionLevel.UNKNOWN_LEVEL)) {
                        statusView.setText(R.string.state_disconnected);
                        statusView.setTextColor(Color.RED);
                        startButton.setBackgroundResource(R.drawable.startbut);
                        try {
                            PrinceMainActivity.this.unregisterReceiver(durationReceiver);
                        } catch (Exception e) {};
                    }
                }
                if (level.equals(ConnectionLevel.LEVEL_NONETWORK)) {
                    statusView.setText(R.string.state_nonetwork);
                    statusView.setTextColor(Color.RED);
                    startButton.setBackgroundResource(R.drawable.stopbut);
                }
                if (level.equals(ConnectionLevel.LEVEL_AUTH_FAILED)) {
                    statusView.setText(R.string.state_auth_failed);
                    statusView.setTextColor(Color.RED);
                    startButton.setBackgroundResource(R.drawable.startbut);
                }
            }
        });

        // Runs on the caller's thread, outside the posted Runnable. A single state string triggers
        // a fresh account check using the second mode.
        if (state.equals(Resolver.resolve(-3815364190688L))) {
            fetchStatus(Resolver.resolve(-3858313863648L));
        }
    }

    public void setExpireDate(String date) {
        TextView expDate = findViewById(R.id.expire_date);
        // The layout may have no expiry view, and then nothing is shown.
        if (expDate == null) return;

        // A sentinel value from the server shows fixed text instead of a day count.
        if (date.equals(Resolver.resolve(-4644292878816L))) {
            expDate.setText(Resolver.resolve(-4665767715296L));
        } else {
            expDate.setText(Resolver.resolve(-4721602290144L)+daysUntil(date));
        }
    }

    /**
     * Set start button state
     * @param button Start button
     * @param activity Current activity
     */
    public void updateStartButton(Button button, Activity activity) {

        // Uses the stored expiry time, with 0 as the default. If ExpiryUtils reports it expired,
        // the button is disabled and a running tunnel is flipped off. Otherwise the button is
        // disabled only in two specific AppLog states. A null button skips everything.
        String state = AppLog.getState();
        boolean isRunning = AppLog.isRunning();
        if (button != null) {
            long expireTime = new Preferences(activity).getPrefs().getLong(Resolver.resolve(-3673630269920L), 0);
            if (ExpiryUtils.isExpired(expireTime)) {
                button.setEnabled(false);
                if (isRunning) {
                    toggleVpn(activity);
                }
            } else {
                if (Resolver.resolve(-3738054779360L).equals(state) || Resolver.resolve(-3781004452320L).equals(state)) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    /**
     * Builds a GET URL from AppConfig.baseUrl with the stored username, password, device
     * identifier and model appended as plain text. The saved credentials fall back to fixed
     * defaults when missing.
     */
    public void fetchStatus(String mode) {
        String username = prefs.getString(Resolver.resolve(-4313580397024L), Resolver.resolve(-4347940135392L));
        String password = prefs.getString(Resolver.resolve(-4352235102688L), Resolver.resolve(-4386594841056L));
        String model = getDeviceModel();
        String id = getDeviceIdentifier();

        String url = AppConfig.baseUrl + Resolver.resolve(-4390889808352L) + username
                + Resolver.resolve(-4438134448608L) + password
                + Resolver.resolve(-4485379088864L) + id
                + Resolver.resolve(-4536918696416L) + model
                + Resolver.resolve(-4601343205856L);
        final RequestQueue queue = Volley.newRequestQueue(this);
        // Request a string response from the provided URL.
        StringRequest strRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // Only a matching status field leads to reading the expiry field. Any other
                    // status is ignored unless the mode asks for showError.
                    if (jsonObj.getString(Resolver.resolve(-422340026848L)).equals(Resolver.resolve(-478174601696L))) {
                        String expire = jsonObj.getString(Resolver.resolve(-499649438176L));
                        setExpireDate(expire);
                    } else {
                        if (mode.equals(Resolver.resolve(-529714209248L))) {
                            showError(Resolver.resolve(-551189045728L));
                        }
                    }
                } catch (Exception e) {
                    // A parse or network failure clears the queue's cache and stops it, and the
                    // user is not told.
                    queue.getCache().clear();
                    queue.stop();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.getCache().clear();
                queue.stop();
            }
        });
        queue.add(strRequest);
    }

	/**
     * Toggle VPN
     * @param activity Current activity
     */
    public void toggleVpn(Activity activity) {
		// This local prefs hides the field of the same name, which is why the flag writes below
		// use this.prefs. If either credential key is missing, login opens with request code 0
		// instead of toggling.
		SharedPreferences prefs = prefsHelper.getPrefs();
		if (prefs.getString(Resolver.resolve(-3385867461088L), null) == null || prefs.getString(Resolver.resolve(-3420227199456L), null) == null) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(intent, 0);
		} else {
			if (AppLog.isRunning()) {
				startButton.setBackgroundResource(R.drawable.startbut);
				// Stopping resets the button image, stops the tunnel through TunnelRestarter and
				// clears the stored running flag.
				TunnelRestarter.stop(activity);
                cleanupVpn();
				this.prefs.edit().putBoolean(Resolver.resolve(-3454586937824L), false).apply();
			} else {
                new Preferences(activity);
				prepareVpn();
				// Starting hands control to LaunchVpn with a fixed action, tells the drawer
				// manager a start is under way and sets the stored running flag to true.
				Intent intent = new Intent(activity, LaunchVpn.class);
				intent.setAction(Resolver.resolve(-3506126545376L));
				activity.startActivity(intent);
				drawerManager.onVpnStarting();
				startButton.setBackgroundResource(R.drawable.stopbut);
				this.prefs.edit().putBoolean(Resolver.resolve(-3622090662368L), true).apply();
			}
		}
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
		SharedPreferences.Editor preferencesEditor = prefsHelper.getPrefs().edit();
		switch (button.getId()) {
		default:
			break;
		}
		// No case exists for any view id, so this commits an empty edit.
		preferencesEditor.apply();
	}

	@Override
	public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {
		SharedPreferences.Editor preferencesEditor = prefsHelper.getPrefs().edit();
		switch (radioGroup.getCheckedRadioButtonId()) {
		default:
			break;
		}
		preferencesEditor.apply();
		// The radio change commits nothing, but the screen is still refreshed.
		updateUi();
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.activity_starterButtonMain: {
			// The selected server is saved first so a start uses the current choice. It also runs
			// when the button stops the tunnel.
			saveSelectedServer();
			toggleVpn(this);
			break;
		} default: {
			break;
		}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The drawer toggle may be absent, hence the null checks here and in onPostCreate and
		// onOptionsItemSelected.
		if (drawerToggleHelper.getToggle() != null) {
			drawerToggleHelper.getToggle().onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every field that initViews reads is set before it runs: the handler, the preference
		// helpers, the drawer helpers and configManager.
		handler = new Handler();
		prefsHelper = new Preferences(this);
		drawerManager = new DrawerManager(this);
		drawerToggleHelper = new DrawerToggleHelper(this);
        prefs = prefsHelper.getPrefs();
		configManager = new ConfigManager(this);
        // Replaces the default crash handler for the whole process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Restore app settings
		this.startupPrefs = this.getSharedPreferences(Resolver.resolve(-1775254725088L), Context.MODE_PRIVATE);
		boolean isFirstLaunch = startupPrefs.getBoolean(Resolver.resolve(-1839679234528L), true);
		// The flag is written false before migrating, so Preferences.migrate runs only on the
		// first launch for this startupPrefs file.
		if (isFirstLaunch) {
            SharedPreferences.Editor editor = startupPrefs.edit();
            editor.putBoolean(Resolver.resolve(-1977118188000L), false);
            editor.apply();
            Preferences.migrate(this);
		}

        // initViews also starts the update check and the account check, so both requests begin
        // before the receivers below are registered.
        initViews();
        LogUtils.init();

        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(Resolver.resolve(-2058722566624L));
        actionFilter.addAction(Resolver.resolve(-2105967206880L));
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, actionFilter);

		updateUi();
		// Looked up after initViews, because setContentView runs there. The duration receiver
		// writes to this view.
		durationView = findViewById(R.id.duration);
		// Without both stored credentials, the login screen opens right away.
		if (prefs.getString(Resolver.resolve(-2277765898720L), null) == null || prefs.getString(Resolver.resolve(-2312125637088L), null) == null) {
			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            startActivityForResult(intent, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		drawerManager.release();
		// Removes the local receiver registered in onCreate. The duration receiver is global and
		// may never have been registered, so its removal is wrapped in a try.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
		try {
			unregisterReceiver(durationReceiver);
		} catch (Exception e) {};
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		switch (drawerView.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		switch (drawerView.getId()) {
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets first chance at the item. If it takes it, no menu action runs.
		if ((drawerToggleHelper.getToggle() != null) && drawerToggleHelper.getToggle().onOptionsItemSelected(item)) {
            return true;
        }
		switch (item.getItemId()) {
            case R.id.miUpdate: {
                // manualUpdate stays true afterwards, so later checks also report when no newer
                // version exists.
                manualUpdate = true;
                checkUpdate();
                break;
            } case R.id.miAccount: {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivityForResult(intent, 0);
                break;
            } case R.id.miClear: {
                showClearDataDialog();
                break;
            } case R.id.miLogs: {
                if (drawerManager != null) {
                    if (!isFinishing()) {
                        DrawerLayout drawerLayout = drawerManager.getDrawerLayout();
                        if (!drawerLayout.isDrawerOpen(Gravity.END)) {
                            drawerLayout.openDrawer(Gravity.END);
                        }
                    }
                }
                break;
            } case R.id.miExit: {
                showExitDialog();
                break;
            } default: {
                break;
            }
		}
	    // Every item, handled or not, still reaches the superclass.
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops state callbacks while the screen is hidden, so onStateChanged only updates views
		// of a visible activity.
		AppLog.unregister(this);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
		super.onPostCreate(savedInstanceState, persistentState);
		if (drawerToggleHelper.getToggle() != null) {
			// Syncs the toggle indicator with the drawer's current open or closed state.
			drawerToggleHelper.getToggle().syncState();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for state callbacks again each time the screen returns, matching the removal
		// in onPause.
		AppLog.register(this);
        drawerManager.resume();
        AppLog.register(this);
	}

}
