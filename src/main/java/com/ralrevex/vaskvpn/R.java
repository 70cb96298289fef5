package com.ralrevex.vaskvpn;

public final class R {
    private R() {
    }

    public static final class color {
        public static int chip_bg = 0x7f05002f;
        public static int chip_text = 0x7f050030;
        public static int ic_launcher_background = 0x7f050061;
        public static int power_glyph = 0x7f0502f2;
        public static int power_glyph_on = 0x7f0502f3;
        public static int power_inner_idle = 0x7f0502f4;
        public static int vg_blue = 0x7f05030b;
        public static int vg_green = 0x7f05030c;
        public static int vg_red = 0x7f05030d;
        public static int vg_secondary = 0x7f05030e;
        public static int vg_separator = 0x7f05030f;

        private color() {
        }
    }

    public static final class drawable {
        public static int action_btn = 0x7f070077;
        public static int capsule = 0x7f070084;
        public static int capsule_selected = 0x7f070085;
        public static int card_border = 0x7f070086;
        public static int chip = 0x7f070088;
        public static int chip_selected = 0x7f070089;
        public static int ic_launcher_foreground = 0x7f070099;
        public static int ic_power = 0x7f0700a5;
        public static int map_dot = 0x7f0700b3;
        public static int mode_pill = 0x7f0700c0;
        public static int mode_pill_on = 0x7f0700c1;
        public static int power_inner = 0x7f0700fe;
        public static int power_ring = 0x7f0700ff;
        public static int report_circle = 0x7f070101;
        public static int secure_badge = 0x7f070103;
        public static int stat_capsule = 0x7f070106;

        private drawable() {
        }
    }

    public static final class id {
        public static int actionBtn = 0x7f080030;
        public static int downText = 0x7f08008f;
        public static int ipLine = 0x7f0800ce;
        public static int keyBtn = 0x7f0800d3;
        public static int keyErr = 0x7f0800d4;
        public static int keyInput = 0x7f0800d5;
        public static int keyPanel = 0x7f0800d6;
        public static int locationColumn = 0x7f0800e1;
        public static int lockGlyph = 0x7f0800e2;
        public static int mainContent = 0x7f0800e4;
        public static int map = 0x7f0800e5;
        public static int mapHeader = 0x7f0800e6;
        public static int modeRow = 0x7f080102;
        public static int recentCard = 0x7f080155;
        public static int recentHeading = 0x7f080156;
        public static int recentText = 0x7f080157;
        public static int reportBtn2 = 0x7f080159;
        public static int secureCard = 0x7f080176;
        public static int secureGlyph = 0x7f080177;
        public static int secureSwitch = 0x7f080178;
        public static int statsRow = 0x7f080198;
        public static int statusText = 0x7f080199;
        public static int upText = 0x7f0801d3;
        public static int updLamp = 0x7f0801d4;
        public static int updateBanner = 0x7f0801d5;
        public static int uptimeText = 0x7f0801d6;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {
        }
    }

    public static final class string {
        public static int action_connect = 0x7f0f001d;
        public static int action_disconnect = 0x7f0f001e;
        public static int app_name = 0x7f0f0020;
        public static int copyright = 0x7f0f0041;
        public static int err_no_traffic = 0x7f0f0043;
        public static int err_pick_server = 0x7f0f0044;
        public static int ip_prefix = 0x7f0f005a;
        public static int key_btn = 0x7f0f005c;
        public static int key_err_devices = 0x7f0f005d;
        public static int key_err_expired = 0x7f0f005e;
        public static int key_err_format = 0x7f0f005f;
        public static int key_err_network = 0x7f0f0060;
        public static int key_err_revoked = 0x7f0f0061;
        public static int key_err_slow = 0x7f0f0062;
        public static int key_err_unknown = 0x7f0f0063;
        public static int key_hint = 0x7f0f0064;
        public static int key_title = 0x7f0f0065;
        public static int mode_regular = 0x7f0f0091;
        public static int mode_residential = 0x7f0f0092;
        public static int none_yet = 0x7f0f00d2;
        public static int private_line = 0x7f0f00d9;
        public static int recent = 0x7f0f00db;
        public static int report_hint = 0x7f0f00dc;
        public static int secure_core = 0x7f0f00e3;
        public static int status_connected = 0x7f0f00ed;
        public static int status_connecting = 0x7f0f00ee;
        public static int status_error = 0x7f0f00ef;
        public static int status_off = 0x7f0f00f0;
        public static int update_banner = 0x7f0f00f3;
        public static int update_channel = 0x7f0f00f4;
        public static int update_short = 0x7f0f00f5;
        public static int update_text = 0x7f0f00f6;
        public static int update_title = 0x7f0f00f7;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Vask = 0x7f10027c;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f120000;
        public static int network_security_config = 0x7f120001;

        private xml() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        private mipmap() {}
    }
}
