package com.quabelix.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent_color = 2131034137;
        public static int activation_background = 2131034140;
        public static int banner_background = 2131034147;
        public static int banner_legacy = 2131034148;
        public static int black = 2131034149;
        public static int card_background = 2131034160;
        public static int error_color = 2131034207;
        public static int success_color = 2131034884;
        public static int text_hint = 2131034891;
        public static int text_primary = 2131034892;
        public static int text_secondary = 2131034893;
        public static int warning_color = 2131034898;
        public static int white = 2131034899;

        private color() {
        }
    }

    public static final class drawable {
        public static int android_adaptive_background = 2131165303;
        public static int android_adaptive_foreground = 2131165304;
        public static int ic_check_circle = 2131165329;
        public static int ic_paste = 2131165340;
        public static int ic_qr_code = 2131165341;
        public static int ic_upgrade = 2131165343;
        public static int qr_scan_overlay = 2131165418;
        public static int splash = 2131165419;

        private drawable() {
        }
    }

    public static final class id {
        public static int activateButton = 2131230789;
        public static int buttonRow = 2131230821;
        public static int cameraPreview = 2131230824;
        public static int cameraPreviewCard = 2131230825;
        public static int closeCameraButton = 2131230844;
        public static int helpText = 2131230941;
        public static int licenseInput = 2131230972;
        public static int licenseInputLayout = 2131230973;
        public static int loadingIndicator = 2131230979;
        public static int logoImage = 2131230980;
        public static int pasteButton = 2131231086;
        public static int scanOverlay = 2131231114;
        public static int scanQrButton = 2131231115;
        public static int statusText = 2131231169;
        public static int subtitleText = 2131231174;
        public static int titleText = 2131231209;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_activation = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int quabelix_mdpi_48 = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int activate_button = 2131689499;
        public static int activation_failed = 2131689500;
        public static int activation_help = 2131689501;
        public static int activation_subtitle = 2131689502;
        public static int activation_success = 2131689503;
        public static int activation_title = 2131689504;
        public static int activation_validating = 2131689505;
        public static int app_name = 2131689507;
        public static int benefit_future = 2131689509;
        public static int benefit_offline = 2131689510;
        public static int benefit_secure = 2131689511;
        public static int benefits_title = 2131689512;
        public static int camera_permission_denied = 2131689526;
        public static int camera_permission_required = 2131689527;
        public static int close_camera = 2131689532;
        public static int continue_button = 2131689535;
        public static int first_run_message = 2131689544;
        public static int first_run_primary = 2131689545;
        public static int first_run_secondary = 2131689546;
        public static int first_run_title = 2131689547;
        public static int legacy_license_banner = 2131689553;
        public static int license_expired = 2131689554;
        public static int license_invalid = 2131689555;
        public static int license_key_hint = 2131689556;
        public static int license_valid = 2131689557;
        public static int logging_toggle_subtitle = 2131689558;
        public static int logging_toggle_title = 2131689559;
        public static int migration_description = 2131689654;
        public static int migration_error = 2131689655;
        public static int migration_in_progress = 2131689656;
        public static int migration_success_message = 2131689657;
        public static int migration_success_title = 2131689658;
        public static int migration_title = 2131689659;
        public static int paste_button = 2131689727;
        public static int policy_app_website = 2131689732;
        public static int policy_eula = 2131689733;
        public static int policy_privacy = 2131689734;
        public static int policy_section_body = 2131689735;
        public static int policy_section_title = 2131689736;
        public static int policy_terms = 2131689737;
        public static int qr_scan_hint = 2131689738;
        public static int scan_qr_button = 2131689741;
        public static int settings_sheet_close = 2131689747;
        public static int settings_sheet_open = 2131689748;
        public static int settings_sheet_title = 2131689749;
        public static int settings_sheet_warning = 2131689750;
        public static int skip_for_now = 2131689753;
        public static int upgrade_button = 2131689760;
        public static int upgrade_icon_desc = 2131689761;
        public static int validation_expired = 2131689762;
        public static int validation_network_error = 2131689763;
        public static int validation_server_error = 2131689764;
        public static int validation_signature_invalid = 2131689765;
        public static int virustotal_api_key = 2131689766;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_QuabeLix = 2131755646;
        public static int Theme_QuabeLix_Activation = 2131755647;
        public static int Theme_QuabeLix_Splash = 2131755648;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }

}
