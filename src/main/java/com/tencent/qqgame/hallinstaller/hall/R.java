package com.tencent.qqgame.hallinstaller.hall;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int button=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int mark=0x7f020003;
    }
    public static final class id {
        public static final int Process=0x7f040003;
        public static final int StartButton=0x7f040002;
        public static final int imageView1=0x7f040000;
        public static final int linearLayout1=0x7f040001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int askForUpdateMessage=0x7f050018;
        public static final int cmd_cancel=0x7f05000c;
        public static final int cmd_ok=0x7f05000b;
        public static final int download_tips=0x7f050010;
        public static final int exit_tips=0x7f050011;
        public static final int file_error=0x7f050013;
        public static final int finish=0x7f050012;
        public static final int gameFileNotMatch=0x7f050004;
        public static final int gameProcess=0x7f050008;
        public static final int hallFileNotMatch=0x7f050003;
        public static final int hallProcess=0x7f050006;
        public static final int hello=0x7f050000;
        public static final int init_message=0x7f05000e;
        public static final int needForUpdateMessage=0x7f050016;
        public static final int network_error=0x7f05000f;
        public static final int network_invavailble=0x7f05000d;
        public static final int no_download_url=0x7f05000a;
        public static final int no_sdcard=0x7f050014;
        public static final int preUpdate=0x7f050015;
        public static final int start=0x7f050002;
        public static final int startInstallGame=0x7f050007;
        public static final int startInstallHall=0x7f050005;
        public static final int startTips=0x7f050019;
        public static final int tips_title=0x7f050009;
        public static final int updateProcess=0x7f050017;
    }
}
