/*
 * Holds 746 named int constants for view IDs. The values run without gaps from 2131230720 at ALT
 * to 2131231465 at x_right, and each field is one greater than the field above it. The fields are
 * sorted by the character codes of their names, with uppercase names first, and the values climb
 * in that same order. As a result, a value's position reflects only its name's spelling. Every
 * field is public, static and final with a constant initializer, so any class can read it without
 * an instance and use it wherever Java requires a compile-time constant.
 */
package com.wellarix.soundboxblecontrol_android;

import androidx.annotation.IdRes;

/**
 * The class is final and its only constructor is private, so it cannot be subclassed or
 * instantiated. Callers reach each ID as a static field, for example R$id.about. The dollar sign
 * is an ordinary identifier character in Java, and this is a top-level class in its own file.
 */
public final class R$id {

    @IdRes
    public static final int ALT = 2131230720;

    /**
     * Values step by exactly one per field: ALT is 2131230720 and BOTTOM_END is 2131230721.
     * Because all 746 values are distinct, any set of these fields can serve together as case
     * labels in one switch. If two fields shared a value, such a switch would fail to compile with
     * a duplicate label.
     */
    @IdRes
    public static final int BOTTOM_END = 2131230721;

    @IdRes
    public static final int BOTTOM_START = 2131230722;

    @IdRes
    public static final int CTRL = 2131230723;

    @IdRes
    public static final int FUNCTION = 2131230724;

    @IdRes
    public static final int META = 2131230725;

    @IdRes
    public static final int NO_DEBUG = 2131230726;

    @IdRes
    public static final int SHIFT = 2131230727;

    @IdRes
    public static final int SHOW_ALL = 2131230728;

    @IdRes
    public static final int SHOW_PATH = 2131230729;

    @IdRes
    public static final int SHOW_PROGRESS = 2131230730;

    @IdRes
    public static final int SYM = 2131230731;

    @IdRes
    public static final int TOP_END = 2131230732;

    /**
     * TOP_START, at 2131230733, is the last uppercase name, and about follows at 2131230734. The
     * sort compares character codes, where capital letters (65 to 90) come before lowercase ones
     * (97 to 122), rather than using case-blind dictionary order. That is why TOP_START precedes
     * about even though t comes after a in the alphabet.
     */
    @IdRes
    public static final int TOP_START = 2131230733;

    /**
     * Each field is static final with a constant initializer, which makes it a constant variable
     * in Java. A class that reads about has 2131230734 copied into it when that class is compiled.
     * A changed value here therefore reaches other classes only once they are compiled again.
     */
    @IdRes
    public static final int about = 2131230734;

    @IdRes
    public static final int accelerate = 2131230735;

    @IdRes
    public static final int accessibility_action_clickable_span = 2131230736;

    /**
     * The 32 accessibility_custom_action_ fields, suffixes 0 through 31, follow string order
     * rather than numeric order: _0, _1, then _10 through _19, then _2. So _1 is 2131230738 and
     * _10 is 2131230739, while _2 is 2131230749, eleven places after _1.
     */
    @IdRes
    public static final int accessibility_custom_action_0 = 2131230737;

    @IdRes
    public static final int accessibility_custom_action_1 = 2131230738;

    @IdRes
    public static final int accessibility_custom_action_10 = 2131230739;

    @IdRes
    public static final int accessibility_custom_action_11 = 2131230740;

    @IdRes
    public static final int accessibility_custom_action_12 = 2131230741;

    @IdRes
    public static final int accessibility_custom_action_13 = 2131230742;

    @IdRes
    public static final int accessibility_custom_action_14 = 2131230743;

    @IdRes
    public static final int accessibility_custom_action_15 = 2131230744;

    @IdRes
    public static final int accessibility_custom_action_16 = 2131230745;

    @IdRes
    public static final int accessibility_custom_action_17 = 2131230746;

    @IdRes
    public static final int accessibility_custom_action_18 = 2131230747;

    @IdRes
    public static final int accessibility_custom_action_19 = 2131230748;

    /**
     * Arithmetic across these IDs follows name order only. accessibility_custom_action_1 + 1
     * yields 2131230739, which is accessibility_custom_action_10, not _2. An ID built as a base
     * plus an index would reach the wrong field here once the index passes 1.
     */
    @IdRes
    public static final int accessibility_custom_action_2 = 2131230749;

    @IdRes
    public static final int accessibility_custom_action_20 = 2131230750;

    @IdRes
    public static final int accessibility_custom_action_21 = 2131230751;

    @IdRes
    public static final int accessibility_custom_action_22 = 2131230752;

    @IdRes
    public static final int accessibility_custom_action_23 = 2131230753;

    @IdRes
    public static final int accessibility_custom_action_24 = 2131230754;

    @IdRes
    public static final int accessibility_custom_action_25 = 2131230755;

    @IdRes
    public static final int accessibility_custom_action_26 = 2131230756;

    @IdRes
    public static final int accessibility_custom_action_27 = 2131230757;

    @IdRes
    public static final int accessibility_custom_action_28 = 2131230758;

    @IdRes
    public static final int accessibility_custom_action_29 = 2131230759;

    /**
     * _3 is followed by _30 and _31 (2131230761 and 2131230762) before _4. The single-digit
     * suffixes _4 through _9 then run in numeric order again, from 2131230763 to 2131230768.
     */
    @IdRes
    public static final int accessibility_custom_action_3 = 2131230760;

    @IdRes
    public static final int accessibility_custom_action_30 = 2131230761;

    @IdRes
    public static final int accessibility_custom_action_31 = 2131230762;

    @IdRes
    public static final int accessibility_custom_action_4 = 2131230763;

    @IdRes
    public static final int accessibility_custom_action_5 = 2131230764;

    @IdRes
    public static final int accessibility_custom_action_6 = 2131230765;

    @IdRes
    public static final int accessibility_custom_action_7 = 2131230766;

    @IdRes
    public static final int accessibility_custom_action_8 = 2131230767;

    @IdRes
    public static final int accessibility_custom_action_9 = 2131230768;

    /**
     * action0 (2131230769), actionDown, actionDownUp, actionUp and then action_bar (2131230773)
     * show how mixed characters sort. The digit 0 has code 48, capital D 68, capital U 85 and
     * underscore 95. So every camel-case name with this prefix comes before the underscore names.
     */
    @IdRes
    public static final int action0 = 2131230769;

    @IdRes
    public static final int actionDown = 2131230770;

    @IdRes
    public static final int actionDownUp = 2131230771;

    @IdRes
    public static final int actionUp = 2131230772;

    @IdRes
    public static final int action_bar = 2131230773;

    @IdRes
    public static final int action_bar_activity_content = 2131230774;

    @IdRes
    public static final int action_bar_container = 2131230775;

    @IdRes
    public static final int action_bar_root = 2131230776;

    @IdRes
    public static final int action_bar_spinner = 2131230777;

    @IdRes
    public static final int action_bar_subtitle = 2131230778;

    @IdRes
    public static final int action_bar_title = 2131230779;

    @IdRes
    public static final int action_container = 2131230780;

    @IdRes
    public static final int action_context_bar = 2131230781;

    @IdRes
    public static final int action_divider = 2131230782;

    @IdRes
    public static final int action_image = 2131230783;

    @IdRes
    public static final int action_menu_divider = 2131230784;

    @IdRes
    public static final int action_menu_presenter = 2131230785;

    @IdRes
    public static final int action_mode_bar = 2131230786;

