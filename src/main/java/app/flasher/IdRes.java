/*
 * Exposes view and menu item ids as public static int fields, each copied from R.id when the class
 * is first initialized. An id only identifies a view. findViewById returns the matching view from
 * the hierarchy it is called on, or null when that hierarchy does not contain the id. The fields
 * are not final, so they cannot serve as switch case labels, and a comparison against them uses
 * their current values.
 */
package app.flasher;

public abstract class IdRes {
    public static int bMenuMain = R.id.bMenuMain;
    public static int btnAuto = R.id.btnAuto;
    public static int btnGo = R.id.btnGo;
    public static int btnOpen = R.id.btnOpen;
    public static int btnOpt = R.id.btnOpt;
    public static int btnSelect = R.id.btnSelect;
    public static int btnUpdate = R.id.btnUpdate;
    public static int btnWrite = R.id.btnWrite;
    public static int cbErasePage = R.id.cbErasePage;
    public static int cbEraseProtection = R.id.cbEraseProtection;
    public static int cbLeaveBoot = R.id.cbLeaveBoot;
    public static int cbNoReset = R.id.cbNoReset;
    public static int cbVerify = R.id.cbVerify;
    /**
     * desc through desc3 are four distinct ids. Each one resolves only against a view tree that
     * actually contains a view with that id.
     */
    public static int desc = R.id.desc;
    public static int desc1 = R.id.desc1;
    public static int desc2 = R.id.desc2;
    public static int desc3 = R.id.desc3;
    public static int etAddress = R.id.etAddress;
    public static int etData0 = R.id.etData0;
    public static int etData1 = R.id.etData1;
    public static int etFile = R.id.etFile;
    public static int etSize = R.id.etSize;
    public static int fragment_container = R.id.fragment_container;
    public static int icon = R.id.icon;
    /**
     * list, text and textView are the app's own ids and are different values from framework ids
     * such as android.R.id.list.
     */
    public static int list = R.id.list;
    public static int llSetAuto = R.id.llSetAuto;
    public static int llUserConfiguration = R.id.llUserConfiguration;
    public static int llUserData = R.id.llUserData;
    public static int lvFS = R.id.lvFS;
    /**
     * These menu_ ids share names with StringRes fields but come from R.id, so their values
     * differ. Passing one where a string id is expected resolves the wrong resource or throws
     * Resources.NotFoundException.
     */
    public static int menu_exit = R.id.menu_exit;
    public static int menu_mail = R.id.menu_mail;
    public static int menu_mail_log = R.id.menu_mail_log;
    public static int menu_settings = R.id.menu_settings;
    public static int menu_update = R.id.menu_update;
    public static int nIcon = R.id.nIcon;
    public static int nSubtitle = R.id.nSubtitle;
    public static int nTitle = R.id.nTitle;
    public static int progress_horizontal = R.id.progress_horizontal;
    public static int rbSWDUSB = R.id.rbSWDUSB;
    public static int rbSWIM = R.id.rbSWIM;
    public static int rbUART = R.id.rbUART;
    public static int rlFileSelectDialog = R.id.rlFileSelectDialog;
    public static int rlNavigation = R.id.rlNavigation;
    public static int rlRoot = R.id.rlRoot;
    public static int spnAction = R.id.spnAction;
    public static int spnBank = R.id.spnBank;
    public static int spnProtocol = R.id.spnProtocol;
    public static int spnReadFormat = R.id.spnReadFormat;
    public static int spnSeries = R.id.spnSeries;
    public static int svScrollText = R.id.svScrollText;
    public static int text = R.id.text;
    public static int textView = R.id.textView;
    public static int trCore = R.id.trCore;
    public static int trDeviceId = R.id.trDeviceId;
    public static int trEeprom = R.id.trEeprom;
    public static int trRam = R.id.trRam;
    public static int tvBank1 = R.id.tvBank1;
    public static int tvBank2 = R.id.tvBank2;
    public static int tvCore = R.id.tvCore;
    public static int tvDescribe = R.id.tvDescribe;
    public static int tvDevice = R.id.tvDevice;
    public static int tvDeviceID = R.id.tvDeviceID;
    public static int tvEeprom = R.id.tvEeprom;
    public static int tvEepromSize = R.id.tvEepromSize;
    public static int tvFileFormat = R.id.tvFileFormat;
    public static int tvFlashSize = R.id.tvFlashSize;
    public static int tvLogText = R.id.tvLogText;
    public static int tvRamSize = R.id.tvRamSize;
    public static int tvSize = R.id.tvSize;
    public static int tvUserConfiguration = R.id.tvUserConfiguration;
    public static int tvUserData = R.id.tvUserData;
}
