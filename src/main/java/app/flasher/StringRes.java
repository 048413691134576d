/*
 * Exposes string resource ids as public static int fields, each copied from R.string when the
 * class is first initialized. A field holds only an id, not text. Turning it into text needs a
 * Context or Resources, for example context.getString(StringRes.ok). Passing it to an API that
 * treats an int as a plain number, such as String.valueOf, yields digits instead of the text. The
 * fields are not final, so they are not compile-time constants and cannot be used as switch case
 * labels.
 */
package app.flasher;

public abstract class StringRes {
    /**
     * Shares its name with AppSettings.action but is unrelated: this is a string resource id, not
     * the stored action setting.
     */
    public static int action = R.string.action;
    public static int address = R.string.address;
    public static int app_author = R.string.app_author;
    public static int app_name = R.string.app_name;
    public static int auto = R.string.auto;
    public static int bank_1 = R.string.bank_1;
    public static int bank_2 = R.string.bank_2;
    public static int base = R.string.base;
    public static int bitclock_default = R.string.bitclock_default;
    public static int bitclock_period = R.string.bitclock_period;
    public static int brownout_reset_level = R.string.brownout_reset_level;
    public static int browse = R.string.browse;
    public static int chip_eeprom = R.string.chip_eeprom;
    public static int chip_flash = R.string.chip_flash;
    public static int chip_ram = R.string.chip_ram;
    public static int completed_successfully = R.string.completed_successfully;
    public static int completed_with_errors = R.string.completed_with_errors;
    public static int connect_stlink = R.string.connect_stlink;
    public static int connect_under_reset = R.string.connect_under_reset;
    public static int connect_under_reset_desc = R.string.connect_under_reset_desc;
    public static int core = R.string.core;
    public static int could_not_access_file = R.string.could_not_access_file;
    public static int device = R.string.device;
    public static int device_id = R.string.device_id;
    public static int donate = R.string.donate;
    public static int donation = R.string.donation;
    public static int donation_access_open = R.string.donation_access_open;
    public static int donation_unavailable = R.string.donation_unavailable;
    public static int dont_turn_off_screen = R.string.dont_turn_off_screen;
    public static int eeprom = R.string.eeprom;
    public static int eeprom_size = R.string.eeprom_size;
    public static int elf_file_format = R.string.elf_file_format;
    public static int enter_or_select_file_name = R.string.enter_or_select_file_name;
    public static int erase_full = R.string.erase_full;
    public static int erase_page = R.string.erase_page;
    public static int erase_protection = R.string.erase_protection;
    public static int error_saf = R.string.error_saf;
    /**
     * The errors_ ids through errors_write_protected are separate resources. Two different ids may
     * still resolve to equal text, so compare the ids themselves rather than resolved strings when
     * a caller needs to tell the errors apart.
     */
    public static int errors_debug_port = R.string.errors_debug_port;
    public static int errors_donate_limit_16 = R.string.errors_donate_limit_16;
    public static int errors_donate_limit_32 = R.string.errors_donate_limit_32;
    public static int errors_flash_not_found = R.string.errors_flash_not_found;
    public static int errors_flash_with_error = R.string.errors_flash_with_error;
    public static int errors_fw_exceeds_flash = R.string.errors_fw_exceeds_flash;
    public static int errors_interface_unsupported = R.string.errors_interface_unsupported;
    public static int errors_on_detect = R.string.errors_on_detect;
    public static int errors_on_detect_rop = R.string.errors_on_detect_rop;
    public static int errors_on_erase_memory = R.string.errors_on_erase_memory;
    public static int errors_on_read_data = R.string.errors_on_read_data;
    public static int errors_on_read_option_bytes = R.string.errors_on_read_option_bytes;
    public static int errors_on_verify_data = R.string.errors_on_verify_data;
    public static int errors_on_write_data = R.string.errors_on_write_data;
    public static int errors_on_write_option_bytes = R.string.errors_on_write_option_bytes;
    public static int errors_read_protected = R.string.errors_read_protected;
    public static int errors_stlink_connection = R.string.errors_stlink_connection;
    public static int errors_target_connection = R.string.errors_target_connection;
    public static int errors_unsupported = R.string.errors_unsupported;
    public static int errors_write_protected = R.string.errors_write_protected;
    public static int file_format = R.string.file_format;
    public static int file_name = R.string.file_name;
    public static int flash_size = R.string.flash_size;
    public static int go = R.string.go;
    public static int hex_file = R.string.hex_file;
    public static int hex_file_format = R.string.hex_file_format;
    public static int hex_file_size = R.string.hex_file_size;
    public static int info = R.string.info;
    public static int keep_screen_on = R.string.keep_screen_on;
    public static int leave_bootloader_mode = R.string.leave_bootloader_mode;
    public static int log = R.string.log;
    public static int log_is_empty = R.string.log_is_empty;
    public static int main = R.string.main;
    public static int menu = R.string.menu;
    /**
     * Distinct from the IdRes menu_ fields of the same names: these come from R.string and resolve
     * to text, not to views or menu items.
     */
    public static int menu_exit = R.string.menu_exit;
    public static int menu_mail = R.string.menu_mail;
    public static int menu_mail_log = R.string.menu_mail_log;
    public static int menu_settings = R.string.menu_settings;
    public static int menu_update = R.string.menu_update;
    public static int mode = R.string.mode;
    public static int no_parameters_supported = R.string.no_parameters_supported;
    public static int no_reset_mcu = R.string.no_reset_mcu;
    public static int no_reset_mcu_short = R.string.no_reset_mcu_short;
    public static int not_connected = R.string.not_connected;
    public static int ok = R.string.ok;
    public static int open_source = R.string.open_source;
    public static int open_source_mes = R.string.open_source_mes;
    public static int operation_canceled = R.string.operation_canceled;
    public static int operation_settings = R.string.operation_settings;
    public static int options = R.string.options;
    public static int options_byte = R.string.options_byte;
    public static int ram_size = R.string.ram_size;
    public static int select = R.string.select;
    public static int select_hex_file = R.string.select_hex_file;
    public static int select_mcu = R.string.select_mcu;
    public static int send_request_to_server = R.string.send_request_to_server;
    public static int series = R.string.series;
    public static int series_all = R.string.series_all;
    public static int size = R.string.size;
    public static int size_auto = R.string.size_auto;
    public static int skip_blank_pages = R.string.skip_blank_pages;
    public static int skip_empty_page_desc = R.string.skip_empty_page_desc;
    public static int storage = R.string.storage;
    public static int swim_speed = R.string.swim_speed;
    public static int swim_speed_high = R.string.swim_speed_high;
    public static int swim_speed_low = R.string.swim_speed_low;
    public static int thanks_for_donation = R.string.thanks_for_donation;
    public static int unknown_chip = R.string.unknown_chip;
    public static int update = R.string.update;
    public static int usb_host_dont_support = R.string.usb_host_dont_support;
    public static int usb_host_turn_off = R.string.usb_host_turn_off;
    public static int use_device_start_address = R.string.use_device_start_address;
    public static int use_device_start_address_desc = R.string.use_device_start_address_desc;
    public static int use_flash_loader = R.string.use_flash_loader;
    public static int use_flash_loader_desc = R.string.use_flash_loader_desc;
    public static int user_configuration = R.string.user_configuration;
    public static int user_data = R.string.user_data;
    public static int verify_flash = R.string.verify_flash;
    public static int verify_flash_short = R.string.verify_flash_short;
    public static int write = R.string.write;
    public static int zero_is_auto_size = R.string.zero_is_auto_size;
}