    @IdRes
    public static final int action_mode_bar_stub = 2131230787;

    @IdRes
    public static final int action_mode_close_button = 2131230788;

    @IdRes
    public static final int action_text = 2131230789;

    @IdRes
    public static final int actions = 2131230790;

    @IdRes
    public static final int activity_chooser_view_content = 2131230791;

    @IdRes
    public static final int activity_main = 2131230792;

    @IdRes
    public static final int add = 2131230793;

    @IdRes
    public static final int alertTitle = 2131230794;

    @IdRes
    public static final int aligned = 2131230795;

    @IdRes
    public static final int all = 2131230796;

    @IdRes
    public static final int allStates = 2131230797;

    @IdRes
    public static final int always = 2131230798;

    @IdRes
    public static final int anchor = 2131230799;

    @IdRes
    public static final int androidx_window_activity_scope = 2131230800;

    @IdRes
    public static final int animateToEnd = 2131230801;

    @IdRes
    public static final int animateToStart = 2131230802;

    @IdRes
    public static final int antiClockwise = 2131230803;

    @IdRes
    public static final int anticipate = 2131230804;

    @IdRes
    public static final int arc = 2131230805;

    @IdRes
    public static final int asConfigured = 2131230806;

    @IdRes
    public static final int async = 2131230807;

    @IdRes
    public static final int auto = 2131230808;

    @IdRes
    public static final int autoComplete = 2131230809;

    @IdRes
    public static final int autoCompleteToEnd = 2131230810;

    @IdRes
    public static final int autoCompleteToStart = 2131230811;

    @IdRes
    public static final int aux_play = 2131230812;

    @IdRes
    public static final int band_bar = 2131230813;

    @IdRes
    public static final int barrier = 2131230814;

    @IdRes
    public static final int baseline = 2131230815;

    @IdRes
    public static final int beginOnFirstDraw = 2131230816;

    @IdRes
    public static final int beginning = 2131230817;

    @IdRes
    public static final int bestChoice = 2131230818;

    @IdRes
    public static final int ble_scan = 2131230819;

    @IdRes
    public static final int blocking = 2131230820;

    @IdRes
    public static final int bottom = 2131230821;

    @IdRes
    public static final int bounce = 2131230822;

    @IdRes
    public static final int bounceBoth = 2131230823;

    @IdRes
    public static final int bounceEnd = 2131230824;

    @IdRes
    public static final int bounceStart = 2131230825;

    /**
     * btn_1 through btn_7 hold 2131230826 through 2131230832, so btn_1 + k equals btn_(k+1) for k
     * from 0 to 6. The digit 7 (code 55) sorts before the letter a (code 97), which puts btn_add_0
     * directly after btn_7 at 2131230833.
     */
    @IdRes
    public static final int btn_1 = 2131230826;

    @IdRes
    public static final int btn_2 = 2131230827;

    @IdRes
    public static final int btn_3 = 2131230828;

    @IdRes
    public static final int btn_4 = 2131230829;

    @IdRes
    public static final int btn_5 = 2131230830;

    @IdRes
    public static final int btn_6 = 2131230831;

    @IdRes
    public static final int btn_7 = 2131230832;

    /**
     * btn_add_0 to btn_add_4 form a run of five, matched by btn_minus_0 to btn_minus_4 and
     * btn_white_0 to btn_white_4 further down. The three runs are not adjacent. btn_auto,
     * btn_blue, btn_cancel, btn_click and btn_green fall between btn_add_4 (2131230837) and
     * btn_minus_0 (2131230843) alphabetically.
     */
    @IdRes
    public static final int btn_add_0 = 2131230833;

    @IdRes
    public static final int btn_add_1 = 2131230834;

    @IdRes
    public static final int btn_add_2 = 2131230835;

    @IdRes
    public static final int btn_add_3 = 2131230836;

    @IdRes
    public static final int btn_add_4 = 2131230837;

    @IdRes
    public static final int btn_auto = 2131230838;

    @IdRes
    public static final int btn_blue = 2131230839;

    @IdRes
    public static final int btn_cancel = 2131230840;

    @IdRes
    public static final int btn_click = 2131230841;

    @IdRes
    public static final int btn_green = 2131230842;

    /**
     * btn_minus_k is btn_minus_0 + k for k from 0 to 4, covering 2131230843 to 2131230847. Its
     * distance from the matching btn_add_ field is 10 for every k, for example 2131230833 + 10 =
     * 2131230843. That relation comes only from the names that sit between the two runs.
     */
    @IdRes
    public static final int btn_minus_0 = 2131230843;

    @IdRes
    public static final int btn_minus_1 = 2131230844;

    @IdRes
    public static final int btn_minus_2 = 2131230845;

    @IdRes
    public static final int btn_minus_3 = 2131230846;

    @IdRes
    public static final int btn_minus_4 = 2131230847;

    @IdRes
    public static final int btn_orange = 2131230848;

    @IdRes
    public static final int btn_power = 2131230849;

    @IdRes
    public static final int btn_purple = 2131230850;

    @IdRes
    public static final int btn_red = 2131230851;

    @IdRes
    public static final int btn_reset = 2131230852;

    /**
     * btn_white_k is btn_minus_k + 10 in the same way, 2131230853 against 2131230843 for k = 0.
     * Five names (btn_orange, btn_power, btn_purple, btn_red and btn_reset) plus btn_minus_4 make
     * up the gap.
     */
    @IdRes
    public static final int btn_white_0 = 2131230853;

    @IdRes
    public static final int btn_white_1 = 2131230854;

    @IdRes
    public static final int btn_white_2 = 2131230855;

    @IdRes
    public static final int btn_white_3 = 2131230856;

    @IdRes
    public static final int btn_white_4 = 2131230857;

    @IdRes
    public static final int btn_yellow = 2131230858;

    /**
     * btns (2131230859) comes after btn_yellow (2131230858) because underscore, code 95, is lower
     * than s, code 115. The comparison is made at the fourth character, where btn_ and btns first
     * differ.
     */
    @IdRes
    public static final int btns = 2131230859;

    @IdRes
    public static final int buttonPanel = 2131230860;

    @IdRes
    public static final int cache_measures = 2131230861;

    @IdRes
    public static final int callMeasure = 2131230862;

    @IdRes
    public static final int cancel_action = 2131230863;

    @IdRes
    public static final int cancel_button = 2131230864;

    @IdRes
    public static final int carryVelocity = 2131230865;

    @IdRes
    public static final int center = 2131230866;

    @IdRes
    public static final int centerCrop = 2131230867;

    @IdRes
    public static final int centerInside = 2131230868;

    @IdRes
    public static final int center_horizontal = 2131230869;

    @IdRes
    public static final int center_vertical = 2131230870;

    /**
     * chain, chain2 and chains take 2131230871, 2131230872 and 2131230873. A name that is a prefix
     * of another sorts first, and after that the digit 2 (code 50) comes before s (code 115).
     */
    @IdRes
    public static final int chain = 2131230871;

    @IdRes
    public static final int chain2 = 2131230872;

    @IdRes
    public static final int chains = 2131230873;

    @IdRes
    public static final int checkbox = 2131230874;

    @IdRes
    public static final int checked = 2131230875;

    @IdRes
    public static final int chronometer = 2131230876;

    @IdRes
    public static final int circle_center = 2131230877;

    @IdRes
    public static final int clear_btn = 2131230878;

    @IdRes
    public static final int clear_text = 2131230879;

    @IdRes
    public static final int clip_horizontal = 2131230880;

