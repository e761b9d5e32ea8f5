package com.android.databinding.library;

public final class R {
    private R() {}

    public static final class attr {
        public static final int font = 0x7f020073;
        public static final int fontProviderAuthority = 0x7f020075;
        public static final int fontProviderCerts = 0x7f020076;
        public static final int fontProviderFetchStrategy = 0x7f020077;
        public static final int fontProviderFetchTimeout = 0x7f020078;
        public static final int fontProviderPackage = 0x7f020079;
        public static final int fontProviderQuery = 0x7f02007a;
        public static final int fontStyle = 0x7f02007b;
        public static final int fontWeight = 0x7f02007d;

        private attr() {}
    }

    public static final class bool {
        public static final int abc_action_bar_embed_tabs = 0x7f030000;

        private bool() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0400a4;
        public static final int notification_icon_bg_color = 0x7f0400a5;
        public static final int ripple_material_light = 0x7f0400c1;
        public static final int secondary_text_default_material_light = 0x7f0400ca;

        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f05004d;
        public static final int compat_button_inset_vertical_material = 0x7f05004e;
        public static final int compat_button_padding_horizontal_material = 0x7f05004f;
        public static final int compat_button_padding_vertical_material = 0x7f050050;
        public static final int compat_control_corner_material = 0x7f050051;
        public static final int notification_action_icon_size = 0x7f05005d;
        public static final int notification_action_text_size = 0x7f05005e;
        public static final int notification_big_circle_margin = 0x7f05005f;
        public static final int notification_content_margin_start = 0x7f050060;
        public static final int notification_large_icon_height = 0x7f050061;
        public static final int notification_large_icon_width = 0x7f050062;
        public static final int notification_main_column_padding_top = 0x7f050063;
        public static final int notification_media_narrow_margin = 0x7f050064;
        public static final int notification_right_icon_size = 0x7f050065;
        public static final int notification_right_side_padding_top = 0x7f050066;
        public static final int notification_small_icon_background_padding = 0x7f050067;
        public static final int notification_small_icon_size_as_large = 0x7f050068;
        public static final int notification_subtext_size = 0x7f050069;
        public static final int notification_top_pad = 0x7f05006a;
        public static final int notification_top_pad_large_text = 0x7f05006b;

        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f0600c7;
        public static final int notification_bg = 0x7f0600c8;
        public static final int notification_bg_low = 0x7f0600c9;
        public static final int notification_bg_low_normal = 0x7f0600ca;
        public static final int notification_bg_low_pressed = 0x7f0600cb;
        public static final int notification_bg_normal = 0x7f0600cc;
        public static final int notification_bg_normal_pressed = 0x7f0600cd;
        public static final int notification_icon_background = 0x7f0600ce;
        public static final int notification_template_icon_bg = 0x7f0600cf;
        public static final int notification_template_icon_low_bg = 0x7f0600d0;
        public static final int notification_tile_bg = 0x7f0600d1;
        public static final int notify_panel_notification_icon_bg = 0x7f0600d2;

        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 0x7f070019;
        public static final int action_divider = 0x7f07001b;
        public static final int action_image = 0x7f07001c;
        public static final int action_text = 0x7f070022;
        public static final int actions = 0x7f070023;
        public static final int async = 0x7f070029;
        public static final int blocking = 0x7f070032;
        public static final int chronometer = 0x7f070059;
        public static final int dataBinding = 0x7f07006c;
        public static final int forever = 0x7f070082;
        public static final int icon = 0x7f070089;
        public static final int icon_group = 0x7f07008a;
        public static final int info = 0x7f07008e;
        public static final int italic = 0x7f07008f;
        public static final int line1 = 0x7f070096;
        public static final int line3 = 0x7f070097;
        public static final int normal = 0x7f0700ac;
        public static final int notification_background = 0x7f0700ad;
        public static final int notification_main_column = 0x7f0700ae;
        public static final int notification_main_column_container = 0x7f0700af;
        public static final int right_icon = 0x7f0700cf;
        public static final int right_side = 0x7f0700d0;
        public static final int text = 0x7f070109;
        public static final int text2 = 0x7f07010a;
        public static final int time = 0x7f070118;
        public static final int title = 0x7f07011d;

        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f080004;

        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 0x7f090033;
        public static final int notification_action_tombstone = 0x7f090034;
        public static final int notification_template_custom_big = 0x7f090035;
        public static final int notification_template_icon_group = 0x7f090036;
        public static final int notification_template_part_chronometer = 0x7f090037;
        public static final int notification_template_part_time = 0x7f090038;

        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0c0047;

        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0d00f2;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0d00f3;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0d00f4;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0d00f5;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0d00f6;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0d015e;
        public static final int Widget_Compat_NotificationActionText = 0x7f0d015f;

        private style() {}
    }

    public static final class styleable {
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {
                0x7f020075, 0x7f020076, 0x7f020077, 0x7f020078,
                0x7f020079, 0x7f02007a
        };
        public static final int[] FontFamilyFont = {
                0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
                0x01010570, 0x7f020073, 0x7f02007b, 0x7f02007c,
                0x7f02007d, 0x7f020103
        };

        private styleable() {}
    }
}
