/*
 * Holds the two menu resource ids, read from R.menu at class initialization.
 */
package app.flasher;

// Menu resource ids
public abstract class MenuRes {
    public static int activity_main = R.menu.activity_main;
    public static int activity_main_wo_icon = R.menu.activity_main_wo_icon;
}