    @IdRes
    public static final int clip_vertical = 2131230881;

    @IdRes
    public static final int clockwise = 2131230882;

    @IdRes
    public static final int closest = 2131230883;

    @IdRes
    public static final int collapseActionView = 2131230884;

    /**
     * color_picker, color_picker_white and color_type_select are consecutive, from 2131230885 to
     * 2131230887. colors comes next at 2131230888, because at the sixth character underscore (95)
     * is lower than s (115).
     */
    @IdRes
    public static final int color_picker = 2131230885;

    @IdRes
    public static final int color_picker_white = 2131230886;

    @IdRes
    public static final int color_type_select = 2131230887;

    @IdRes
    public static final int colors = 2131230888;

    @IdRes
    public static final int compress = 2131230889;

    @IdRes
    public static final int confirm_button = 2131230890;

    @IdRes
    public static final int constraint = 2131230891;

    @IdRes
    public static final int container = 2131230892;

    /**
     * container_0 to container_4 (2131230893 to 2131230897) directly follow container at
     * 2131230892. control_0 to control_4 follow at 2131230902 to 2131230906, after content,
     * contentPanel, contiguous and continuousVelocity. As a result, container_k + 9 equals
     * control_k for each k from 0 to 4.
     */
    @IdRes
    public static final int container_0 = 2131230893;

    @IdRes
    public static final int container_1 = 2131230894;

    @IdRes
    public static final int container_2 = 2131230895;

    @IdRes
    public static final int container_3 = 2131230896;

    @IdRes
    public static final int container_4 = 2131230897;

    @IdRes
    public static final int content = 2131230898;

    @IdRes
    public static final int contentPanel = 2131230899;

    @IdRes
    public static final int contiguous = 2131230900;

    @IdRes
    public static final int continuousVelocity = 2131230901;

    @IdRes
    public static final int control_0 = 2131230902;

    @IdRes
    public static final int control_1 = 2131230903;

    @IdRes
    public static final int control_2 = 2131230904;

    @IdRes
    public static final int control_3 = 2131230905;

    @IdRes
    public static final int control_4 = 2131230906;

    @IdRes
    public static final int coordinator = 2131230907;

    @IdRes
    public static final int cos = 2131230908;

    @IdRes
    public static final int counterclockwise = 2131230909;

    @IdRes
    public static final int cradle = 2131230910;

    @IdRes
    public static final int currentState = 2131230911;

    @IdRes
    public static final int current_time = 2131230912;

    @IdRes
    public static final int custom = 2131230913;

    @IdRes
    public static final int customPanel = 2131230914;

    @IdRes
    public static final int cut = 2131230915;

    @IdRes
    public static final int dark_slider = 2131230916;

    @IdRes
    public static final int date_picker_actions = 2131230917;

    @IdRes
    public static final int decelerate = 2131230918;

    @IdRes
    public static final int decelerateAndComplete = 2131230919;

    @IdRes
    public static final int decor_content_parent = 2131230920;

    @IdRes
    public static final int default_activity_button = 2131230921;

    @IdRes
    public static final int delete_right = 2131230922;

    @IdRes
    public static final int deltaRelative = 2131230923;

    @IdRes
    public static final int dependency_ordering = 2131230924;

    @IdRes
    public static final int design_bottom_sheet = 2131230925;

    @IdRes
    public static final int design_menu_item_action_area = 2131230926;

    @IdRes
    public static final int design_menu_item_action_area_stub = 2131230927;

    @IdRes
    public static final int design_menu_item_text = 2131230928;

    @IdRes
    public static final int design_navigation_view = 2131230929;

    /**
     * dev_container, dev_item_name, dev_item_status, dev_name and dev_status run from 2131230930
     * to 2131230934. device_right follows at 2131230935 because underscore (95) sorts before i
     * (105) at the fourth character.
     */
    @IdRes
    public static final int dev_container = 2131230930;

    @IdRes
    public static final int dev_item_name = 2131230931;

    @IdRes
    public static final int dev_item_status = 2131230932;

    @IdRes
    public static final int dev_name = 2131230933;

    @IdRes
    public static final int dev_status = 2131230934;

    @IdRes
    public static final int device_right = 2131230935;

    @IdRes
    public static final int dialog_button = 2131230936;

    @IdRes
    public static final int dialog_loading_view = 2131230937;

    @IdRes
    public static final int dimensions = 2131230938;

    @IdRes
    public static final int direct = 2131230939;

    @IdRes
    public static final int disableHome = 2131230940;

    @IdRes
    public static final int disableIntraAutoTransition = 2131230941;

    @IdRes
    public static final int disablePostScroll = 2131230942;

    @IdRes
    public static final int disableScroll = 2131230943;

    @IdRes
    public static final int disjoint = 2131230944;

    @IdRes
    public static final int dragAnticlockwise = 2131230945;

    @IdRes
    public static final int dragClockwise = 2131230946;

    @IdRes
    public static final int dragDown = 2131230947;

    @IdRes
    public static final int dragEnd = 2131230948;

    @IdRes
    public static final int dragLeft = 2131230949;

    @IdRes
    public static final int dragRight = 2131230950;

    @IdRes
    public static final int dragStart = 2131230951;

    @IdRes
    public static final int dragUp = 2131230952;

    @IdRes
    public static final int drag_view = 2131230953;

    @IdRes
    public static final int dropdown_menu = 2131230954;

    /**
     * The dsp_magic_ names form ten fields in a row, from dsp_magic_1 at 2131230955 to
     * dsp_magic_value_text at 2131230964. Digits sort ahead of letters, so the three numbered
     * names open the run, ahead of dsp_magic_effect_text.
     */
    @IdRes
    public static final int dsp_magic_1 = 2131230955;

    @IdRes
    public static final int dsp_magic_2 = 2131230956;

    @IdRes
    public static final int dsp_magic_3 = 2131230957;

    @IdRes
    public static final int dsp_magic_effect_text = 2131230958;

    @IdRes
    public static final int dsp_magic_panel = 2131230959;

    @IdRes
    public static final int dsp_magic_switch = 2131230960;

    @IdRes
    public static final int dsp_magic_tablayout = 2131230961;

    @IdRes
    public static final int dsp_magic_text = 2131230962;

    @IdRes
    public static final int dsp_magic_value_seekbar = 2131230963;

    @IdRes
    public static final int dsp_magic_value_text = 2131230964;

    @IdRes
    public static final int dsp_mix_1 = 2131230965;

    @IdRes
    public static final int dsp_mix_2 = 2131230966;

    @IdRes
    public static final int dsp_mix_3 = 2131230967;

    @IdRes
    public static final int dsp_mix_interval_title = 2131230968;

    @IdRes
    public static final int dsp_mix_interval_value_text = 2131230969;

    /**
     * dsp_mix_inteval_seekbar (2131230970) sorts after dsp_mix_interval_value_text (2131230969).
     * At the fifth letter of that word, its v (118) is compared with r (114). Any reference must
     * use the exact spelling shown, since that spelling is the field's name.
     */
    @IdRes
    public static final int dsp_mix_inteval_seekbar = 2131230970;

    @IdRes
    public static final int dsp_mix_panel = 2131230971;

    @IdRes
    public static final int dsp_mix_switch = 2131230972;

    @IdRes
    public static final int dsp_mix_title = 2131230973;

    @IdRes
    public static final int dsp_mix_value_seekbar = 2131230974;

    @IdRes
    public static final int dsp_mix_value_text = 2131230975;

