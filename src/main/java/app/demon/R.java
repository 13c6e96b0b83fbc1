package app.demon;

/**
 * Resource ids.
 */
public final class R {

    public static final class string {
        public static int a_end = 0x7f090000;
        public static int a_picture = 0x7f090001;
        public static int a_stop = 0x7f090002;
        public static int about = 0x7f090003;
        public static int about_tagline = 0x7f090004;
        public static int app_name = 0x7f090006;
        public static int app_title = 0x7f090007;
        public static int back = 0x7f090008;
        public static int btn_record = 0x7f090009;
        public static int btn_shots = 0x7f09000a;
        public static int cancel = 0x7f090012;
        public static int capture_denied = 0x7f090013;
        public static int channel_name = 0x7f090014;
        public static int channel_note = 0x7f090015;
        public static int close = 0x7f090016;
        public static int contact_email = 0x7f090017;
        public static int delete = 0x7f090018;
        public static int delete_ask = 0x7f090019;
        public static int delete_ask_server = 0x7f09001a;
        public static int end_session = 0x7f09001b;
        public static int group_other = 0x7f090025;
        public static int help = 0x7f090026;
        public static int help_text = 0x7f090027;
        public static int help_title = 0x7f090028;
        public static int item_line = 0x7f090029;
        public static int kind_picture = 0x7f09002a;
        public static int kind_video = 0x7f09002b;
        public static int m_delete = 0x7f09002c;
        public static int m_save = 0x7f09002d;
        public static int m_share = 0x7f09002e;
        public static int m_upload = 0x7f09002f;
        public static int m_view = 0x7f090030;
        public static int main_hint = 0x7f090031;
        public static int mic_denied = 0x7f090032;
        public static int mic_switch = 0x7f090033;
        public static int n_count = 0x7f090034;
        public static int n_count_text = 0x7f090035;
        public static int n_done = 0x7f090036;
        public static int n_ready = 0x7f090037;
        public static int n_ready_text = 0x7f090038;
        public static int n_rec = 0x7f090039;
        public static int n_rec_text = 0x7f09003a;
        public static int n_saving = 0x7f09003b;
        public static int n_shots_text = 0x7f09003c;
        public static int no_viewer = 0x7f09003d;
        public static int notif_blocked = 0x7f09003e;
        public static int ok = 0x7f09003f;
        public static int pick_all = 0x7f090040;
        public static int pick_empty = 0x7f090041;
        public static int pick_mine = 0x7f090042;
        public static int pick_none = 0x7f090043;
        public static int pick_search = 0x7f090044;
        public static int pick_title = 0x7f090045;
        public static int q_1080 = 0x7f090046;
        public static int q_720 = 0x7f090047;
        public static int rec_failed = 0x7f090048;
        public static int save = 0x7f090049;
        public static int save_failed = 0x7f09004a;
        public static int save_old_android = 0x7f09004b;
        public static int saved_empty = 0x7f09004c;
        public static int saved_gallery = 0x7f09004d;
        public static int saved_title = 0x7f09004e;
        public static int session_running = 0x7f09004f;
        public static int set_quality = 0x7f090050;
        public static int set_quality_note = 0x7f090051;
        public static int set_share = 0x7f090052;
        public static int set_share_note = 0x7f090053;
        public static int set_trim = 0x7f090054;
        public static int set_trim_note = 0x7f090055;
        public static int set_update_note = 0x7f090056;
        public static int set_update_title = 0x7f090057;
        public static int settings = 0x7f090058;
        public static int sh_failed = 0x7f090059;
        public static int sh_original = 0x7f09005a;
        public static int sh_working = 0x7f09005b;
        public static int share_full = 0x7f09005c;
        public static int share_small = 0x7f09005d;
        public static int share_title = 0x7f09005e;
        public static int terms = 0x7f090060;
        public static int trim_0 = 0x7f090061;
        public static int trim_2 = 0x7f090062;
        public static int trim_3 = 0x7f090063;
        public static int up_done = 0x7f090064;
        public static int up_failed = 0x7f090065;
        public static int up_ok = 0x7f090066;
        public static int up_open = 0x7f090067;
        public static int up_remove = 0x7f090068;
        public static int up_remove_ask = 0x7f090069;
        public static int up_removed = 0x7f09006a;
        public static int up_share_link = 0x7f09006b;
        public static int up_working = 0x7f09006c;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;

        private xml() {}
    }

    /** Launcher icon. */
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    /** Drawables used as button glyphs and icons. */
    public static final class drawable {
        public static int ic_back_arrow = 0x7f040000;
        public static int ic_fg = 0x7f040007;
        public static int ic_rec = 0x7f040008;
        public static int ic_refresh = 0x7f040009;
        public static int ic_settings = 0x7f04000a;

        private drawable() {}
    }

    /** Colours. */
    public static final class color {
        public static int ic_bg = 0x7f020004;

        private color() {}
    }

    private R() {}
}
