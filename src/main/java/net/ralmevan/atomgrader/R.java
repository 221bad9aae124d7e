package net.ralmevan.atomgrader;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int atom_middle_grades = 2130903041;
        public static int atom_primary_grades = 2130903042;
        public static int atom_secondary_grades = 2130903043;
    }

    public static final class drawable {
        private drawable() {}

        public static int atom_apple = 2131230806;
        public static int atom_background = 2131230807;
        public static int atom_brand = 2131230808;
        public static int atom_google = 2131230809;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class plurals {
        private plurals() {}

        public static int atom_exam_count = 2131623936;
    }

    public static final class string {
        private string() {}

        public static int account_menu = 2131689499;
        public static int app_name = 2131689503;
        public static int atom_account = 2131689504;
        public static int atom_add_exam = 2131689505;
        public static int atom_answer_keys = 2131689506;
        public static int atom_app_language = 2131689507;
        public static int atom_apple_fixed = 2131689508;
        public static int atom_correct = 2131689509;
        public static int atom_edit_student = 2131689510;
        public static int atom_email = 2131689511;
        public static int atom_english = 2131689512;
        public static int atom_exam_structure = 2131689513;
        public static int atom_exam_unavailable = 2131689514;
        public static int atom_exams = 2131689515;
        public static int atom_export_excel = 2131689516;
        public static int atom_export_failed = 2131689517;
        public static int atom_export_pdf = 2131689518;
        public static int atom_export_svg = 2131689519;
        public static int atom_exported = 2131689520;
        public static int atom_form = 2131689521;
        public static int atom_grade_name = 2131689522;
        public static int atom_graded_papers = 2131689523;
        public static int atom_keys_ready = 2131689524;
        public static int atom_load_failed = 2131689525;
        public static int atom_loading = 2131689526;
        public static int atom_print_help = 2131689527;
        public static int atom_print_pdf = 2131689528;
        public static int atom_printable_sheets = 2131689529;
        public static int atom_profile = 2131689530;
        public static int atom_profile_city = 2131689531;
        public static int atom_profile_country = 2131689532;
        public static int atom_profile_language = 2131689533;
        public static int atom_profile_load_failed = 2131689534;
        public static int atom_profile_name = 2131689535;
        public static int atom_profile_region = 2131689536;
        public static int atom_profile_save_failed = 2131689537;
        public static int atom_profile_school = 2131689538;
        public static int atom_profile_school_type = 2131689539;
        public static int atom_profile_subject = 2131689540;
        public static int atom_question = 2131689541;
        public static int atom_repeat_scan = 2131689542;
        public static int atom_results = 2131689543;
        public static int atom_review_legend = 2131689544;
        public static int atom_review_original = 2131689545;
        public static int atom_review_score = 2131689546;
        public static int atom_role = 2131689547;
        public static int atom_role_coordinator = 2131689548;
        public static int atom_role_head = 2131689549;
        public static int atom_role_senior = 2131689550;
        public static int atom_role_teacher = 2131689551;
        public static int atom_scan_key = 2131689552;
        public static int atom_scan_key_help = 2131689553;
        public static int atom_score_review = 2131689554;
        public static int atom_sign_in = 2131689555;
        public static int atom_sign_in_intro = 2131689556;
        public static int atom_student_details = 2131689557;
        public static int atom_student_name = 2131689558;
        public static int atom_student_number = 2131689559;
        public static int atom_total = 2131689560;
        public static int cancel = 2131689569;
        public static int delete_account_apple_note = 2131689595;
        public static int delete_account_confirm = 2131689596;
        public static int delete_account_failed = 2131689597;
        public static int delete_account_local_failed = 2131689598;
        public static int delete_account_menu = 2131689599;
        public static int delete_account_title = 2131689600;
        public static int delete_account_warning = 2131689601;
        public static int delete_account_wrong_account = 2131689602;
        public static int delete_account_wrong_password = 2131689603;
        public static int email_address = 2131689605;
        public static int email_change_password = 2131689606;
        public static int email_code = 2131689607;
        public static int email_create = 2131689608;
        public static int email_current_password = 2131689609;
        public static int email_disabled = 2131689610;
        public static int email_error = 2131689611;
        public static int email_forgot = 2131689612;
        public static int email_loading = 2131689613;
        public static int email_new_password = 2131689614;
        public static int email_password = 2131689615;
        public static int email_password_changed = 2131689616;
        public static int email_rate = 2131689617;
        public static int email_remember = 2131689618;
        public static int email_resend = 2131689619;
        public static int email_reset = 2131689620;
        public static int email_save = 2131689621;
        public static int email_send_code = 2131689622;
        public static int email_sent = 2131689623;
        public static int email_show_password = 2131689624;
        public static int email_sign_in = 2131689625;
        public static int email_social_password = 2131689626;
        public static int email_verify = 2131689627;
        public static int email_wait = 2131689628;
        public static int exam_belongs_to_another_teacher = 2131689629;
        public static int exam_form_backup = 2131689630;
        public static int exam_form_backup_horizontal = 2131689631;
        public static int exam_form_backup_none = 2131689632;
        public static int exam_form_backup_note = 2131689633;
        public static int exam_form_backup_vertical = 2131689634;
        public static int exam_form_choices = 2131689635;
        public static int exam_form_count = 2131689636;
        public static int exam_form_create = 2131689637;
        public static int exam_form_grade = 2131689638;
        public static int exam_form_grade_note = 2131689639;
        public static int exam_form_kind = 2131689640;
        public static int exam_form_language = 2131689641;
        public static int exam_form_models = 2131689642;
        public static int exam_form_models_on = 2131689643;
        public static int exam_form_name = 2131689644;
        public static int exam_form_name_hint = 2131689645;
        public static int exam_form_need_name = 2131689646;
        public static int exam_form_need_year = 2131689647;
        public static int exam_form_period = 2131689648;
        public static int exam_form_prefill = 2131689649;
        public static int exam_form_prefill_class = 2131689650;
        public static int exam_form_prefill_off = 2131689651;
        public static int exam_form_questions = 2131689652;
        public static int exam_form_sheet_options = 2131689653;
        public static int exam_form_sidecode = 2131689654;
        public static int exam_form_stage = 2131689655;
        public static int exam_form_stage_grade = 2131689656;
        public static int exam_form_student = 2131689657;
        public static int exam_form_student_number = 2131689658;
        public static int exam_form_student_number_note = 2131689659;
        public static int exam_form_student_on_paper = 2131689660;
        public static int exam_form_student_writes = 2131689661;
        public static int exam_form_student_writes_note = 2131689662;
        public static int exam_form_term = 2131689663;
        public static int exam_form_visible_classes = 2131689664;
        public static int exam_form_year = 2131689665;
        public static int exam_title = 2131689666;
        public static int export_col_class = 2131689667;
        public static int export_col_form = 2131689668;
        public static int export_col_grade = 2131689669;
        public static int export_col_stage = 2131689670;
        public static int export_create = 2131689671;
        public static int export_grades_only_note = 2131689672;
        public static int export_include_answers = 2131689673;
        public static int export_include_note = 2131689674;
        public static int export_key_label = 2131689675;
        public static int export_mode_binary = 2131689676;
        public static int export_mode_colored = 2131689677;
        public static int export_name_images = 2131689678;
        public static int export_repeats_note = 2131689679;
        public static int export_review_cell = 2131689680;
        public static int export_sort = 2131689681;
        public static int export_sort_academic = 2131689682;
        public static int export_sort_class = 2131689683;
        public static int export_sort_grade = 2131689684;
        public static int export_title = 2131689685;
        public static int form_named = 2131689696;
        public static int image_failures = 2131689700;
        public static int no_active_subscription = 2131689761;
        public static int paste_agreed = 2131689763;
        public static int paste_missing = 2131689764;
        public static int paste_review = 2131689765;
        public static int pdf_read_error = 2131689766;
        public static int pledge_lock_description = 2131689767;
        public static int pledge_lock_refresh = 2131689768;
        public static int pledge_lock_title = 2131689769;
        public static int review_named = 2131689772;
        public static int saved_papers_count = 2131689773;
        public static int scan_check_grade = 2131689774;
        public static int scan_check_identity = 2131689775;
        public static int scan_hold_steady = 2131689776;
        public static int scan_saved = 2131689777;
        public static int scan_select_form = 2131689778;
        public static int scan_upright = 2131689779;
        public static int send = 2131689782;
        public static int smart_paste = 2131689783;
        public static int ui_00e9c18a02fa = 2131689794;
        public static int ui_012d1e5aa2ed = 2131689795;
        public static int ui_01cefc35fb8b = 2131689796;
        public static int ui_03a2bfafa13d = 2131689797;
        public static int ui_070a217f45fe = 2131689798;
        public static int ui_09d0f876f96a = 2131689799;
        public static int ui_0b776dd19bc5 = 2131689800;
        public static int ui_0bd12b9a8e8d = 2131689801;
        public static int ui_0ffab88146ca = 2131689802;
        public static int ui_1004b443415c = 2131689803;
        public static int ui_115cc3b4279e = 2131689804;
        public static int ui_1b9cc26372a9 = 2131689805;
        public static int ui_1c40be5474cb = 2131689806;
        public static int ui_1c8722858d35 = 2131689807;
        public static int ui_24d470e631a0 = 2131689808;
        public static int ui_270beffc12c2 = 2131689809;
        public static int ui_2b21abfbceb3 = 2131689810;
        public static int ui_2f373dff6745 = 2131689811;
        public static int ui_2f8006e3915c = 2131689812;
        public static int ui_309934a0dd73 = 2131689813;
        public static int ui_33444c269cb7 = 2131689814;
        public static int ui_35bc2b41d3a3 = 2131689815;
        public static int ui_3617e023ae71 = 2131689816;
        public static int ui_3956e635cf0c = 2131689817;
        public static int ui_3aadc986ef38 = 2131689818;
        public static int ui_3daa82feb837 = 2131689819;
        public static int ui_3ee6712f4645 = 2131689820;
        public static int ui_4278b8651bd5 = 2131689821;
        public static int ui_431514441c62 = 2131689822;
        public static int ui_46261f1692bb = 2131689823;
        public static int ui_48a7b8262ae7 = 2131689824;
        public static int ui_49b9aa4d499f = 2131689825;
        public static int ui_4a027d4c51b8 = 2131689826;
        public static int ui_4afc6b7431ff = 2131689827;
        public static int ui_501d851e55db = 2131689828;
        public static int ui_508fc2281e41 = 2131689829;
        public static int ui_517b9c23e620 = 2131689830;
        public static int ui_5f0b1b418e21 = 2131689831;
        public static int ui_621853ab157a = 2131689832;
        public static int ui_6396c2de8a26 = 2131689833;
        public static int ui_65e06fc79219 = 2131689834;
        public static int ui_67b3742fa5aa = 2131689835;
        public static int ui_6a7bd140444c = 2131689836;
        public static int ui_6b624ade495f = 2131689837;
        public static int ui_6d36d8f96b5d = 2131689838;
        public static int ui_6db7d7a37b54 = 2131689839;
        public static int ui_6e72dcda1148 = 2131689840;
        public static int ui_70bda1f6ab85 = 2131689841;
        public static int ui_7124fe36904c = 2131689842;
        public static int ui_729ee772e8bc = 2131689843;
        public static int ui_738e779fed76 = 2131689844;
        public static int ui_742aeda43b1d = 2131689845;
        public static int ui_767161ebbb4f = 2131689846;
        public static int ui_77326c28f3f3 = 2131689847;
        public static int ui_79659f5c5588 = 2131689848;
        public static int ui_84f0d9656aae = 2131689849;
        public static int ui_852191c11d52 = 2131689850;
        public static int ui_8977c09b1e42 = 2131689851;
        public static int ui_89b25dca90b5 = 2131689852;
        public static int ui_8c7e7e0f5979 = 2131689853;
        public static int ui_9194a9ddbf5c = 2131689854;
        public static int ui_91ad64af0799 = 2131689855;
        public static int ui_966c66c5b1c8 = 2131689856;
        public static int ui_98a2a2653a8a = 2131689857;
        public static int ui_9e84e248ab0c = 2131689858;
        public static int ui_9ee4a839d00f = 2131689859;
        public static int ui_a063b2472e05 = 2131689860;
        public static int ui_ac7c6827ce50 = 2131689861;
        public static int ui_b0b863e84a84 = 2131689862;
        public static int ui_b377630c946e = 2131689863;
        public static int ui_b3e40da58305 = 2131689864;
        public static int ui_b4bb854c9504 = 2131689865;
        public static int ui_b662fab04156 = 2131689866;
        public static int ui_b6d6d4d94b24 = 2131689867;
        public static int ui_b9a6ed157020 = 2131689868;
        public static int ui_bb22d07a4fcd = 2131689869;
        public static int ui_c0374fdeea86 = 2131689870;
        public static int ui_c053a9e09268 = 2131689871;
        public static int ui_c25e35367794 = 2131689872;
        public static int ui_c350eb46569e = 2131689873;
        public static int ui_c67b6d8df37f = 2131689874;
        public static int ui_c6e9e2e74280 = 2131689875;
        public static int ui_c91e0a97b37b = 2131689876;
        public static int ui_d00bf603f29c = 2131689877;
        public static int ui_d18580b9b399 = 2131689878;
        public static int ui_d4c74f980a45 = 2131689879;
        public static int ui_d6287f70f50b = 2131689880;
        public static int ui_d896d3619729 = 2131689881;
        public static int ui_da326b216053 = 2131689882;
        public static int ui_e19b5190af2c = 2131689883;
        public static int ui_e24b2e347dca = 2131689884;
        public static int ui_e2ec9710a2dc = 2131689885;
        public static int ui_e445aa729651 = 2131689886;
        public static int ui_e99a0586ed71 = 2131689887;
        public static int ui_ea9bd52d89ee = 2131689888;
        public static int ui_eb2b189d8f99 = 2131689889;
        public static int ui_ed20ce1e6f7c = 2131689890;
        public static int ui_f2ff1c76f145 = 2131689891;
        public static int ui_f61d38ccd2db = 2131689892;
        public static int ui_f96d093ceb74 = 2131689893;
        public static int ui_fa5e104c6d90 = 2131689894;
        public static int ui_fa63a1860234 = 2131689895;
        public static int ui_faf3b614ff56 = 2131689896;
        public static int ui_fe5ae465ab00 = 2131689897;
        public static int ui_ffcd2c296ee8 = 2131689898;
        public static int upload_confirm = 2131689899;
        public static int upload_failed = 2131689900;
        public static int upload_names = 2131689901;
        public static int upload_papers = 2131689902;
        public static int upload_progress = 2131689903;
        public static int upload_results_title = 2131689904;
        public static int upload_retention = 2131689905;
        public static int upload_sending = 2131689906;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755013;
        public static int AtomThemeBase = 2131755014;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131886080;
        public static int locales_config = 2131886082;
    }
}
