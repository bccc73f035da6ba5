package com.prirerel.tv;

public final class R {
    private R() {}
    public static final class drawable { public static int vehicle_car_3d = 0x7f010007; public static int vehicle_bike_3d = 0x7f010006; public static int prirerel_wordmark = 0x7f010008;
        public static int tv_icon = 0x7f010005; public static int tv_banner = 0x7f010004; public static int netc_fastag = 0x7f010002;
        public static int ihmcl = 0x7f010001; public static int npci = 0x7f010003; public static int icici = 0x7f010000;
        private drawable() {}
    }
}
