/*
 * Exposes drawable resource ids as public static int fields, each copied from R.drawable when the
 * class is first initialized. The fields are not final, so they are not compile-time constants and
 * cannot be used as switch case labels, and any code can reassign one.
 */
package app.flasher;

public abstract class DrawableRes {
    /**
     * The error, ok and warning badge backgrounds are three separate drawables, each with its own
     * id.
     */
    public static int bg_badge_error = R.drawable.bg_badge_error;
    public static int bg_badge_ok = R.drawable.bg_badge_ok;
    public static int bg_badge_warning = R.drawable.bg_badge_warning;
    public static int ic_arrow_right_white = R.drawable.ic_arrow_right_white;
    public static int ic_down_white = R.drawable.ic_down_white;
    public static int ic_exit_to_app_white = R.drawable.ic_exit_to_app_white;
    public static int ic_file_bin_white = R.drawable.ic_file_bin_white;
    public static int ic_file_dfu_white = R.drawable.ic_file_dfu_white;
    public static int ic_file_hex_white = R.drawable.ic_file_hex_white;
    public static int ic_file_white = R.drawable.ic_file_white;
    public static int ic_folder_up_white = R.drawable.ic_folder_up_white;
    public static int ic_folder_white = R.drawable.ic_folder_white;
    public static int ic_launcher_foreground = R.drawable.ic_launcher_foreground;
    public static int ic_loop_white = R.drawable.ic_loop_white;
    public static int ic_mail_attach_white = R.drawable.ic_mail_attach_white;
    public static int ic_mail_white = R.drawable.ic_mail_white;
    public static int ic_more_vert_white = R.drawable.ic_more_vert_white;
    public static int ic_sd_card_white = R.drawable.ic_sd_card_white;
    public static int ic_settings_white = R.drawable.ic_settings_white;
    public static int ic_usb_black = R.drawable.ic_usb_black;
    public static int ic_usb_white = R.drawable.ic_usb_white;
}
