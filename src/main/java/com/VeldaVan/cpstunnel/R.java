package com.VeldaVan.cpstunnel;

public final class R {
    private R() {
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class color {
        public static int cps_background = 0x7f020004;
        public static int cps_blue = 0x7f020005;
        public static int cps_cyan = 0x7f020006;

        private color() {
        }
    }

    public static final class style {
        public static int Theme_CPSTunnel = 0x7f0b000a;

        private style() {
        }
    }

    public static final class drawable {
        public static int aurora_midnight_background = 0x7f040000;
        public static int aurora_power_halo_connected = 0x7f040001;
        public static int aurora_power_halo_connecting = 0x7f040002;
        public static int aurora_power_halo_idle = 0x7f040003;
        public static int cps_app_icon = 0x7f040004;
        public static int cps_mark = 0x7f040005;
        public static int ic_launcher_background = 0x7f04000c;
        public static int ic_launcher_foreground = 0x7f04000d;
        public static int ic_launcher_monochrome = 0x7f04000e;
        public static int ic_notification = 0x7f04000f;
        public static int tunfox_mark = 0x7f04001d;
        public static int tunfox_monochrome = 0x7f04001e;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int client_update_paths = 0x7f0d0001;
        public static int data_extraction_rules = 0x7f0d0002;
        public static int network_security_config = 0x7f0d0003;

        private xml() {
        }
    }

    public static final class raw {
        public static int recommended_exclusions = 0x7f090000;

        private raw() {
        }
    }
}