    @IdRes
    public static final int dsp_mix_value_title = 2131230976;

    @IdRes
    public static final int dsp_verb_panel = 2131230977;

    @IdRes
    public static final int easeIn = 2131230978;

    @IdRes
    public static final int easeInOut = 2131230979;

    @IdRes
    public static final int easeOut = 2131230980;

    @IdRes
    public static final int east = 2131230981;

    @IdRes
    public static final int edit_query = 2131230982;

    @IdRes
    public static final int elastic = 2131230983;

    @IdRes
    public static final int embed = 2131230984;

    @IdRes
    public static final int end = 2131230985;

    @IdRes
    public static final int endToStart = 2131230986;

    @IdRes
    public static final int end_padder = 2131230987;

    @IdRes
    public static final int enterAlways = 2131230988;

    @IdRes
    public static final int enterAlwaysCollapsed = 2131230989;

    @IdRes
    public static final int exitUntilCollapsed = 2131230990;

    @IdRes
    public static final int expand_activities_button = 2131230991;

    @IdRes
    public static final int expanded_menu = 2131230992;

    @IdRes
    public static final int fade = 2131230993;

    @IdRes
    public static final int fill = 2131230994;

    @IdRes
    public static final int fill_horizontal = 2131230995;

    @IdRes
    public static final int fill_vertical = 2131230996;

    @IdRes
    public static final int filled = 2131230997;

    @IdRes
    public static final int fitCenter = 2131230998;

    @IdRes
    public static final int fitEnd = 2131230999;

    @IdRes
    public static final int fitStart = 2131231000;

    @IdRes
    public static final int fitToContents = 2131231001;

    @IdRes
    public static final int fitXY = 2131231002;

    @IdRes
    public static final int fixed = 2131231003;

    @IdRes
    public static final int flip = 2131231004;

    @IdRes
    public static final int floating = 2131231005;

    /**
     * The seven fm_ fields run from fm_btn_scan at 2131231006 to fm_value at 2131231012.
     * fm_seekbar_max precedes fm_seekbar_min because a sorts before i, and bare fm_seekbar comes
     * first of the three as their shared prefix.
     */
    @IdRes
    public static final int fm_btn_scan = 2131231006;

    @IdRes
    public static final int fm_frequency_text = 2131231007;

    @IdRes
    public static final int fm_grid = 2131231008;

    @IdRes
    public static final int fm_seekbar = 2131231009;

    @IdRes
    public static final int fm_seekbar_max = 2131231010;

    @IdRes
    public static final int fm_seekbar_min = 2131231011;

    @IdRes
    public static final int fm_value = 2131231012;

    @IdRes
    public static final int forever = 2131231013;

    @IdRes
    public static final int fragment_container_view_tag = 2131231014;

    @IdRes
    public static final int frost = 2131231015;

    @IdRes
    public static final int fullscreen_header = 2131231016;

    @IdRes
    public static final int ghost_view = 2131231017;

    @IdRes
    public static final int ghost_view_holder = 2131231018;

    @IdRes
    public static final int gone = 2131231019;

    @IdRes
    public static final int graph = 2131231020;

    @IdRes
    public static final int graph_wrap = 2131231021;

    @IdRes
    public static final int grid_view = 2131231022;

    @IdRes
    public static final int group_divider = 2131231023;

    @IdRes
    public static final int grouping = 2131231024;

    @IdRes
    public static final int groups = 2131231025;

    @IdRes
    public static final int guideline = 2131231026;

    @IdRes
    public static final int header_title = 2131231027;

    @IdRes
    public static final int hideable = 2131231028;

    @IdRes
    public static final int home = 2131231029;

    @IdRes
    public static final int homeAsUp = 2131231030;

    @IdRes
    public static final int honorRequest = 2131231031;

    @IdRes
    public static final int horizontal_only = 2131231032;

    @IdRes
    public static final int icon = 2131231033;

    @IdRes
    public static final int icon_frame = 2131231034;

    @IdRes
    public static final int icon_group = 2131231035;

    @IdRes
    public static final int ifRoom = 2131231036;

    @IdRes
    public static final int ignore = 2131231037;

    @IdRes
    public static final int ignoreRequest = 2131231038;

    @IdRes
    public static final int image = 2131231039;

    @IdRes
    public static final int img_color_rang = 2131231040;

    @IdRes
    public static final int img_picker = 2131231041;

    @IdRes
    public static final int immediateStop = 2131231042;

    @IdRes
    public static final int included = 2131231043;

    @IdRes
    public static final int indeterminate = 2131231044;

    @IdRes
    public static final int info = 2131231045;

    @IdRes
    public static final int invisible = 2131231046;

    @IdRes
    public static final int inward = 2131231047;

    @IdRes
    public static final int italic = 2131231048;

    @IdRes
    public static final int item_touch_helper_previous_elevation = 2131231049;

    @IdRes
    public static final int jumpToEnd = 2131231050;

    @IdRes
    public static final int jumpToStart = 2131231051;

    @IdRes
    public static final int labeled = 2131231052;

    @IdRes
    public static final int lay_down = 2131231053;

    @IdRes
    public static final int layout = 2131231054;

    @IdRes
    public static final int left = 2131231055;

    @IdRes
    public static final int leftToRight = 2131231056;

    @IdRes
    public static final int left_drag_icon = 2131231057;

    @IdRes
    public static final int legacy = 2131231058;

    /**
     * light_brightness_seekbar and light_btn_scenario sit together at 2131231059 and 2131231060.
     * After the shared light_b, r (114) sorts before t (116).
     */
    @IdRes
    public static final int light_brightness_seekbar = 2131231059;

    @IdRes
    public static final int light_btn_scenario = 2131231060;

    /**
     * line1, line3 and linear are consecutive at 2131231061 to 2131231063. There is no line2
     * field, so line1 + 1 gives line3 and line1 + 2 gives linear.
     */
    @IdRes
    public static final int line1 = 2131231061;

    @IdRes
    public static final int line3 = 2131231062;

    @IdRes
    public static final int linear = 2131231063;

    @IdRes
    public static final int listMode = 2131231064;

    @IdRes
    public static final int list_dev = 2131231065;

    @IdRes
    public static final int list_item = 2131231066;

    @IdRes
    public static final int list_view = 2131231067;

    @IdRes
    public static final int locale = 2131231068;

    @IdRes
    public static final int location_btn = 2131231069;

    @IdRes
    public static final int logo = 2131231070;

    @IdRes
    public static final int loud_btn = 2131231071;

    @IdRes
    public static final int ltr = 2131231072;

    @IdRes
    public static final int lv_menu = 2131231073;

    @IdRes
    public static final int marquee = 2131231074;

    @IdRes
    public static final int masked = 2131231075;

    @IdRes
    public static final int match_constraint = 2131231076;

    @IdRes
    public static final int match_parent = 2131231077;

    @IdRes
    public static final int material_clock_display = 2131231078;

    @IdRes
    public static final int material_clock_face = 2131231079;

    @IdRes
    public static final int material_clock_hand = 2131231080;

    @IdRes
    public static final int material_clock_period_am_button = 2131231081;

    @IdRes
    public static final int material_clock_period_pm_button = 2131231082;

    @IdRes
    public static final int material_clock_period_toggle = 2131231083;

    @IdRes
    public static final int material_hour_text_input = 2131231084;

    @IdRes
    public static final int material_hour_tv = 2131231085;

    @IdRes
    public static final int material_label = 2131231086;

