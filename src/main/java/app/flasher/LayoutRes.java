package app.flasher;

/**
 * Layout ids copied from R at class initialization. activity_main here is a layout and differs
 * from the menu id of the same name in MenuRes.
 */
public abstract class LayoutRes {
    public static int activity_main = R.layout.activity_main;
    public static int activity_opt = R.layout.activity_opt;
    public static int ctm_device = R.layout.ctm_device;
    public static int dlg_message = R.layout.dlg_message;
    public static int dlg_progress = R.layout.dlg_progress;
    public static int dlg_select_chip = R.layout.dlg_select_chip;
    public static int dlg_select_folder = R.layout.dlg_select_folder;
    public static int fragment_log = R.layout.fragment_log;
    public static int fragment_main = R.layout.fragment_main;
    public static int item_chip = R.layout.item_chip;
    public static int item_favorite = R.layout.item_favorite;
    public static int item_fm = R.layout.item_fm;
    public static int settings_erase = R.layout.settings_erase;
    public static int settings_read = R.layout.settings_read;
    public static int settings_verify = R.layout.settings_verify;
    public static int settings_write = R.layout.settings_write;
    public static int spinner_item = R.layout.spinner_item;
}
