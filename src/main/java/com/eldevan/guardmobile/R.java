package com.eldevan.guardmobile;

public final class R {
    private R() {}
    public static final class string {
        private string() {}
        public static int app_name = 2131558436;
        public static int app_title = 2131558437;
        public static int header_sub = 2131558480;
        public static int label_subjects = 2131558484;
        public static int label_monitor_scope = 2131558483;
        public static int monitor_all = 2131558486;
        public static int card_grade = 2131558465;
        public static int card_bank = 2131558464;
        public static int card_pin = 2131558466;
        public static int card_timing = 2131558467;
        public static int permission_ok = 2131558492;
        public static int permission_off = 2131558491;
        public static int overlay_ok = 2131558488;
        public static int overlay_off = 2131558487;
        public static int accessibility_ok = 2131558430;
        public static int accessibility_not_linked = 2131558428;
        public static int accessibility_off = 2131558429;
        public static int accessibility_label = 2131558427;
        public static int accessibility_service_desc = 2131558431;
        public static int admin_on = 2131558434;
        public static int admin_off = 2131558433;
        public static int admin_explanation = 2131558432;
        public static int hint_grade = 2131558481;
        public static int hint_minutes = 2131558482;
        public static int grade_all = 2131558476;
        public static int grant_accessibility = 2131558477;
        public static int grant_overlay = 2131558478;
        public static int grant_permission = 2131558479;
        public static int bank_title = 2131558455;
        public static int bank_hint = 2131558448;
        public static int bank_grade_hint = 2131558447;
        public static int bank_enter = 2131558445;
        public static int bank_question = 2131558453;
        public static int bank_input_text = 2131558451;
        public static int bank_option = 2131558452;
        public static int bank_input_option = 2131558450;
        public static int bank_input_answer = 2131558449;
        public static int bank_answer_label = 2131558439;
        public static int bank_explain_label = 2131558446;
        public static int bank_add = 2131558438;
        public static int bank_count = 2131558441;
        public static int bank_edit = 2131558443;
        public static int bank_delete = 2131558442;
        public static int bank_confirm_delete = 2131558440;
        public static int bank_empty = 2131558444;
        public static int save_bank = 2131558497;
        public static int bank_save = 2131558454;
        public static int reset_bank = 2131558495;
        public static int parent_entry = 2131558489;
        public static int edit_pin = 2131558474;
        public static int parent_pin_hint = 2131558490;
        public static int confirm = 2131558468;
        public static int save = 2131558496;
        public static int cancel = 2131558463;
        public static int lock_title = 2131558485;
        public static int question_bank = 2131558493;
        public static int read_question = 2131558494;
        public static int countdown_next = 2131558471;
        public static int correct_tip = 2131558470;
        public static int correct_answer = 2131558469;
        public static int wrong_tip = 2131558502;
        public static int explain_prefix = 2131558475;
        public static int diag_copy = 2131558472;
        public static int diag_log = 2131558473;
        public static int start_guard = 2131558499;
        public static int stop_guard = 2131558501;
        public static int license_server = 2131558503;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427359;
        public static int activity_lock = 2131427358;
        public static int activity_bank = 2131427357;
        public static int activity_activate = 2131427356;
    }
    public static final class id {
        private id() {}
        public static int statusText = 2131230893;
        public static int cbMonitorAll = 2131230799;
        public static int cbMath = 2131230798;
        public static int cbEnglish = 2131230797;
        public static int cbChinese = 2131230796;
        public static int btnMath = 2131230794;
        public static int btnEnglish = 2131230793;
        public static int btnChinese = 2131230792;
        public static int stopServiceBtn = 2131230894;
        public static int startServiceBtn = 2131230892;
        public static int overlayBtn = 2131230852;
        public static int permissionBtn = 2131230855;
        public static int spinnerGrade = 2131230887;
        public static int saveSettingsBtn = 2131230865;
        public static int minutesInput = 2131230841;
        public static int accessibilityBtn = 2131230726;
        public static int adminBtn = 2131230783;
        public static int bankEntryBtn = 2131230788;
        public static int gradeSpinner = 2131230822;
        public static int pinInput = 2131230856;
        public static int parentEntryBtn = 2131230853;
        public static int backBtn = 2131230787;
        public static int listBox = 2131230836;
        public static int keyInput = 2131230833;
        public static int addBtn = 2131230782;
        public static int explainText = 2131230819;
        public static int optionsBox = 2131230851;
        public static int countText = 2131230807;
        public static int questionText = 2131230859;
        public static int activateBtn = 2131230778;
        public static int activateHint = 2131230779;
        public static int tipText = 2131230916;
        public static int readBtn = 2131230861;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_primary_button = 2131165273;
        public static int bg_option_wrong = 2131165272;
        public static int bg_option_normal = 2131165271;
        public static int bg_option_disabled = 2131165270;
        public static int bg_option_correct = 2131165269;
        public static int bg_lock_gradient = 2131165268;
        public static int bg_input = 2131165267;
        public static int bg_header = 2131165266;
        public static int bg_explain = 2131165265;
        public static int bg_card = 2131165264;
        public static int bg_badge = 2131165263;
        public static int bg_secondary_button = 2131165274;
    }
    public static final class style {
        private style() {}
        public static int Theme_TvStudyGuard_Lock = 2131624203;
        public static int Theme_TvStudyGuard = 2131624202;
    }
    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int brand_light = 2131034148;
        public static int brand_dark = 2131034147;
        public static int brand = 2131034146;
        public static int wrong = 2131034218;
        public static int warn = 2131034216;
        public static int white = 2131034217;
        public static int text_sub = 2131034213;
        public static int text = 2131034212;
        public static int surface = 2131034205;
        public static int option_bg = 2131034189;
        public static int line = 2131034171;
        public static int correct = 2131034159;
        public static int disabled = 2131034164;
        public static int lock_bg = 2131034172;
        public static int lock_card = 2131034173;
        public static int lock_text_sub = 2131034174;
        public static int option_border = 2131034190;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
    public static final class xml {
        private xml() {}
        public static int accessibility_service_config = 2131755008;
        public static int device_admin_policy = 2131755009;
    }
}