    @IdRes
    public static final int material_minute_text_input = 2131231087;

    @IdRes
    public static final int material_minute_tv = 2131231088;

    @IdRes
    public static final int material_textinput_timepicker = 2131231089;

    @IdRes
    public static final int material_timepicker_cancel_button = 2131231090;

    @IdRes
    public static final int material_timepicker_container = 2131231091;

    @IdRes
    public static final int material_timepicker_mode_button = 2131231092;

    @IdRes
    public static final int material_timepicker_ok_button = 2131231093;

    @IdRes
    public static final int material_timepicker_view = 2131231094;

    @IdRes
    public static final int material_value_index = 2131231095;

    @IdRes
    public static final int matrix = 2131231096;

    @IdRes
    public static final int media_actions = 2131231097;

    @IdRes
    public static final int message = 2131231098;

    @IdRes
    public static final int middle = 2131231099;

    @IdRes
    public static final int mini = 2131231100;

    @IdRes
    public static final int mix_effect_panel = 2131231101;

    @IdRes
    public static final int mix_effect_switch = 2131231102;

    @IdRes
    public static final int month_grid = 2131231103;

    @IdRes
    public static final int month_navigation_bar = 2131231104;

    @IdRes
    public static final int month_navigation_fragment_toggle = 2131231105;

    @IdRes
    public static final int month_navigation_next = 2131231106;

    @IdRes
    public static final int month_navigation_previous = 2131231107;

    @IdRes
    public static final int month_title = 2131231108;

    @IdRes
    public static final int motion_base = 2131231109;

    @IdRes
    public static final int mtrl_anchor_parent = 2131231110;

    @IdRes
    public static final int mtrl_calendar_day_selector_frame = 2131231111;

    @IdRes
    public static final int mtrl_calendar_days_of_week = 2131231112;

    @IdRes
    public static final int mtrl_calendar_frame = 2131231113;

    @IdRes
    public static final int mtrl_calendar_main_pane = 2131231114;

    @IdRes
    public static final int mtrl_calendar_months = 2131231115;

    @IdRes
    public static final int mtrl_calendar_selection_frame = 2131231116;

    @IdRes
    public static final int mtrl_calendar_text_input_frame = 2131231117;

    @IdRes
    public static final int mtrl_calendar_year_selector_frame = 2131231118;

    @IdRes
    public static final int mtrl_card_checked_layer_id = 2131231119;

    @IdRes
    public static final int mtrl_child_content_container = 2131231120;

    @IdRes
    public static final int mtrl_internal_children_alpha_tag = 2131231121;

    @IdRes
    public static final int mtrl_motion_snapshot_view = 2131231122;

    @IdRes
    public static final int mtrl_picker_fullscreen = 2131231123;

    @IdRes
    public static final int mtrl_picker_header = 2131231124;

    @IdRes
    public static final int mtrl_picker_header_selection_text = 2131231125;

    @IdRes
    public static final int mtrl_picker_header_title_and_selection = 2131231126;

    @IdRes
    public static final int mtrl_picker_header_toggle = 2131231127;

    @IdRes
    public static final int mtrl_picker_text_input_date = 2131231128;

    @IdRes
    public static final int mtrl_picker_text_input_range_end = 2131231129;

    @IdRes
    public static final int mtrl_picker_text_input_range_start = 2131231130;

    @IdRes
    public static final int mtrl_picker_title_text = 2131231131;

    @IdRes
    public static final int mtrl_view_tag_bottom_padding = 2131231132;

    @IdRes
    public static final int multiply = 2131231133;

    /**
     * music_name, music_seekbar and music_time are consecutive at 2131231134 to 2131231136.
     * mute_btn follows at 2131231137 because s sorts before t at the third letter.
     */
    @IdRes
    public static final int music_name = 2131231134;

    @IdRes
    public static final int music_seekbar = 2131231135;

    @IdRes
    public static final int music_time = 2131231136;

    @IdRes
    public static final int mute_btn = 2131231137;

    @IdRes
    public static final int nav_bar = 2131231138;

    @IdRes
    public static final int navigation_bar_item_active_indicator_view = 2131231139;

    @IdRes
    public static final int navigation_bar_item_icon_container = 2131231140;

    @IdRes
    public static final int navigation_bar_item_icon_view = 2131231141;

    @IdRes
    public static final int navigation_bar_item_labels_group = 2131231142;

    @IdRes
    public static final int navigation_bar_item_large_label_view = 2131231143;

    @IdRes
    public static final int navigation_bar_item_small_label_view = 2131231144;

    @IdRes
    public static final int navigation_header_container = 2131231145;

    @IdRes
    public static final int never = 2131231146;

    @IdRes
    public static final int neverCompleteToEnd = 2131231147;

    @IdRes
    public static final int neverCompleteToStart = 2131231148;

    @IdRes
    public static final int noScroll = 2131231149;

    @IdRes
    public static final int noState = 2131231150;

    @IdRes
    public static final int none = 2131231151;

    @IdRes
    public static final int normal = 2131231152;

    @IdRes
    public static final int north = 2131231153;

    @IdRes
    public static final int notification_background = 2131231154;

    @IdRes
    public static final int notification_main_column = 2131231155;

    @IdRes
    public static final int notification_main_column_container = 2131231156;

    @IdRes
    public static final int off = 2131231157;

    @IdRes
    public static final int on = 2131231158;

    @IdRes
    public static final int onInterceptTouchReturnSwipe = 2131231159;

    @IdRes
    public static final int outline = 2131231160;

    @IdRes
    public static final int outward = 2131231161;

    @IdRes
    public static final int overshoot = 2131231162;

    @IdRes
    public static final int packed = 2131231163;

    @IdRes
    public static final int parallax = 2131231164;

    @IdRes
    public static final int parent = 2131231165;

    @IdRes
    public static final int parentPanel = 2131231166;

    @IdRes
    public static final int parentRelative = 2131231167;

    @IdRes
    public static final int parent_matrix = 2131231168;

    @IdRes
    public static final int password_toggle = 2131231169;

    @IdRes
    public static final int path = 2131231170;

    @IdRes
    public static final int pathRelative = 2131231171;

    @IdRes
    public static final int peekHeight = 2131231172;

    @IdRes
    public static final int percent = 2131231173;

    @IdRes
    public static final int picker = 2131231174;

    @IdRes
    public static final int pin = 2131231175;

    /**
     * play_leftend, play_mode, play_rightend and play_volume are consecutive from 2131231176 to
     * 2131231179. playback follows at 2131231180 because underscore (95) sorts before b (98) after
     * the shared play.
     */
    @IdRes
    public static final int play_leftend = 2131231176;

    @IdRes
    public static final int play_mode = 2131231177;

    @IdRes
    public static final int play_rightend = 2131231178;

    @IdRes
    public static final int play_volume = 2131231179;

    @IdRes
    public static final int playback = 2131231180;

    @IdRes
    public static final int player_bar = 2131231181;

    /**
     * portal0 to portal8 fill 2131231182 to 2131231190 in numeric order, because every suffix is
     * one digit. portal_aux then starts the underscore names at 2131231191, and portal_ble_search
     * precedes portal_bt_music since l sorts before t.
     */
    @IdRes
    public static final int portal0 = 2131231182;

    @IdRes
    public static final int portal1 = 2131231183;

    @IdRes
    public static final int portal2 = 2131231184;

    @IdRes
    public static final int portal3 = 2131231185;

    @IdRes
    public static final int portal4 = 2131231186;

