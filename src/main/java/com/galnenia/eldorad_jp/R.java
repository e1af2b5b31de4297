package com.galnenia.eldorad_jp;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f030000;
        public static final int activity_vertical_margin=0x7f030001;
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int action_settings=0x7f070000;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class string {
        public static final int action_settings=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int com_unicon_ltd_konect_sdk_confirm_quit_popup_button_negative=0x7f040008;
        public static final int com_unicon_ltd_konect_sdk_confirm_quit_popup_button_positive=0x7f040009;
        public static final int com_unicon_ltd_konect_sdk_confirm_quit_popup_message=0x7f040007;
        public static final int com_unicon_ltd_konect_sdk_confirm_quit_popup_title=0x7f040006;
        public static final int com_unicon_ltd_konect_sdk_place_holder=0x7f040003;
        public static final int com_unicon_ltd_konect_sdk_popup_button_negative=0x7f040004;
        public static final int com_unicon_ltd_konect_sdk_popup_button_positive=0x7f040005;
        public static final int hello_world=0x7f040002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
