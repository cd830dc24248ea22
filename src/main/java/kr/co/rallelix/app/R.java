package kr.co.rallelix.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int bottom_nav_colors = 0x7f050022;
        public static int launcher_background = 0x7f050061;
        public static int sg_blue_600 = 0x7f050300;
        public static int sg_enabled_bg = 0x7f050301;
        public static int sg_green_100 = 0x7f050302;
        public static int sg_green_600 = 0x7f050303;
        public static int sg_green_700 = 0x7f050304;
        public static int sg_green_800 = 0x7f050305;
        public static int sg_green_900 = 0x7f050306;
        public static int sg_green_950 = 0x7f050307;
        public static int sg_inactive_bg = 0x7f050308;
        public static int sg_limit_bg = 0x7f050309;
        public static int sg_limit_border = 0x7f05030a;
        public static int sg_line = 0x7f05030b;
        public static int sg_page_bg = 0x7f05030c;
        public static int sg_text = 0x7f05030d;
        public static int sg_text_soft = 0x7f05030e;
        public static int sg_warning_bg = 0x7f05030f;
        public static int white = 0x7f050318;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_info_box = 0x7f070079;
        public static int bg_intervention_button_primary = 0x7f07007a;
        public static int bg_intervention_button_secondary = 0x7f07007b;
        public static int bg_intervention_button_text = 0x7f07007c;
        public static int bg_intervention_card = 0x7f07007d;
        public static int bg_intervention_card_limit = 0x7f07007e;
        public static int bg_status_enabled = 0x7f07007f;
        public static int bg_status_inactive = 0x7f070080;
        public static int bg_status_warning = 0x7f070081;
        public static int bi = 0x7f070082;
        public static int bi_launcher_foreground = 0x7f070083;
        public static int ic_admin = 0x7f070091;
        public static int ic_dashboard = 0x7f07009b;
        public static int ic_link = 0x7f07009d;
        public static int ic_refresh = 0x7f0700a5;
        public static int ic_report = 0x7f0700a6;
        public static int ic_settings = 0x7f0700a8;
        public static int ic_shield = 0x7f0700a9;
        public static int ic_shield_small = 0x7f0700aa;

        private drawable() {
        }
    }

    public static final class id {
        public static int accessibilityButton = 0x7f08000f;
        public static int accessibilityStatus = 0x7f080010;
        public static int appRoot = 0x7f08004c;
        public static int bottomNavigation = 0x7f08005a;
        public static int connectButton = 0x7f080070;
        public static int connectionButton = 0x7f080071;
        public static int connectionStatus = 0x7f080072;
        public static int createAccountButton = 0x7f08007b;
        public static int nav_admin = 0x7f080118;
        public static int nav_dashboard = 0x7f080119;
        public static int nav_report = 0x7f08011a;
        public static int nav_settings = 0x7f08011b;
        public static int onboardingRoot = 0x7f08012c;
        public static int openWebButton = 0x7f08012d;
        public static int overlayBreak = 0x7f08013e;
        public static int overlayCard = 0x7f08013f;
        public static int overlayContinue = 0x7f080140;
        public static int overlayCountdown = 0x7f080141;
        public static int overlayCountdownProgress = 0x7f080142;
        public static int overlayDismiss = 0x7f080143;
        public static int overlayDuration = 0x7f080144;
        public static int overlayStop = 0x7f080145;
        public static int recoveryCodeInput = 0x7f080159;
        public static int recoveryCodeInputLayout = 0x7f08015a;
        public static int refreshButton = 0x7f08015c;
        public static int serviceBanner = 0x7f08017c;
        public static int serviceStatusText = 0x7f08017d;
        public static int webContainer = 0x7f0801de;
        public static int webErrorText = 0x7f0801df;
        public static int webProgress = 0x7f0801e0;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_onboarding = 0x7f0b001d;
        public static int overlay_intervention = 0x7f0b0069;

        private layout() {
        }
    }

    public static final class menu {
        public static int main_bottom_nav = 0x7f0d0000;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_disabled = 0x7f10001b;
        public static int accessibility_enabled = 0x7f10001c;
        public static int accessibility_service_description = 0x7f10001d;
        public static int accessibility_service_label = 0x7f10001e;
        public static int account_connected = 0x7f10001f;
        public static int account_creation_failed = 0x7f100020;
        public static int app_icon_label = 0x7f100022;
        public static int app_name = 0x7f100023;
        public static int app_search_label = 0x7f100024;
        public static int auto_exit_countdown = 0x7f100026;
        public static int cancel = 0x7f100034;
        public static int checking_mvp2_connection = 0x7f100038;
        public static int connect_existing_account = 0x7f10003a;
        public static int connected_status = 0x7f10003b;
        public static int connecting = 0x7f10003c;
        public static int connection_complete = 0x7f10003d;
        public static int connection_failed = 0x7f10003e;
        public static int continue_watching = 0x7f10003f;
        public static int creating_recovery_code = 0x7f100040;
        public static int legacy_recovery_code_ignored = 0x7f100049;
        public static int move_without_saving = 0x7f100070;
        public static int new_account_complete = 0x7f1000af;
        public static int notice_countdown = 0x7f1000b0;
        public static int processing = 0x7f1000b6;
        public static int reconnect_existing_account = 0x7f1000b7;
        public static int recovery_code_created = 0x7f1000b8;
        public static int recovery_code_restored = 0x7f1000b9;
        public static int remind_1min_later = 0x7f1000ba;
        public static int restoring_recovery_code = 0x7f1000bb;
        public static int save_and_move = 0x7f1000bc;
        public static int service_not_running = 0x7f1000c1;
        public static int service_outside_schedule = 0x7f1000c2;
        public static int service_running = 0x7f1000c3;
        public static int settings_save_button_not_found = 0x7f1000c4;
        public static int settings_sync_to_service_failed = 0x7f1000c5;
        public static int shortcut_rallelix_long_label = 0x7f1000c6;
        public static int shortcut_rallelix_short_label = 0x7f1000c7;
        public static int start_new_account = 0x7f1000ca;
        public static int stop_now = 0x7f1000cc;
        public static int stop_watching = 0x7f1000cd;
        public static int sync_complete = 0x7f1000ce;
        public static int sync_failed = 0x7f1000cf;
        public static int unsaved_settings_message = 0x7f1000d0;
        public static int unsaved_settings_title = 0x7f1000d1;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RalleLix = 0x7f110274;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f130000;
        public static int backup_rules = 0x7f130001;
        public static int data_extraction_rules = 0x7f130002;
        public static int network_security_config = 0x7f130003;

        private xml() {
        }
    }
}