    @IdRes
    public static final int portal5 = 2131231187;

    @IdRes
    public static final int portal6 = 2131231188;

    @IdRes
    public static final int portal7 = 2131231189;

    @IdRes
    public static final int portal8 = 2131231190;

    @IdRes
    public static final int portal_aux = 2131231191;

    @IdRes
    public static final int portal_ble_search = 2131231192;

    @IdRes
    public static final int portal_bt_music = 2131231193;

    /**
     * Four families share the portal_ prefix: the bare names, portal_btn_, portal_sep_ and
     * portal_text_. portal_btn_0 to portal_btn_8 sit at 2131231194 to 2131231202, and
     * portal_text_0 to portal_text_8 at 2131231223 to 2131231231. So portal_btn_k + 29 equals
     * portal_text_k for k from 0 to 8.
     */
    @IdRes
    public static final int portal_btn_0 = 2131231194;

    @IdRes
    public static final int portal_btn_1 = 2131231195;

    @IdRes
    public static final int portal_btn_2 = 2131231196;

    @IdRes
    public static final int portal_btn_3 = 2131231197;

    @IdRes
    public static final int portal_btn_4 = 2131231198;

    @IdRes
    public static final int portal_btn_5 = 2131231199;

    @IdRes
    public static final int portal_btn_6 = 2131231200;

    @IdRes
    public static final int portal_btn_7 = 2131231201;

    @IdRes
    public static final int portal_btn_8 = 2131231202;

    /**
     * In each family the named entries follow the numbers in the same order: aux, ble_search,
     * bt_music, eq, light, radio, sdcard, usb. In the bare family, portal_eq through portal_sdcard
     * (2131231211 to 2131231214) come before the sep_ names, since d sorts before e. portal_usb
     * (2131231240) lands last, after portal_text_usb, since u sorts after t.
     */
    @IdRes
    public static final int portal_btn_aux = 2131231203;

    @IdRes
    public static final int portal_btn_ble_search = 2131231204;

    @IdRes
    public static final int portal_btn_bt_music = 2131231205;

    @IdRes
    public static final int portal_btn_eq = 2131231206;

    @IdRes
    public static final int portal_btn_light = 2131231207;

    @IdRes
    public static final int portal_btn_radio = 2131231208;

    @IdRes
    public static final int portal_btn_sdcard = 2131231209;

    @IdRes
    public static final int portal_btn_usb = 2131231210;

    @IdRes
    public static final int portal_eq = 2131231211;

    @IdRes
    public static final int portal_light = 2131231212;

    @IdRes
    public static final int portal_radio = 2131231213;

    @IdRes
    public static final int portal_sdcard = 2131231214;

    /**
     * portal_sep_ has only the eight named entries and no numbered ones. So portal_btn_aux + 12
     * equals portal_sep_aux (2131231203 + 12 = 2131231215), and the same offset of 12 holds
     * through usb (2131231210 + 12 = 2131231222).
     */
    @IdRes
    public static final int portal_sep_aux = 2131231215;

    @IdRes
    public static final int portal_sep_ble_search = 2131231216;

    @IdRes
    public static final int portal_sep_bt_music = 2131231217;

    @IdRes
    public static final int portal_sep_eq = 2131231218;

    @IdRes
    public static final int portal_sep_light = 2131231219;

    @IdRes
    public static final int portal_sep_radio = 2131231220;

    @IdRes
    public static final int portal_sep_sdcard = 2131231221;

    @IdRes
    public static final int portal_sep_usb = 2131231222;

    /**
     * portal_text_ holds all seventeen entries, 0 to 8 plus the eight names. Each sits 29 above
     * the matching portal_btn_ field, for instance 2131231210 + 29 = 2131231239 for usb and
     * 2131231203 + 29 = 2131231232 for aux.
     */
    @IdRes
    public static final int portal_text_0 = 2131231223;

    @IdRes
    public static final int portal_text_1 = 2131231224;

    @IdRes
    public static final int portal_text_2 = 2131231225;

    @IdRes
    public static final int portal_text_3 = 2131231226;

    @IdRes
    public static final int portal_text_4 = 2131231227;

    @IdRes
    public static final int portal_text_5 = 2131231228;

    @IdRes
    public static final int portal_text_6 = 2131231229;

    @IdRes
    public static final int portal_text_7 = 2131231230;

    @IdRes
    public static final int portal_text_8 = 2131231231;

    @IdRes
    public static final int portal_text_aux = 2131231232;

    @IdRes
    public static final int portal_text_ble_search = 2131231233;

    @IdRes
    public static final int portal_text_bt_music = 2131231234;

    @IdRes
    public static final int portal_text_eq = 2131231235;

    @IdRes
    public static final int portal_text_light = 2131231236;

    @IdRes
    public static final int portal_text_radio = 2131231237;

    @IdRes
    public static final int portal_text_sdcard = 2131231238;

    @IdRes
    public static final int portal_text_usb = 2131231239;

    @IdRes
    public static final int portal_usb = 2131231240;

    @IdRes
    public static final int position = 2131231241;

    @IdRes
    public static final int postLayout = 2131231242;

    @IdRes
    public static final int power_btn = 2131231243;

    @IdRes
    public static final int preferences_detail = 2131231244;

    @IdRes
    public static final int preferences_header = 2131231245;

    @IdRes
    public static final int preferences_sliding_pane_layout = 2131231246;

    @IdRes
    public static final int pressed = 2131231247;

    @IdRes
    public static final int progress = 2131231248;

    /**
     * progressBar1 (2131231249) sorts ahead of progress_bar (2131231250) because capital B is code
     * 66 and underscore is 95. They are two separate fields with distinct values despite their
     * similar names.
     */
    @IdRes
    public static final int progressBar1 = 2131231249;

    @IdRes
    public static final int progress_bar = 2131231250;

    @IdRes
    public static final int progress_circular = 2131231251;

    @IdRes
    public static final int progress_horizontal = 2131231252;

    @IdRes
    public static final int pull_out = 2131231253;

    @IdRes
    public static final int radio = 2131231254;

    @IdRes
    public static final int radio_band_type_text = 2131231255;

    @IdRes
    public static final int ratio = 2131231256;

    /**
     * record_btn, record_container and record_play_text are consecutive at 2131231257 to
     * 2131231259, and rectangles follows at 2131231260. At the fourth character, o (111) sorts
     * before t (116).
     */
    @IdRes
    public static final int record_btn = 2131231257;

    @IdRes
    public static final int record_container = 2131231258;

    @IdRes
    public static final int record_play_text = 2131231259;

    @IdRes
    public static final int rectangles = 2131231260;

    @IdRes
    public static final int recycler_view = 2131231261;

    @IdRes
    public static final int reverseSawtooth = 2131231262;

    @IdRes
    public static final int right = 2131231263;

    @IdRes
    public static final int rightToLeft = 2131231264;

    @IdRes
    public static final int right_icon = 2131231265;

    @IdRes
    public static final int right_side = 2131231266;

    @IdRes
    public static final int rl_picker = 2131231267;

    @IdRes
    public static final int rl_root = 2131231268;

    @IdRes
    public static final int rounded = 2131231269;

    @IdRes
    public static final int row_index_key = 2131231270;

    @IdRes
    public static final int rtl = 2131231271;

    @IdRes
    public static final int save_non_transition_alpha = 2131231272;

    @IdRes
    public static final int save_overlay_view = 2131231273;

    @IdRes
    public static final int sawtooth = 2131231274;

