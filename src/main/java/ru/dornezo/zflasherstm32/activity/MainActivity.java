/*
 * Runs the flasher's main screen, which holds two fragments, a main page and a log. They are shown
 * as action-bar tabs or as a drop-down list, depending on screen size and orientation. The go,
 * update and auto buttons start a FlashTask on a background thread, which calls Flasher with the
 * chosen action, device type, sub mode and file. Flasher reports back through its messageQueue,
 * and onResult sends progress, log text, results, MCU and file-info messages to the progress
 * dialog and the fragments. The activity joins that queue in onResume and onConfigurationChanged
 * and leaves it in onPause. stateSaved and configChanging keep navigation changes from running
 * while state is saved or the configuration changes.
 */
package ru.dornezo.zflasherstm32.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.flasher.AppSettings;
import app.flasher.DrawableRes;
import app.flasher.IdRes;
import app.flasher.LayoutRes;
import app.flasher.MenuRes;
import app.flasher.MipmapRes;
import app.flasher.StringRes;

import ui.ActivityStyle;

import app.util.AppUtils;
import app.util.BuildInfo;
import app.util.DeferredDispatcher;
import util.DonationCallback;
import app.util.DonationManager;

import java.util.ArrayList;
import java.util.List;

import ru.dornezo.zflasherstm32.Flasher;
import ru.dornezo.zflasherstm32.ZApp;
import ru.dornezo.zflasherstm32.fragment.MainActivityLog;
import ru.dornezo.zflasherstm32.fragment.MainActivityMain;

