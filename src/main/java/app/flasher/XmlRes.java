/*
 * Exposes compiled XML resource ids as public static int fields, each copied from R.xml when the
 * class is first initialized. Any of these ids can be opened with Resources.getXml, which returns
 * a parser over the compiled file. The fields are not final, so they are not compile-time
 * constants.
 */
package app.flasher;

public abstract class XmlRes {
    public static int device_filter = R.xml.device_filter;
    public static int locales_config = R.xml.locales_config;
    /**
     * Each opt_ field holds the id of one XML file, and the suffixes are taken as they stand.
     * Nothing in this class maps a chip or series to one of these entries.
     */
    public static int opt_af51 = R.xml.opt_af51;
    public static int opt_at32f4 = R.xml.opt_at32f4;
    public static int opt_at32f43x = R.xml.opt_at32f43x;
    public static int opt_c0 = R.xml.opt_c0;
    public static int opt_ch32l1 = R.xml.opt_ch32l1;
    public static int opt_ch32v0 = R.xml.opt_ch32v0;
    public static int opt_ch32v1 = R.xml.opt_ch32v1;
    public static int opt_ch32v2 = R.xml.opt_ch32v2;
    public static int opt_ch5xx = R.xml.opt_ch5xx;
    public static int opt_dfu_f1 = R.xml.opt_dfu_f1;
    public static int opt_dfu_f2 = R.xml.opt_dfu_f2;
    public static int opt_dfu_f7 = R.xml.opt_dfu_f7;
    public static int opt_dfu_g0 = R.xml.opt_dfu_g0;
    public static int opt_dfu_h7 = R.xml.opt_dfu_h7;
    public static int opt_dfu_l0 = R.xml.opt_dfu_l0;
    public static int opt_dfu_l4p = R.xml.opt_dfu_l4p;
    public static int opt_dfu_l5 = R.xml.opt_dfu_l5;
    public static int opt_dfu_wb = R.xml.opt_dfu_wb;
    public static int opt_f0 = R.xml.opt_f0;
    public static int opt_f1 = R.xml.opt_f1;
    public static int opt_f2 = R.xml.opt_f2;
    public static int opt_f3 = R.xml.opt_f3;
    public static int opt_f4 = R.xml.opt_f4;
    public static int opt_f7 = R.xml.opt_f7;
    public static int opt_g0 = R.xml.opt_g0;
    public static int opt_g4 = R.xml.opt_g4;
    public static int opt_gd32e5 = R.xml.opt_gd32e5;
    public static int opt_gd32f10 = R.xml.opt_gd32f10;
    public static int opt_gd32f1x = R.xml.opt_gd32f1x;
    public static int opt_gd32f4 = R.xml.opt_gd32f4;
    public static int opt_gd32h7 = R.xml.opt_gd32h7;
    public static int opt_h5 = R.xml.opt_h5;
    public static int opt_h7 = R.xml.opt_h7;
    public static int opt_l0 = R.xml.opt_l0;
    public static int opt_l1 = R.xml.opt_l1;
    public static int opt_l32k = R.xml.opt_l32k;
    public static int opt_l4 = R.xml.opt_l4;
    public static int opt_l5 = R.xml.opt_l5;
    public static int opt_l8k = R.xml.opt_l8k;
    public static int opt_l8k2 = R.xml.opt_l8k2;
    public static int opt_mm32f0 = R.xml.opt_mm32f0;
    public static int opt_mm32f5 = R.xml.opt_mm32f5;
    public static int opt_n32x0 = R.xml.opt_n32x0;
    public static int opt_n32x4 = R.xml.opt_n32x4;
    public static int opt_s32k = R.xml.opt_s32k;
    public static int opt_s8k = R.xml.opt_s8k;
    public static int opt_tl50 = R.xml.opt_tl50;
    public static int opt_u5 = R.xml.opt_u5;
    public static int opt_wb = R.xml.opt_wb;
    /**
     * AppSettings reads its values from the default SharedPreferences, not by parsing this
     * resource.
     */
    public static int pref_main = R.xml.pref_main;
}