    @IdRes
    public static final int scale = 2131231275;

    @IdRes
    public static final int scenario_item_image = 2131231276;

    @IdRes
    public static final int scenario_item_name = 2131231277;

    @IdRes
    public static final int screen = 2131231278;

    @IdRes
    public static final int scroll = 2131231279;

    @IdRes
    public static final int scrollIndicatorDown = 2131231280;

    @IdRes
    public static final int scrollIndicatorUp = 2131231281;

    @IdRes
    public static final int scrollView = 2131231282;

    @IdRes
    public static final int scrollable = 2131231283;

    @IdRes
    public static final int search_badge = 2131231284;

    @IdRes
    public static final int search_bar = 2131231285;

    @IdRes
    public static final int search_button = 2131231286;

    @IdRes
    public static final int search_close_btn = 2131231287;

    @IdRes
    public static final int search_edit_frame = 2131231288;

    @IdRes
    public static final int search_go_btn = 2131231289;

    @IdRes
    public static final int search_mag_icon = 2131231290;

    @IdRes
    public static final int search_plate = 2131231291;

    @IdRes
    public static final int search_src_text = 2131231292;

    @IdRes
    public static final int search_voice_btn = 2131231293;

    /**
     * seekbar at 2131231294 is followed by seekbar_0 to seekbar_7 (2131231295 to 2131231302), then
     * seekbar_value (2131231303), then seekbar_value_0 to seekbar_value_7 (2131231304 to
     * 2131231311). So seekbar_k + 9 equals seekbar_value_k for k from 0 to 7, and seekbar + 9
     * equals seekbar_value.
     */
    @IdRes
    public static final int seekbar = 2131231294;

    @IdRes
    public static final int seekbar_0 = 2131231295;

    @IdRes
    public static final int seekbar_1 = 2131231296;

    @IdRes
    public static final int seekbar_2 = 2131231297;

    @IdRes
    public static final int seekbar_3 = 2131231298;

    @IdRes
    public static final int seekbar_4 = 2131231299;

    @IdRes
    public static final int seekbar_5 = 2131231300;

    @IdRes
    public static final int seekbar_6 = 2131231301;

    @IdRes
    public static final int seekbar_7 = 2131231302;

    @IdRes
    public static final int seekbar_value = 2131231303;

    @IdRes
    public static final int seekbar_value_0 = 2131231304;

    @IdRes
    public static final int seekbar_value_1 = 2131231305;

    @IdRes
    public static final int seekbar_value_2 = 2131231306;

    @IdRes
    public static final int seekbar_value_3 = 2131231307;

    @IdRes
    public static final int seekbar_value_4 = 2131231308;

    @IdRes
    public static final int seekbar_value_5 = 2131231309;

    @IdRes
    public static final int seekbar_value_6 = 2131231310;

    @IdRes
    public static final int seekbar_value_7 = 2131231311;

    @IdRes
    public static final int sel_panel_colors = 2131231312;

    @IdRes
    public static final int sel_panel_colors_2 = 2131231313;

    @IdRes
    public static final int sel_panel_white = 2131231314;

    @IdRes
    public static final int select_dialog_listview = 2131231315;

    @IdRes
    public static final int selected = 2131231316;

    @IdRes
    public static final int selection_type = 2131231317;

    @IdRes
    public static final int sep = 2131231318;

    @IdRes
    public static final int sharedValueSet = 2131231319;

    @IdRes
    public static final int sharedValueUnset = 2131231320;

    @IdRes
    public static final int shortcut = 2131231321;

    @IdRes
    public static final int showCustom = 2131231322;

    @IdRes
    public static final int showHome = 2131231323;

    @IdRes
    public static final int showTitle = 2131231324;

    @IdRes
    public static final int sin = 2131231325;

    @IdRes
    public static final int siri_bar = 2131231326;

    @IdRes
    public static final int siri_btn = 2131231327;

    @IdRes
    public static final int skipCollapsed = 2131231328;

    @IdRes
    public static final int skipped = 2131231329;

    @IdRes
    public static final int slide = 2131231330;

    @IdRes
    public static final int snackbar_action = 2131231331;

    @IdRes
    public static final int snackbar_text = 2131231332;

    @IdRes
    public static final int snap = 2131231333;

    @IdRes
    public static final int snapMargins = 2131231334;

    @IdRes
    public static final int south = 2131231335;

    @IdRes
    public static final int spacer = 2131231336;

    @IdRes
    public static final int special_effects_controller_view_tag = 2131231337;

    @IdRes
    public static final int spinner = 2131231338;

    @IdRes
    public static final int spline = 2131231339;

    @IdRes
    public static final int split_action_bar = 2131231340;

    @IdRes
    public static final int spread = 2131231341;

    @IdRes
    public static final int spread_inside = 2131231342;

    @IdRes
    public static final int spring = 2131231343;

    @IdRes
    public static final int square = 2131231344;

    @IdRes
    public static final int src_atop = 2131231345;

    @IdRes
    public static final int src_in = 2131231346;

    @IdRes
    public static final int src_over = 2131231347;

    @IdRes
    public static final int standard = 2131231348;

    @IdRes
    public static final int start = 2131231349;

    @IdRes
    public static final int startHorizontal = 2131231350;

    @IdRes
    public static final int startToEnd = 2131231351;

    @IdRes
    public static final int startVertical = 2131231352;

    @IdRes
    public static final int staticLayout = 2131231353;

    @IdRes
    public static final int staticPostLayout = 2131231354;

    @IdRes
    public static final int status_bar_latest_event_content = 2131231355;

    @IdRes
    public static final int stop = 2131231356;

    @IdRes
    public static final int stretch = 2131231357;

    @IdRes
    public static final int submenuarrow = 2131231358;

    @IdRes
    public static final int submit_area = 2131231359;

    @IdRes
    public static final int supportScrollUp = 2131231360;

    @IdRes
    public static final int swipe = 2131231361;

    @IdRes
    public static final int switchWidget = 2131231362;

    /**
     * The five switch_timer_ fields (2131231363 to 2131231367) are ordered alarm1, alarm2, alarm3,
     * light, music. switch_timer_X + 32 gives text_timer_X for the three alarms and gives
     * text_timer_light_off for light, for example 2131231366 + 32 = 2131231398. Music needs + 33
     * to reach text_timer_music_off (2131231400), because text_timer_light_on takes the place in
     * between.
     */
    @IdRes
    public static final int switch_timer_alarm1 = 2131231363;

    @IdRes
    public static final int switch_timer_alarm2 = 2131231364;

    @IdRes
    public static final int switch_timer_alarm3 = 2131231365;

    @IdRes
    public static final int switch_timer_light = 2131231366;

    @IdRes
    public static final int switch_timer_music = 2131231367;

    @IdRes
    public static final int tabMode = 2131231368;

    @IdRes
    public static final int tablayout = 2131231369;

    /**
     * tablayout_btn_0 and tablayout_btn_1 are adjacent at 2131231370 and 2131231371, directly
     * after tablayout at 2131231369. The tag_ names follow because b sorts before g after the
     * shared ta.
     */
    @IdRes
    public static final int tablayout_btn_0 = 2131231370;

    @IdRes
    public static final int tablayout_btn_1 = 2131231371;

    @IdRes
    public static final int tag_accessibility_actions = 2131231372;

    @IdRes
    public static final int tag_accessibility_clickable_spans = 2131231373;

    @IdRes
    public static final int tag_accessibility_heading = 2131231374;

