package com.brasalor.jquick;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f040002;
        public static int card = 0x7f040005;
        public static int error_red = 0x7f040011;
        public static int ink = 0x7f040012;
        public static int ink_dark = 0x7f040013;
        public static int line = 0x7f040014;
        public static int paper = 0x7f040017;
        public static int text_main = 0x7f040018;
        public static int text_muted = 0x7f040019;
        public static int white = 0x7f04001a;

        private color() {
        }
    }

    public static final class style {
        public static int JqFieldLabel = 0x7f0d0000;
        public static int JqFieldValue = 0x7f0d0001;
        public static int JqHeaderName = 0x7f0d0002;
        public static int JqPrimaryButton = 0x7f0d0003;
        public static int JqSecondaryButton = 0x7f0d0004;
        public static int JqSectionLabel = 0x7f0d0005;
        public static int Theme_JQuick = 0x7f0d000c;

        private style() {
        }
    }

    public static final class drawable {
        public static int box_bg = 0x7f060000;
        public static int box_charge_bg = 0x7f060001;
        public static int button_primary = 0x7f060002;
        public static int button_secondary = 0x7f060003;
        public static int edit_bg = 0x7f060017;
        public static int ic_launcher_foreground = 0x7f060020;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0a0000;

        private mipmap() {
        }
    }

    public static final class id {
        public static int account_message = 0x7f070021;
        public static int account_status = 0x7f070022;
        public static int barcode_view = 0x7f07002c;
        public static int btn_2fa_setup = 0x7f07002e;
        public static int btn_2fa_verify = 0x7f07002f;
        public static int btn_account_continue = 0x7f070030;
        public static int btn_change_printer = 0x7f070031;
        public static int btn_clear_history = 0x7f070032;
        public static int btn_do_print = 0x7f070033;
        public static int btn_done = 0x7f070034;
        public static int btn_drive_connect = 0x7f070035;
        public static int btn_drive_disconnect = 0x7f070036;
        public static int btn_drive_open = 0x7f070037;
        public static int btn_drive_open_screen = 0x7f070038;
        public static int btn_drive_verify = 0x7f070039;
        public static int btn_google_signin = 0x7f07003a;
        public static int btn_google_signout = 0x7f07003b;
        public static int btn_mode_both = 0x7f07003c;
        public static int btn_mode_receipt = 0x7f07003d;
        public static int btn_mode_sticker = 0x7f07003e;
        public static int btn_picker_cancel = 0x7f07003f;
        public static int btn_print_both = 0x7f070040;
        public static int btn_print_close = 0x7f070041;
        public static int btn_print_receipt = 0x7f070042;
        public static int btn_print_sticker = 0x7f070043;
        public static int btn_printer_continue = 0x7f070044;
        public static int btn_recovery_saved = 0x7f070045;
        public static int btn_rerun_setup = 0x7f070046;
        public static int btn_rescan = 0x7f070047;
        public static int btn_save = 0x7f070048;
        public static int btn_scan = 0x7f070049;
        public static int btn_scan_cancel = 0x7f07004a;
        public static int btn_settings = 0x7f07004b;
        public static int btn_test = 0x7f07004c;
        public static int btn_torch = 0x7f07004d;
        public static int btn_twofa_cancel = 0x7f07004e;
        public static int btn_twofa_go = 0x7f07004f;
        public static int btn_unlock_bio = 0x7f070050;
        public static int btn_unlock_code = 0x7f070051;
        public static int btn_verify_2fa = 0x7f070052;
        public static int btn_welcome_start = 0x7f070053;
        public static int btn_wifi_use = 0x7f070054;
        public static int btn_wizard_2fa = 0x7f070055;
        public static int btn_wizard_choose_printer = 0x7f070056;
        public static int btn_wizard_finish = 0x7f070057;
        public static int btn_wizard_google = 0x7f070058;
        public static int btn_wizard_no_printer = 0x7f070059;
        public static int btn_wizard_test_print = 0x7f07005a;
        public static int code_field = 0x7f07005d;
        public static int detail_rows = 0x7f07005f;
        public static int drive_message = 0x7f070061;
        public static int drive_status = 0x7f070062;
        public static int enroll_current_code = 0x7f070064;
        public static int enroll_qr = 0x7f070065;
        public static int enroll_secret = 0x7f070066;
        public static int enroll_section = 0x7f070067;
        public static int history_empty = 0x7f07006d;
        public static int history_label = 0x7f07006e;
        public static int history_list = 0x7f07006f;
        public static int job_only_note = 0x7f070075;
        public static int lock_code = 0x7f070079;
        public static int lock_message = 0x7f07007a;
        public static int picker_status = 0x7f070080;
        public static int preview_lines = 0x7f070081;
        public static int preview_note = 0x7f070082;
        public static int preview_printer = 0x7f070083;
        public static int preview_qr = 0x7f070084;
        public static int preview_shop = 0x7f070085;
        public static int print_shop_note = 0x7f070086;
        public static int print_status = 0x7f070087;
        public static int print_target = 0x7f070088;
        public static int printer_detail = 0x7f070089;
        public static int printer_list = 0x7f07008a;
        public static int printer_name = 0x7f07008b;
        public static int recovery_codes = 0x7f07008c;
        public static int recovery_section = 0x7f07008d;
        public static int row_charge = 0x7f070091;
        public static int row_fault = 0x7f070092;
        public static int row_job = 0x7f070093;
        public static int row_jobno = 0x7f070094;
        public static int row_shop = 0x7f070095;
        public static int row_subtitle = 0x7f070096;
        public static int row_title = 0x7f070097;
        public static int scan_status = 0x7f070098;
        public static int search_box = 0x7f070099;
        public static int set_base = 0x7f07009a;
        public static int set_key = 0x7f07009b;
        public static int set_paper = 0x7f07009c;
        public static int set_print_footer = 0x7f07009d;
        public static int set_print_shop = 0x7f07009e;
        public static int set_template = 0x7f07009f;
        public static int sheet_flow = 0x7f0700a0;
        public static int source_label = 0x7f0700a1;
        public static int source_progress = 0x7f0700a2;
        public static int step_account = 0x7f0700a5;
        public static int step_done = 0x7f0700a6;
        public static int step_printer = 0x7f0700a7;
        public static int step_welcome = 0x7f0700a8;
        public static int test_result = 0x7f0700b6;
        public static int twofa_banner = 0x7f0700bb;
        public static int twofa_intro = 0x7f0700bc;
        public static int twofa_message = 0x7f0700bd;
        public static int twofa_status = 0x7f0700be;
        public static int wifi_ip = 0x7f0700c5;
        public static int wizard_account_message = 0x7f0700c6;
        public static int wizard_account_status = 0x7f0700c7;
        public static int wizard_key_note = 0x7f0700c8;
        public static int wizard_printer_status = 0x7f0700c9;
        public static int wizard_shop_key = 0x7f0700ca;
        public static int wizard_shop_name = 0x7f0700cb;
        public static int wizard_step_label = 0x7f0700cc;
        public static int zxing_barcode_surface = 0x7f0700cf;
        public static int zxing_status_view = 0x7f0700d8;
        public static int zxing_viewfinder_view = 0x7f0700d9;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_drive_connect = 0x7f090000;
        public static int activity_lock = 0x7f090001;
        public static int activity_main = 0x7f090002;
        public static int activity_print_preview = 0x7f090003;
        public static int activity_printer_picker = 0x7f090004;
        public static int activity_record = 0x7f090005;
        public static int activity_scan = 0x7f090006;
        public static int activity_settings = 0x7f090007;
        public static int activity_twofa = 0x7f090008;
        public static int activity_wizard = 0x7f090009;
        public static int history_row = 0x7f09000b;
        public static int printer_row = 0x7f090014;
        public static int zxing_barcode_scanner = 0x7f090015;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0c0003;
        public static int byline = 0x7f0c0005;
        public static int damaged = 0x7f0c001f;
        public static int done = 0x7f0c0021;
        public static int history_empty = 0x7f0c0022;
        public static int history_label = 0x7f0c0023;
        public static int home_subtitle = 0x7f0c0024;
        public static int job_only_note = 0x7f0c0025;
        public static int key_ver_missing = 0x7f0c0026;
        public static int no_key = 0x7f0c0030;
        public static int not_jq = 0x7f0c0031;
        public static int old_format = 0x7f0c0032;
        public static int other_shop = 0x7f0c0033;
        public static int record_title = 0x7f0c0034;
        public static int scan_again = 0x7f0c0035;
        public static int scan_button = 0x7f0c0036;
        public static int scan_cancel = 0x7f0c0037;
        public static int scan_hint = 0x7f0c0038;
        public static int scan_title = 0x7f0c0039;
        public static int search_hint = 0x7f0c003a;
        public static int settings_title = 0x7f0c003b;
        public static int source_2fa = 0x7f0c003c;
        public static int source_barcode = 0x7f0c003d;
        public static int source_checking = 0x7f0c003e;
        public static int source_code = 0x7f0c003f;
        public static int source_server = 0x7f0c0040;
        public static int source_unavailable = 0x7f0c0041;
        public static int torch = 0x7f0c0043;
        public static int unsupported_version = 0x7f0c0044;
        public static int wrong_version = 0x7f0c0045;

        private string() {
        }
    }
}
