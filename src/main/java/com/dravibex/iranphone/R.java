package com.dravibex.iranphone;

/** Resource ids. */
public final class R {
    public static final class string { public static final int app_name = 0x7f030000; }
    public static final class mipmap { public static final int ic_launcher = 0x7f020000; }
    public static final class drawable {
        public static final int ic_bg = 0x7f010000;  // adaptive-icon background
        public static final int ic_check = 0x7f010001;
        public static final int ic_chevron = 0x7f010002;
        public static final int ic_fg = 0x7f010003;  // adaptive-icon foreground
        public static final int ic_refresh = 0x7f010004;
        // VPN app screenshots, named in Steps.VPNS
        public static final int vpn_happ = 0x7f010005;
        public static final int vpn_hiddify = 0x7f010006;
        public static final int vpn_mullvad = 0x7f010007;
        public static final int vpn_proton = 0x7f010008;
        public static final int vpn_v2rayng = 0x7f010009;
        public static final int vpn_windscribe = 0x7f01000a;
    }
}