    @IdRes
    public static final int tag_accessibility_pane_title = 2131231375;

    @IdRes
    public static final int tag_on_apply_window_listener = 2131231376;

    @IdRes
    public static final int tag_on_receive_content_listener = 2131231377;

    @IdRes
    public static final int tag_on_receive_content_mime_types = 2131231378;

    @IdRes
    public static final int tag_screen_reader_focusable = 2131231379;

    @IdRes
    public static final int tag_state_description = 2131231380;

    @IdRes
    public static final int tag_transition_group = 2131231381;

    @IdRes
    public static final int tag_unhandled_key_event_manager = 2131231382;

    @IdRes
    public static final int tag_unhandled_key_listeners = 2131231383;

    @IdRes
    public static final int tag_window_insets_animation_callback = 2131231384;

    /**
     * Names continuing text with a digit or capital (text2 through textTop, 2131231386 to
     * 2131231391) come before text_input_ and text_timer_, because those codes are below
     * underscore. Underscore (95) in turn sorts before lowercase i, so textinput_counter
     * (2131231402) comes after text_timer_music_on (2131231401).
     */
    @IdRes
    public static final int text = 2131231385;

    @IdRes
    public static final int text2 = 2131231386;

    @IdRes
    public static final int textEnd = 2131231387;

    @IdRes
    public static final int textSpacerNoButtons = 2131231388;

    @IdRes
    public static final int textSpacerNoTitle = 2131231389;

    @IdRes
    public static final int textStart = 2131231390;

    @IdRes
    public static final int textTop = 2131231391;

    @IdRes
    public static final int text_input_end_icon = 2131231392;

    @IdRes
    public static final int text_input_error_icon = 2131231393;

    @IdRes
    public static final int text_input_start_icon = 2131231394;

    @IdRes
    public static final int text_timer_alarm1 = 2131231395;

    @IdRes
    public static final int text_timer_alarm2 = 2131231396;

    @IdRes
    public static final int text_timer_alarm3 = 2131231397;

    /**
     * Within each on and off pair, off sorts before on because f (102) precedes n (110). So
     * text_timer_light_off is 2131231398 and text_timer_light_on is 2131231399, and the music pair
     * repeats this at 2131231400 and 2131231401.
     */
    @IdRes
    public static final int text_timer_light_off = 2131231398;

    @IdRes
    public static final int text_timer_light_on = 2131231399;

    @IdRes
    public static final int text_timer_music_off = 2131231400;

    @IdRes
    public static final int text_timer_music_on = 2131231401;

    @IdRes
    public static final int textinput_counter = 2131231402;

    @IdRes
    public static final int textinput_error = 2131231403;

    @IdRes
    public static final int textinput_helper_text = 2131231404;

    @IdRes
    public static final int textinput_placeholder = 2131231405;

    @IdRes
    public static final int textinput_prefix_text = 2131231406;

    @IdRes
    public static final int textinput_suffix_text = 2131231407;

    @IdRes
    public static final int thumb = 2131231408;

    @IdRes
    public static final int time = 2131231409;

    @IdRes
    public static final int tipTextView = 2131231410;

    @IdRes
    public static final int title = 2131231411;

    @IdRes
    public static final int titleDividerNoCustom = 2131231412;

    @IdRes
    public static final int titleLayout = 2131231413;

    /**
     * title_0 to title_4 (2131231414 to 2131231418) follow title, titleDividerNoCustom and
     * titleLayout, whose capitals sort before underscore. title + 3 therefore equals title_0, and
     * title_0 + k equals title_k for k up to 4.
     */
    @IdRes
    public static final int title_0 = 2131231414;

    @IdRes
    public static final int title_1 = 2131231415;

    @IdRes
    public static final int title_2 = 2131231416;

    @IdRes
    public static final int title_3 = 2131231417;

    @IdRes
    public static final int title_4 = 2131231418;

    @IdRes
    public static final int title_template = 2131231419;

    @IdRes
    public static final int toggle = 2131231420;

    @IdRes
    public static final int top = 2131231421;

    @IdRes
    public static final int topPanel = 2131231422;

    @IdRes
    public static final int touch_outside = 2131231423;

    @IdRes
    public static final int transitionToEnd = 2131231424;

    @IdRes
    public static final int transitionToStart = 2131231425;

    @IdRes
    public static final int transition_current_scene = 2131231426;

    @IdRes
    public static final int transition_layout_save = 2131231427;

    @IdRes
    public static final int transition_position = 2131231428;

    @IdRes
    public static final int transition_scene_layoutid_cache = 2131231429;

    @IdRes
    public static final int transition_transform = 2131231430;

    @IdRes
    public static final int triangle = 2131231431;

    @IdRes
    public static final int tv_item = 2131231432;

    @IdRes
    public static final int tv_title = 2131231433;

    @IdRes
    public static final int unchecked = 2131231434;

    @IdRes
    public static final int uniform = 2131231435;

    @IdRes
    public static final int unlabeled = 2131231436;

    @IdRes
    public static final int up = 2131231437;

    @IdRes
    public static final int useLogo = 2131231438;

    @IdRes
    public static final int verb_switch = 2131231439;

    @IdRes
    public static final int verb_text = 2131231440;

    @IdRes
    public static final int vertical_only = 2131231441;

    @IdRes
    public static final int view_offset_helper = 2131231442;

    @IdRes
    public static final int view_transition = 2131231443;

    @IdRes
    public static final int view_tree_lifecycle_owner = 2131231444;

    @IdRes
    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131231445;

    @IdRes
    public static final int view_tree_saved_state_registry_owner = 2131231446;

    @IdRes
    public static final int view_tree_view_model_store_owner = 2131231447;

    @IdRes
    public static final int visible = 2131231448;

    @IdRes
    public static final int visible_removing_fragment_view_tag = 2131231449;

    /**
     * volume_bar, volume_btn, volume_image, volume_panel and volume_seekbar are consecutive from
     * 2131231450 to 2131231454. They are preceded by visible_removing_fragment_view_tag and
     * followed by west.
     */
    @IdRes
    public static final int volume_bar = 2131231450;

    @IdRes
    public static final int volume_btn = 2131231451;

    @IdRes
    public static final int volume_image = 2131231452;

    @IdRes
    public static final int volume_panel = 2131231453;

    @IdRes
    public static final int volume_seekbar = 2131231454;

    @IdRes
    public static final int west = 2131231455;

    @IdRes
    public static final int white = 2131231456;

    @IdRes
    public static final int window_btn = 2131231457;

    @IdRes
    public static final int withText = 2131231458;

    @IdRes
    public static final int with_icon = 2131231459;

    @IdRes
    public static final int withinBounds = 2131231460;

    @IdRes
    public static final int wrap = 2131231461;

    @IdRes
    public static final int wrap_content = 2131231462;

    @IdRes
    public static final int wrap_content_constrained = 2131231463;

    /**
     * x_left and x_right close the list at 2131231464 and 2131231465, the highest values here,
     * still 16252182 below Integer.MAX_VALUE (2147483647). Every value is therefore a positive
     * int. Subtracting one ID from another gives at most 745, but adding any two overflows, since
     * 2 × 2131230720 exceeds 2147483647.
     */
    @IdRes
    public static final int x_left = 2131231464;

    @IdRes
    public static final int x_right = 2131231465;

    /**
     * This empty private constructor is the class's only constructor, so no code outside the class
     * can create an instance. Every use goes through the static fields.
     */
    private R$id() {
    }
}
