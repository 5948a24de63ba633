package com.example.bignote;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int accent_primary = 2131034139;
        public static final int accent_primary_dark = 2131034140;
        public static final int accent_secondary = 2131034141;
        public static final int accent_secondary_dark = 2131034142;
        public static final int accent_soft = 2131034143;
        public static final int bg_bottom = 2131034150;
        public static final int bg_top = 2131034151;
        public static final int black = 2131034152;
        public static final int danger = 2131034182;
        public static final int ink_500 = 2131034231;
        public static final int ink_700 = 2131034232;
        public static final int ink_900 = 2131034233;
        public static final int line_deleted = 2131034234;
        public static final int line_modified = 2131034235;
        public static final int line_selected = 2131034236;
        public static final int outline_soft = 2131035064;
        public static final int success = 2131035079;
        public static final int surface_card = 2131035080;
        public static final int surface_main = 2131035081;
        public static final int surface_soft = 2131035082;
        public static final int surface_strong = 2131035083;
        public static final int white = 2131035092;

        private color() {
        }
    }

    public static final class drawable {
        public static final int bg_app = 2131165308;
        public static final int bg_editor_canvas = 2131165309;
        public static final int bg_pill_glass = 2131165310;
        public static final int bg_pill_primary = 2131165311;
        public static final int bg_pill_warning = 2131165312;
        public static final int bg_recent_icon = 2131165313;
        public static final int bg_welcome_panel = 2131165314;
        public static final int ic_brand_mark = 2131165350;
        public static final int ic_launcher_art = 2131165362;
        public static final int ic_launcher_background = 2131165363;
        public static final int ic_launcher_foreground = 2131165364;
        public static final int ic_launcher_monochrome = 2131165365;
        public static final int ic_recent_remove = 2131165374;

        private drawable() {
        }
    }

    public static final class id {
        public static final int adContainer = 2131230790;
        public static final int backDockButton = 2131230814;
        public static final int caseCheckBox = 2131230835;
        public static final int controlDock = 2131230861;
        public static final int cursorInfo = 2131230867;
        public static final int dirtyBadge = 2131230887;
        public static final int documentMeta = 2131230893;
        public static final int documentName = 2131230894;
        public static final int documentNotice = 2131230895;
        public static final int editLineInput = 2131230910;
        public static final int editLineLabel = 2131230911;
        public static final int editorCard = 2131230914;
        public static final int editorInput = 2131230915;
        public static final int emptyPageHint = 2131230918;
        public static final int emptyStatePane = 2131230919;
        public static final int extractCaseCheckBox = 2131230929;
        public static final int extractInput = 2131230930;
        public static final int extractRegexCheckBox = 2131230931;
        public static final int extractWholeWordCheckBox = 2131230932;
        public static final int findInput = 2131230938;
        public static final int goToLineInput = 2131230953;
        public static final int jumpButton = 2131230983;
        public static final int largeDirtyBadge = 2131230987;
        public static final int largeEditorPane = 2131230988;
        public static final int largeSearchInfo = 2131230989;
        public static final int lineListView = 2131230997;
        public static final int lineNumber = 2131230998;
        public static final int lineState = 2131230999;
        public static final int lineText = 2131231000;
        public static final int loadingStrip = 2131231004;
        public static final int markdown_preview_text = 2131231012;
        public static final int menuDockButton = 2131231031;
        public static final int menu_close_tab = 2131231032;
        public static final int menu_count = 2131231033;
        public static final int menu_encoding = 2131231034;
        public static final int menu_extract = 2131231035;
        public static final int menu_find = 2131231036;
        public static final int menu_go_to = 2131231037;
        public static final int menu_info = 2131231038;
        public static final int menu_new = 2131231039;
        public static final int menu_open = 2131231040;
        public static final int menu_privacy_options = 2131231041;
        public static final int menu_redo = 2131231042;
        public static final int menu_reload = 2131231043;
        public static final int menu_save = 2131231044;
        public static final int menu_save_as = 2131231045;
        public static final int menu_text_tools = 2131231046;
        public static final int menu_undo = 2131231047;
        public static final int menu_website = 2131231048;
        public static final int menu_wrap = 2131231049;
        public static final int newButton = 2131231096;
        public static final int nextPageButton = 2131231097;
        public static final int openButton = 2131231111;
        public static final int openDockButton = 2131231112;
        public static final int pageInfo = 2131231134;
        public static final int prevPageButton = 2131231149;
        public static final int progressBar = 2131231150;
        public static final int progressText = 2131231151;
        public static final int recentCard = 2131231156;
        public static final int recentFileMeta = 2131231157;
        public static final int recentFileName = 2131231158;
        public static final int recentFilesContainer = 2131231159;
        public static final int recentItemCard = 2131231160;
        public static final int recentRemoveButton = 2131231161;
        public static final int regexCheckBox = 2131231163;
        public static final int replaceInput = 2131231164;
        public static final int saveDockButton = 2131231174;
        public static final int searchInfo = 2131231185;
        public static final int selectedLineInfo = 2131231198;
        public static final int smallEditorPane = 2131231210;
        public static final int statusCard = 2131231235;
        public static final int tabBarCard = 2131231241;
        public static final int tabsContainer = 2131231243;
        public static final int toolCaseCheckBox = 2131231280;
        public static final int toolCountButton = 2131231281;
        public static final int toolDuplicateLineButton = 2131231282;
        public static final int toolExtractButton = 2131231283;
        public static final int toolFindInput = 2131231284;
        public static final int toolFindNextButton = 2131231285;
        public static final int toolInsertTimestampButton = 2131231286;
        public static final int toolLowercaseButton = 2131231287;
        public static final int toolRegexCheckBox = 2131231288;
        public static final int toolReplaceAllButton = 2131231289;
        public static final int toolReplaceInput = 2131231290;
        public static final int toolReplaceNextButton = 2131231291;
        public static final int toolSortLinesButton = 2131231292;
        public static final int toolTrimSpacesButton = 2131231293;
        public static final int toolUniqueLinesButton = 2131231294;
        public static final int toolUppercaseButton = 2131231295;
        public static final int toolWholeWordCheckBox = 2131231296;
        public static final int toolsCard = 2131231297;
        public static final int toolsModeHint = 2131231298;
        public static final int welcomeCard = 2131231329;
        public static final int wholeWordCheckBox = 2131231331;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;
        public static final int dialog_edit_line = 2131427376;
        public static final int dialog_extract = 2131427377;
        public static final int dialog_find_replace = 2131427378;
        public static final int dialog_go_to_line = 2131427379;
        public static final int item_line_record = 2131427382;
        public static final int item_recent_file = 2131427383;

        private layout() {
        }
    }

    public static final class menu {
        public static final int main_menu = 2131558400;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131623936;
        public static final int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int action_back_compact = 2131755035;
        public static final int action_more_compact = 2131755036;
        public static final int action_new_note = 2131755037;
        public static final int action_open = 2131755038;
        public static final int action_open_compact = 2131755039;
        public static final int action_remove_recent = 2131755040;
        public static final int action_safe_save = 2131755041;
        public static final int action_save_compact = 2131755042;
        public static final int admob_banner_ad_unit_id = 2131755043;
        public static final int app_name = 2131755045;
        public static final int blank_note_name = 2131755047;
        public static final int button_cancel = 2131755053;
        public static final int button_confirm = 2131755054;
        public static final int button_copy_line = 2131755055;
        public static final int button_count_matches = 2131755056;
        public static final int button_delete_line = 2131755057;
        public static final int button_duplicate_current_line = 2131755058;
        public static final int button_duplicate_line = 2131755059;
        public static final int button_edit_line = 2131755060;
        public static final int button_extract = 2131755061;
        public static final int button_find_next = 2131755062;
        public static final int button_insert_after = 2131755063;
        public static final int button_insert_before = 2131755064;
        public static final int button_insert_timestamp = 2131755065;
        public static final int button_jump = 2131755066;
        public static final int button_lowercase_selection = 2131755067;
        public static final int button_next_page = 2131755068;
        public static final int button_prev_page = 2131755069;
        public static final int button_remove_inserted = 2131755070;
        public static final int button_replace_all = 2131755071;
        public static final int button_replace_next = 2131755072;
        public static final int button_restore_line = 2131755073;
        public static final int button_sort_lines = 2131755074;
        public static final int button_trim_trailing_spaces = 2131755075;
        public static final int button_unique_lines = 2131755076;
        public static final int button_uppercase_selection = 2131755077;
        public static final int count_result_pattern = 2131755108;
        public static final int default_extract_name = 2131755109;
        public static final int default_replace_name = 2131755110;
        public static final int default_save_name = 2131755111;
        public static final int dialog_edit_line_title = 2131755112;
        public static final int dialog_encoding_title = 2131755113;
        public static final int dialog_extract_title = 2131755114;
        public static final int dialog_find_title = 2131755115;
        public static final int dialog_go_to_line_title = 2131755116;
        public static final int dialog_unsaved_message = 2131755117;
        public static final int dialog_unsaved_title = 2131755118;
        public static final int editor_hint = 2131755119;
        public static final int empty_page = 2131755120;
        public static final int extract_result_pattern = 2131755124;
        public static final int feature_extract = 2131755130;
        public static final int feature_large = 2131755131;
        public static final int feature_regex = 2131755132;
        public static final int hint_extract = 2131755134;
        public static final int hint_find = 2131755135;
        public static final int hint_line_content = 2131755136;
        public static final int hint_line_number = 2131755137;
        public static final int hint_no_document = 2131755138;
        public static final int hint_open_document = 2131755139;
        public static final int hint_replace = 2131755140;
        public static final int info_body_pattern = 2131755142;
        public static final int info_dialog_title = 2131755143;
        public static final int insert_after_label_pattern = 2131755144;
        public static final int insert_before_label_pattern = 2131755145;
        public static final int label_case_sensitive = 2131755147;
        public static final int label_cursor_default = 2131755148;
        public static final int label_edit_tools = 2131755149;
        public static final int label_extract_ready = 2131755150;
        public static final int label_mode_large = 2131755151;
        public static final int label_mode_small = 2131755152;
        public static final int label_no_recent_files = 2131755153;
        public static final int label_page_default = 2131755154;
        public static final int label_power_hint_large = 2131755155;
        public static final int label_power_hint_small = 2131755156;
        public static final int label_power_tools = 2131755157;
        public static final int label_quick_actions = 2131755158;
        public static final int label_recent_files = 2131755159;
        public static final int label_recent_files_hint = 2131755160;
        public static final int label_regex = 2131755161;
        public static final int label_search_idle = 2131755162;
        public static final int label_unsaved = 2131755163;
        public static final int label_whole_word = 2131755164;
        public static final int line_label_pattern = 2131755165;
        public static final int markdown_preview_failed = 2131755180;
        public static final int markdown_preview_hint = 2131755181;
        public static final int markdown_preview_loading = 2131755182;
        public static final int markdown_preview_title = 2131755183;
        public static final int menu_close_tab = 2131755205;
        public static final int menu_encoding = 2131755206;
        public static final int menu_extract_lines = 2131755207;
        public static final int menu_find_replace = 2131755208;
        public static final int menu_go_to_line = 2131755209;
        public static final int menu_info = 2131755210;
        public static final int menu_new = 2131755211;
        public static final int menu_open = 2131755212;
        public static final int menu_privacy_options = 2131755213;
        public static final int menu_redo = 2131755214;
        public static final int menu_refresh = 2131755215;
        public static final int menu_save = 2131755216;
        public static final int menu_save_as = 2131755217;
        public static final int menu_toggle_wrap = 2131755218;
        public static final int menu_undo = 2131755219;
        public static final int menu_website = 2131755220;
        public static final int meta_pattern = 2131755221;
        public static final int page_pattern = 2131755304;
        public static final int progress_pattern = 2131755310;
        public static final int quick_encoding = 2131755311;
        public static final int quick_extract = 2131755312;
        public static final int quick_find = 2131755313;
        public static final int quick_info = 2131755314;
        public static final int replace_result_pattern = 2131755315;
        public static final int search_result_pattern = 2131755324;
        public static final int selected_line_pattern = 2131755328;
        public static final int small_cursor_pattern = 2131755331;
        public static final int state_deleted = 2131755332;
        public static final int state_inserted = 2131755333;
        public static final int state_modified = 2131755334;
        public static final int status_binary_preview = 2131755336;
        public static final int status_indexing = 2131755337;
        public static final int status_loading = 2131755338;
        public static final int status_ready = 2131755339;
        public static final int status_save_safe_copy = 2131755340;
        public static final int toast_charset_changed = 2131755341;
        public static final int toast_empty_query = 2131755342;
        public static final int toast_invalid_number = 2131755343;
        public static final int toast_large_replace_saved = 2131755344;
        public static final int toast_line_copied = 2131755345;
        public static final int toast_line_duplicated = 2131755346;
        public static final int toast_line_required = 2131755347;
        public static final int toast_long_line_edit_disabled = 2131755348;
        public static final int toast_lowercase_done = 2131755349;
        public static final int toast_no_browser = 2131755350;
        public static final int toast_no_match = 2131755351;
        public static final int toast_nothing_to_redo = 2131755352;
        public static final int toast_nothing_to_undo = 2131755353;
        public static final int toast_open_failed = 2131755354;
        public static final int toast_recent_removed = 2131755355;
        public static final int toast_saved = 2131755356;
        public static final int toast_select_text_first = 2131755357;
        public static final int toast_small_mode_only = 2131755358;
        public static final int toast_sort_done = 2131755359;
        public static final int toast_timestamp_inserted = 2131755360;
        public static final int toast_trim_done = 2131755361;
        public static final int toast_unique_done = 2131755362;
        public static final int toast_uppercase_done = 2131755363;
        public static final int toolbar_subtitle = 2131755364;
        public static final int welcome_eyebrow = 2131755366;
        public static final int welcome_subtitle = 2131755367;
        public static final int welcome_title = 2131755368;

        private string() {
        }
    }

    public static final class style {
        public static final int ThemeOverlay_BigNote_AlertDialog = 2131821251;
        public static final int Theme_BigNote = 2131821157;
        public static final int Widget_BigNote_Button = 2131821436;
        public static final int Widget_BigNote_Button_DockPrimary = 2131821437;
        public static final int Widget_BigNote_Button_DockSecondary = 2131821438;
        public static final int Widget_BigNote_Button_Outline = 2131821439;
        public static final int Widget_BigNote_Button_Quiet = 2131821440;
        public static final int Widget_BigNote_Button_TabActive = 2131821441;
        public static final int Widget_BigNote_Button_TabIdle = 2131821442;
        public static final int Widget_BigNote_TextInputLayout = 2131821443;
        public static final int Widget_BigNote_Toolbar = 2131821444;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131951616;
        public static final int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
