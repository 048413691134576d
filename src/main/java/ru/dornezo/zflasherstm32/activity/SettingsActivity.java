/*
 * Shows the preference screen from XmlRes.pref_main and wires three entries. About opens the app's
 * store page, open source shows a message dialog, and donate starts a DonationManager purchase
 * flow. Purchase results come back through onActivityResult, which offers them to the current
 * DonationManager first. Both the donate callback and the open-source dialog record donations with
 * AppSettings.saveDonation, which MainActivity checks on resume.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.flasher.AppSettings;
import app.flasher.StringRes;
import app.flasher.XmlRes;

import app.util.AppUtils;
import app.util.BuildInfo;
import util.DonationCallback;
import app.util.DonationManager;

import ru.dornezo.zflasherstm32.ZApp;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Null until the donate entry is tapped. Each tap replaces it with a new manager.
	 */
	private DonationManager donateHelper;

    /**
     * Counts taps on the open-source message while this activity lives, across dialogs. It resets
     * after the unlock fires.
     */
    private int openSourceClicks = 0;
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // The donation manager sees the result first. super only gets it when no manager exists
		 // or the manager does not handle it.
		 if (donateHelper == null || !donateHelper.onActivityResult(requestCode, resultCode, data)) {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
	}
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // From Vanilla Ice Cream onward the preference list gets window-inset padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            AppUtils.applyWindowInsetsPadding(findViewById(android.R.id.list));
        }

		addPreferencesFromResource(XmlRes.pref_main);
		Preference nPref;
		// Each findPreference result is used without a null check, so each key must exist in
		// pref_main.
		nPref = findPreference("iAbout");
		nPref.setTitle(getString(StringRes.app_name) + " " + BuildInfo.getVersionName());
		nPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    		@Override
			public boolean onPreferenceClick(Preference preference) {
				// Any failure to open the store page is swallowed, so the tap just does nothing.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.dornezo.zflasherstm32")));
				} catch (Exception e) {
					// ignore
				}
				return true;
			}
    	});

        nPref = findPreference("iOpenSource");
        nPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(StringRes.open_source);
                builder.setMessage(StringRes.open_source_mes);
                builder.setPositiveButton(android.R.string.ok, null);
                Dialog dialog = builder.create();
                dialog.show();
                // The message view is fetched after show(), once the dialog's content is in place.
                // It gets smaller text, web links and a tap counter.
                TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                if (textView != null) {
                    textView.setTextSize(14);
                    textView.setAutoLinkMask(1); // Linkify.WEB_URLS
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSourceClicks++;
                            // The eleventh tap makes the count exceed 10. That shows "OK", saves a
                            // donation with sku "OS", and starts the count again from 0.
                            if (openSourceClicks > 10) {
                                ZApp.showToast("OK", Toast.LENGTH_SHORT);
                                AppSettings.saveDonation(getApplicationContext(), "OS", true);
                                openSourceClicks = 0;
                            }
                        }
                    });
                }
                return true;
            }
        });

        nPref = findPreference("iDonate");
        nPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                donateHelper = new DonationManager(SettingsActivity.this, true, new DonationCallback() {
                    @Override
                    public void onDonationResult(String sku, boolean cancelled) {
                        // A null sku saves nothing. A cancelled purchase is saved with false.
                        if (null != sku) {
                            AppSettings.saveDonation(getApplicationContext(), sku, !cancelled);
                        }
                    }
                });
                donateHelper.onDonateClicked();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