public class MainActivity extends Activity implements ActionBar.TabListener,
        View.OnClickListener, ActionBar.OnNavigationListener, DeferredDispatcher.ResultListener {

    /**
     * Passed to Flasher.setFlags in onStart and onResume. It is static, so it keeps its value when
     * the activity is recreated in the same process. onCreate clears it when a donation is already
     * recorded or donations are unsupported, the donation callback clears it for a restored
     * purchase, and onResume clears it once AppSettings reports a donation.
     */
    public static boolean flasherEnabled = true;

    /**
     * Holds the user's choices taken on the UI thread and runs them on the "stm32flasher" thread.
     * Address, size and per-action flags are read from AppSettings only when run() starts. Results
     * are not returned; they come back as Flasher messages handled in onResult.
     */
    private static class FlashTask implements Runnable {
        private final int action;
        private final int connectMode;
        private final int subMode;
        private final Uri firmwareUri;

        FlashTask(int action, int connectMode, int subMode, Uri firmwareUri) {
            this.action = action;
            this.connectMode = connectMode;
            this.subMode = subMode;
            this.firmwareUri = firmwareUri;
        }

        @Override
        public void run() {
            int address;
            int size;
            // Device type 1 uses the rw8 address and size pair. Every other type uses rwAddress
            // and rwSize.
            if (connectMode == 1) {
                address = AppSettings.rw8Address;
                size = AppSettings.rw8Size;
            } else {
                address = AppSettings.rwAddress;
                size = AppSettings.rwSize;
            }

            int fileDescriptor;

            // 0 writes the file, 1 reads into it, 2 erases, 3 verifies against it, and 100 queries
            // MCU info; any other value does nothing. Erase and MCU info open no file, which is
            // why their firmwareUri may be null.
            switch (action) {
                case 0:
                    fileDescriptor = AppUtils.openFileDescriptorFd(ZApp.getInstance(), firmwareUri, true);
                    Flasher.writeBlock(connectMode, subMode, fileDescriptor, address, size, AppSettings.writeFlags);
                    break;
                case 1:
                    fileDescriptor = AppUtils.openFileDescriptorFd(ZApp.getInstance(), firmwareUri, false);
                    Flasher.readBlock(connectMode, subMode, fileDescriptor, address, size, AppSettings.readFlags);
                    break;
                case 2:
                    Flasher.erase(connectMode, subMode, AppSettings.eraseFlags);
                    break;
                case 3:
                    fileDescriptor = AppUtils.openFileDescriptorFd(ZApp.getInstance(), firmwareUri, true);
                    Flasher.verifyBlock(connectMode, subMode, fileDescriptor, address, size, AppSettings.verifyFlags);
                    break;
                case 100:
                    Flasher.getMcuInfo(connectMode, subMode);
                    break;
            }
        }
    }

    /**
     * Returns tabs for landscape on large or bigger screens and for any portrait screen. Otherwise
     * it returns list mode, for example a normal-size phone in landscape, or an undefined
     * orientation.
     */
    private int resolveLayoutMode(Configuration configuration) {
        int sizeBits = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int orientation = configuration.orientation;
        boolean wideScreen = sizeBits >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (wideScreen) {
            return ActionBar.NAVIGATION_MODE_TABS;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ActionBar.NAVIGATION_MODE_TABS;
        }
        return ActionBar.NAVIGATION_MODE_LIST;
    }

    /**
     * Reads the selection the same way in either mode. It gives 0 when there is no action bar or
     * the bar is in standard mode.
     */
    private int getCurrentNavigationIndex() {
        int index = 0;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
                index = actionBar.getSelectedTab().getPosition();
            } else if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                index = actionBar.getSelectedNavigationIndex();
            }
        }
        return index;
    }

    private MainActivityMain mainFragment = null;
    private MainActivityLog logFragment = null;

    /**
     * After recreation, reuses the fragments the FragmentManager restored under the same tags used
     * by the replace calls, and creates new ones only if none were found. The go and update
     * listeners are set on the main fragment either way, so button clicks reach this activity
     * instance.
     */
    private void initFragments() {
        mainFragment = (MainActivityMain) getFragmentManager().findFragmentByTag("mFragmentMain");
        if (null == mainFragment) {
            mainFragment = (MainActivityMain) Fragment.instantiate(this, MainActivityMain.class.getName());
        }
        mainFragment.setGoListener(this);
        mainFragment.setUpdateListener(this);
        logFragment = (MainActivityLog) getFragmentManager().findFragmentByTag("mFragmentLog");
        if (null == logFragment) {
            logFragment = (MainActivityLog) Fragment.instantiate(this, MainActivityLog.class.getName());
        }
    }

    /**
     * Changing the mode or selection fires selection callbacks that replace the fragment, and the
     * framework refuses fragment commits after onSaveInstanceState. So this returns early once
     * state is saved, and onStart calls it again with -1. A negative selectIndex means keep the
     * current item. It is read before the mode switch, which resets the selection. Example: the
     * log tab (1) is shown in portrait, and rotating a phone to landscape switches to list mode
     * and reselects item 1. With -1 and no mode change, nothing is selected.
     */
    private void applyNavigationMode(Configuration configuration, int selectIndex) {
        if (stateSaved) {
            return;
        }
        if (configuration == null) {
            configuration = getResources().getConfiguration();
        }
        int navigationMode = resolveLayoutMode(configuration);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (actionBar.getNavigationMode() != navigationMode) {
                if (selectIndex < 0) {
                    selectIndex = getCurrentNavigationIndex();
                }
                actionBar.setNavigationMode(navigationMode);
            }
            if (selectIndex >= 0) {
                actionBar.setSelectedNavigationItem(selectIndex);
            }
        }
    }

    private boolean configChanging = false;
    private boolean stateSaved = false;

    /**
     * Reads the index before super and before the mode switch. configChanging makes
     * onNavigationItemSelected ignore the list selections the switch fires, so the shown fragment
     * is not replaced. The dispatcher listener is removed during the switch and added back
     * afterwards.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        configChanging = true;
        DeferredDispatcher eventBus = Flasher.messageQueue;
        eventBus.removeListener(this);
        int currentIndex = getCurrentNavigationIndex();
        super.onConfigurationChanged(configuration);
        applyNavigationMode(configuration, currentIndex);
        eventBus.addListener(this, this);
        configChanging = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (BuildInfo.isSamsung()) {
            getWindow().setStatusBarColor(0x80000000);
        }
        // The Samsung status-bar colour is set on the window before super.onCreate.
        super.onCreate(savedInstanceState);
        ActivityStyle.applyActivityStyle(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The custom action-bar view is inflated without a parent. It holds the title, icon and
        // subtitle views that showDeviceType updates later.
        this.actionBarView = inflater.inflate(LayoutRes.ctm_device, null);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
            // On O and later the launcher icon is wrapped in an InsetDrawable before it becomes
            // the action-bar icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Drawable drawable = getResources().getDrawable(MipmapRes.ic_launcher, null);
                actionBar.setIcon(new InsetDrawable(drawable, -20, 40, -40, 40));
            }
        }

        TextView titleView = (TextView) actionBarView.findViewById(IdRes.nTitle);
        titleView.setText(StringRes.app_name);

        // Settings are loaded before the fragments exist. Flasher starts with flags off until
        // onStart passes flasherEnabled.
        AppSettings.loadSettings(this);

        Flasher.setFlags(false);

        // Order matters: tab and list selection callbacks replace the container with mainFragment
        // and logFragment, so the fragments must exist before initTabs and applyNavigationMode
        // select item 0.
        initFragments();
        initTabs();
        applyNavigationMode(null, 0);

        // Only when no donation is stored and donations are supported are purchases restored. The
        // callback then clears flasherEnabled for any returned, non-cancelled sku and saves it. In
        // every other case the flag is cleared at once.
        if (!AppSettings.getDonated() && DonationManager.isSupported(this)) {
            DonationManager manager = new DonationManager(this, false, new DonationCallback() {
                @Override
                public void onDonationResult(String sku, boolean cancelled) {
                    if (null != sku && !cancelled) {
                        flasherEnabled = false;
                        AppSettings.saveDonation(getApplicationContext(), sku, !cancelled);
                        Flasher.setFlags(flasherEnabled);
                    }
                }
            });
            manager.restorePurchases();
        } else {
            flasherEnabled = false;
        }
    }

    private View actionBarView = null;

    private ProgressDialog progressDialog = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (BuildInfo.isSamsung()) {
            getMenuInflater().inflate(MenuRes.activity_main_wo_icon, menu);
        } else {
            getMenuInflater().inflate(MenuRes.activity_main, menu);
        }
        return true;
    }

    /**
     * Creates a new dialog each time and overwrites the field. It starts indeterminate until a
     * progress message with a percentage arrives. It is dismissed only when a result message (code
     * 2) reaches onResult.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        if (null != message) {
            progressDialog.setMessage(message);
        }
        if (AppSettings.keepScreenOn) {
            Window progressWindow = progressDialog.getWindow();
            if (null != progressWindow) {
                progressWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        progressDialog.show();
    }

    /**
     * The most recent worker thread. A new press replaces the reference without waiting for the
     * previous thread.
     */
    static Thread flashThread;

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The go button needs a file for every action except erase. It clears the log, passes the
        // MCU stored in settings to Flasher, and runs the fragment's action, device type and sub
        // mode.
        if (viewId == IdRes.btnGo) {
            Uri fileUri = mainFragment.resolveFileUri();
            // action 2 works without a file
            if (mainFragment.getActionIndex() != 2 && fileUri == null) {
                ZApp.showToastResource(StringRes.enter_or_select_file_name, Toast.LENGTH_LONG);
                return;
            }
            if (null != logFragment) {
                logFragment.clear();
            }
            Flasher.setMcu(AppSettings.mcu8);
            showProgress("Connect...");
            // The fragment's device type becomes FlashTask's connectMode, which also picks the
            // address and size pair.
            flashThread = new Thread(new FlashTask(mainFragment.getActionIndex(), mainFragment.getDeviceType(), mainFragment.getSubMode(), fileUri), "stm32flasher");
            flashThread.start();
            return;
        }

        // Update and auto both forget the stored MCU and run action 100 with no file, so the chip
        // is queried again.
        if (viewId == IdRes.btnUpdate || viewId == IdRes.btnAuto) {
            if (null != logFragment) {
                logFragment.clear();
            }
            AppSettings.mcu8 = null;
            Flasher.setMcu(null);
            showProgress(null);
            flashThread = new Thread(new FlashTask(100, mainFragment.getDeviceType(), mainFragment.getSubMode(), null), "stm32flasher");
            flashThread.start();
        }
    }

    /**
     * Called with the value from Flasher.detectDevice. The icon is white for any non-zero type and
     * black for 0. interfaceId is the main fragment's interface button: 0 for ST-Link types 1 to
     * 3, 1 for DFU, WCH, JLink and CMSIS-DAP, 2 for the serial adapter (10), and -1 for anything
     * else, including 0. In that last case the subtitle reads "not connected" and the fragment is
     * left unchanged.
     */
    public void showDeviceType(int devType) {

        ImageView nIcon = (ImageView) actionBarView.findViewById(IdRes.nIcon);
        TextView nSubtitle = (TextView) actionBarView.findViewById(IdRes.nSubtitle);
        if (null == nIcon || null == nSubtitle) {
            return;
        }

        if (devType != 0) {
            nIcon.setImageDrawable(getResources().getDrawable(DrawableRes.ic_usb_white));
        } else {
            nIcon.setImageDrawable(getResources().getDrawable(DrawableRes.ic_usb_black));
        }

        String deviceName = null;
        int interfaceId = 0;
        switch (devType) {
            case 10:
                interfaceId = 2;
                deviceName = "Serial Adapter";
                break;
            case 1:
                deviceName = "ST-Link/v1";
                break;
            case 2:
                deviceName = "ST-Link/v2";
                break;
            case 3:
                deviceName = "ST-Link/v3";
                break;
            case 4:
                interfaceId = 1;
                deviceName = "DFU Mode";
                break;
            case 9:
                interfaceId = 1;
                deviceName = "WCH ISP Mode";
                break;
            case 7:
                interfaceId = 1;
                deviceName = "WCH-Link RV";
                break;
            case 8:
                interfaceId = 1;
                deviceName = "WCH-Link DAP";
                break;
            case 5:
                interfaceId = 1;
                deviceName = "JLink";
                break;
            case 6:
                interfaceId = 1;
                deviceName = "CMSIS-DAP";
                break;
            default:
                interfaceId = -1;
                deviceName = getString(StringRes.not_connected);
                break;
        }
        nSubtitle.setText(deviceName);

        if (interfaceId >= 0) {
            mainFragment.selectInterfaceButton(interfaceId);
        }
        // DFU and WCH ISP adapters have no interface button: the main fragment runs them as
        // operation types 4 and 5, dropping a chip that was read another way. Another adapter
        // takes the fragment back to SWD/USB, except a WCH-Link that found a type 5 chip.
        int mode = devType == 4 ? 4 : devType == 9 ? 5 : 0;
        // Worked cases: type 4 while the fragment is on 0 gives mode 4, so the MCU is cleared and
        // interface 4 is set. Type 2 while on 4 gives mode 0 with current 4, which resets to 0.
        // Type 7 while on 5 gives mode 0, and current 5 with devType 7 fails the last test, so the
        // fragment stays on 5.
        int current = mainFragment.getDeviceType();
        if (interfaceId >= 0 && mode != current
                && (mode != 0 || current == 4 || current == 5 && devType != 7)) {
            mainFragment.setMcu(null);
            mainFragment.setInterface(mode);
        }
    }

    public void refreshMainFragment() {
        if (null != mainFragment) {
            mainFragment.updateDescription();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item returns true once handled. An id not listed here returns false.
        int itemId = item.getItemId();
        if (itemId == IdRes.menu_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }

        // Re-runs USB detection on request, the same path onResume and USB attach or detach
        // intents take.
        if (itemId == IdRes.menu_update) {
            showDeviceType(Flasher.detectDevice(this));
            return true;
        }

        if (itemId == IdRes.menu_mail) {
            // Before Q the body lines also get a "<br>" after each newline. Each part of the
            // mailto URI is encoded separately.
            String line = "\n";
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                line = "\n<br>";
            }
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + "support@mail.example"
                    + "?subject=" + Uri.encode(getString(StringRes.app_name) + " 2.5.0 feedback")
                    + "&body=" + Uri.encode("[Write message/problem here]") + line
                    + Uri.encode("Device: " + AppUtils.getDeviceName() + " / API" + Build.VERSION.SDK_INT) + line
                    + Uri.encode("Build: 25010 GP")));
            Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getString(StringRes.menu_mail));
            // Any failure to start the chooser is shown as a short toast with the exception's
            // message, instead of propagating.
            try {
                startActivity(chooserIntent);
            } catch (Exception e) {
                ZApp.showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }
            return true;
        }

        if (itemId == IdRes.menu_mail_log) {
            String logText = null;
            if (logFragment != null) {
                logText = logFragment.getLogText();
            }
            // A null log text from the fragment shows a "log is empty" toast and sends nothing.
            // Otherwise the log is wrapped between a description header and an end marker.
            if (logText == null) {
                ZApp.showToastResource(StringRes.log_is_empty, Toast.LENGTH_LONG);
                return true;
            }
            logText = "[Describe problem here]\n\n**** Log ***\n" + logText + "\n**** End of Report ***";
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_TEXT, logText);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(StringRes.app_name) + " 2.5.0 log");
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooserIntent = Intent.createChooser(emailIntent, getResources().getString(StringRes.menu_mail_log));
            try {
                startActivity(chooserIntent);
            } catch (Exception e) {
                ZApp.showToast(e.getMessage(), Toast.LENGTH_SHORT);
            }
            return true;
        }

        if (itemId == IdRes.menu_exit) {
            finish();
            return true;
        }

        return false;
    }

    /**
     * Request code 0 with RESULT_OK passes the picked document's URI to the main fragment. Other
     * codes and cancelled results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            mainFragment.loadFile(data.getData(), false);
        }
    }

    /**
     * Sets the content view and adds Main and Log tabs in the same order as the list adapter.
     * Position 0 or 1 therefore means the same fragment in both navigation modes.
     */
    public void initTabs() {
        setContentView(LayoutRes.activity_main);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setText(getString(StringRes.main));
            tab.setTabListener(this);
            actionBar.addTab(tab);
            tab = actionBar.newTab();
            tab.setText(getString(StringRes.log));
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        String[] dropdownValues = new String[]{getString(StringRes.main), getString(StringRes.log)};

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dropdownValues);
        adapter.setDropDownViewResource(LayoutRes.spinner_item);
        getActionBar().setListNavigationCallbacks(adapter, this);
    }

    /**
     * List-mode counterpart of onTabSelected, using the same container and tags. This method
     * creates and commits its own transaction, even when nothing was replaced.
     */
    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        if (configChanging) {
            return true;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (itemPosition) {
            case 0:
                if (null != mainFragment) {
                    transaction.replace(IdRes.fragment_container, mainFragment, "mFragmentMain");
                }
                break;
            case 1:
                if (null != logFragment) {
                    transaction.replace(IdRes.fragment_container, logFragment, "mFragmentLog");
                }
                break;
            default:
                break;
        }
        transaction.commit();
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Set after super, so that applyNavigationMode stops until onStart clears the flag.
        super.onSaveInstanceState(outState);
        stateSaved = true;
    }

    /**
     * Runs the navigation update skipped after state was saved, keeping the current item. It then
     * reloads settings, so changes made on the settings screen apply, and passes the current flag
     * to Flasher.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (stateSaved) {
            stateSaved = false;
            applyNavigationMode(null, -1);
        }
        AppSettings.loadSettings(this);
        Flasher.setFlags(flasherEnabled);

        requestStoragePermissions();
    }

    /**
     * Runtime storage permissions are requested only from API 23 up to before Q, and only those
     * still denied.
     */
    public void requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            List<String> permissionsList = new ArrayList<>();
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                permissionsList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!permissionsList.isEmpty()) {
                requestPermissions(permissionsList.toArray(new String[0]), 0);
            }
        }
    }

    /**
     * Shown when Flasher reports file type -2 on R or later. OK opens the all-files access
     * settings screen for the external storage package.
     */
    public void showAllFilesAccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(StringRes.could_not_access_file);
        builder.setMessage(StringRes.error_saf);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:com.android.externalstorage"));
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves settings on each stop, pairing with the load in onStart.
        AppSettings.saveSettings(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update device type
        showDeviceType(Flasher.detectDevice(this));
        // Disable flasher if already donated
        if (AppSettings.getDonated() == flasherEnabled && flasherEnabled) {
            flasherEnabled = !AppSettings.getDonated();
            if (null != mainFragment) {
                mainFragment.updateSizeBadge();
            }
            Flasher.setFlags(flasherEnabled);
        }
        // Listening starts here and stops in onPause, so messages are only delivered to the UI
        // between these two calls.
        Flasher.messageQueue.addListener(this, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Flasher.messageQueue.removeListener(this);
    }

    @Override
    public void finish() {
        // Cancels any pending toast before the activity closes.
        ZApp.cancelToast();
        super.finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        // Re-detects the device when a USB device is attached or detached. Any other action is
        // ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) ||
                UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            showDeviceType(Flasher.detectDevice(this));
        }
    }

    /**
     * Uses the framework-supplied transaction and does not commit it; the action bar commits it
     * after this returns.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        switch (tab.getPosition()) {
            case 0:
                if (null != mainFragment) {
                    ft.replace(IdRes.fragment_container, mainFragment, "mFragmentMain");
                }
                break;
            case 1:
                if (null != logFragment) {
                    ft.replace(IdRes.fragment_container, logFragment, "mFragmentLog");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Codes: 3 appends log text, 2 ends the operation by dismissing the dialog and toasting the
     * message AppUtils builds from status and operation, 4 passes the detected MCU to the main
     * fragment, 1 updates progress, and 5 reports the file's format and size. Each cast depends on
     * Flasher sending the matching message class for its code.
     */
    @Override
    public void onResult(DeferredDispatcher.Status message) {
        switch (message.getCode()) {
            case 3: {
                Flasher.TextMessage msg = (Flasher.TextMessage) message;
                if (null != logFragment) {
                    logFragment.appendMessage(msg.level, msg.text);
                }
            }
            break;
            case 2: {
                Flasher.ResultMessage msg = (Flasher.ResultMessage) message;
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                String errorMessage = AppUtils.getErrorMessage(ZApp.resolveContext(this), msg.status, msg.operation);
                ZApp.showToast(errorMessage, Toast.LENGTH_LONG);
            }
            break;
            case 4: {
                Flasher.McuInfoMessage msg = (Flasher.McuInfoMessage) message;
                if (null != mainFragment) {
                    mainFragment.setMcu(msg.mcu);
                }
            }
            break;
            case 1: {
                if (null != progressDialog) {
                    Flasher.ProgressMessage msg = (Flasher.ProgressMessage) message;
                    // A negative percent puts the dialog back into indeterminate mode at 0.
                    // Progress messages are dropped when no dialog is showing.
                    if (msg.percent >= 0) {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(msg.percent);
                    } else {
                        progressDialog.setProgress(0);
                        progressDialog.setIndeterminate(true);
                    }
                    progressDialog.setMessage(msg.text);
                }
            }
            break;
            case 5: {
                Flasher.FileInfoMessage msg = (Flasher.FileInfoMessage) message;
                // -2: file access was refused
                if (msg.type == -2) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        showAllFilesAccessDialog();
                    }
                } else {
                    if (null != mainFragment) {
                        mainFragment.setFileFormat(msg.type, msg.size);
                    }
                }
            }
            break;
        }
    }
}
