package androidx.viewpager;

public final class R {

    public static final class attr {
        public static int alpha = 2130903084;
        public static int font = 2130903202;
        public static int fontProviderAuthority = 2130903204;
        public static int fontProviderCerts = 2130903205;
        public static int fontProviderFetchStrategy = 2130903207;
        public static int fontProviderFetchTimeout = 2130903208;
        public static int fontProviderPackage = 2130903209;
        public static int fontProviderQuery = 2130903210;
        public static int fontStyle = 2130903212;
        public static int fontVariationSettings = 2130903213;
        public static int fontWeight = 2130903214;
        public static int ttcIndex = 2130903433;

        private attr() {
        }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034194;
        public static int notification_icon_bg_color = 2131034195;
        public static int ripple_material_light = 2131034206;
        public static int secondary_text_default_material_light = 2131034208;

        private color() {
        }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099726;
        public static int compat_button_inset_vertical_material = 2131099727;
        public static int compat_button_padding_horizontal_material = 2131099728;
        public static int compat_button_padding_vertical_material = 2131099729;
        public static int compat_control_corner_material = 2131099730;
        public static int compat_notification_large_icon_max_height = 2131099731;
        public static int compat_notification_large_icon_max_width = 2131099732;
        public static int notification_action_icon_size = 2131099783;
        public static int notification_action_text_size = 2131099784;
        public static int notification_big_circle_margin = 2131099785;
        public static int notification_content_margin_start = 2131099786;
        public static int notification_large_icon_height = 2131099787;
        public static int notification_large_icon_width = 2131099788;
        public static int notification_main_column_padding_top = 2131099789;
        public static int notification_media_narrow_margin = 2131099790;
        public static int notification_right_icon_size = 2131099791;
        public static int notification_right_side_padding_top = 2131099792;
        public static int notification_small_icon_background_padding = 2131099793;
        public static int notification_small_icon_size_as_large = 2131099794;
        public static int notification_subtext_size = 2131099795;
        public static int notification_top_pad = 2131099796;
        public static int notification_top_pad_large_text = 2131099797;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int notification_action_background = 2131165465;
        public static int notification_bg = 2131165466;
        public static int notification_bg_low = 2131165467;
        public static int notification_bg_low_normal = 2131165468;
        public static int notification_bg_low_pressed = 2131165469;
        public static int notification_bg_normal = 2131165470;
        public static int notification_bg_normal_pressed = 2131165471;
        public static int notification_icon_background = 2131165472;
        public static int notification_template_icon_bg = 2131165474;
        public static int notification_template_icon_low_bg = 2131165475;
        public static int notification_tile_bg = 2131165476;
        public static int notify_panel_notification_icon_bg = 2131165477;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_container = 2131296303;
        public static int action_divider = 2131296305;
        public static int action_image = 2131296306;
        public static int action_text = 2131296312;
        public static int actions = 2131296313;
        public static int async = 2131296327;
        public static int blocking = 2131296331;
        public static int chronometer = 2131296340;
        public static int forever = 2131296425;
        public static int icon = 2131296432;
        public static int icon_group = 2131296433;
        public static int info = 2131296437;
        public static int italic = 2131296440;
        public static int line1 = 2131296444;
        public static int line3 = 2131296445;
        public static int normal = 2131296458;
        public static int notification_background = 2131296459;
        public static int notification_main_column = 2131296460;
        public static int notification_main_column_container = 2131296461;
        public static int right_icon = 2131296472;
        public static int right_side = 2131296473;
        public static int tag_transition_group = 2131296518;
        public static int tag_unhandled_key_event_manager = 2131296519;
        public static int tag_unhandled_key_listeners = 2131296520;
        public static int text = 2131296522;
        public static int text2 = 2131296523;
        public static int time = 2131296527;
        public static int title = 2131296528;

        private id() {
        }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131361800;

        private integer() {
        }
    }

    public static final class layout {
        public static int notification_action = 2131492913;
        public static int notification_action_tombstone = 2131492914;
        public static int notification_template_custom_big = 2131492921;
        public static int notification_template_icon_group = 2131492922;
        public static int notification_template_part_chronometer = 2131492926;
        public static int notification_template_part_time = 2131492927;

        private layout() {
        }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131755229;

        private string() {
        }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131820816;
        public static int TextAppearance_Compat_Notification_Info = 2131820817;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820819;
        public static int TextAppearance_Compat_Notification_Time = 2131820822;
        public static int TextAppearance_Compat_Notification_Title = 2131820824;
        public static int Widget_Compat_NotificationActionContainer = 2131820933;
        public static int Widget_Compat_NotificationActionText = 2131820934;

        private style() {
        }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, R.attr.alpha, 2130903241};
        public static int[] FontFamily = {R.attr.fontProviderAuthority, R.attr.fontProviderCerts, 2130903206, R.attr.fontProviderFetchStrategy, R.attr.fontProviderFetchTimeout, R.attr.fontProviderPackage, R.attr.fontProviderQuery, 2130903211};
        public static int[] FontFamilyFont = {android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, R.attr.font, R.attr.fontStyle, R.attr.fontVariationSettings, R.attr.fontWeight, R.attr.ttcIndex};
        public static int[] GradientColor = {android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY};
        public static int[] GradientColorItem = {android.R.attr.color, android.R.attr.offset};

        private styleable() {
        }
    }

    private R() {
    }
}
