package com.syvomex.qkareempages2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher_hq=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int button1=0x7f050000;
        public static final int textView1=0x7f050001;
        public static final int textView2=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int install_ar=0x7f040001;
        public static final int install_en=0x7f040002;
        public static final int button=0x7f040003;
    }
}
