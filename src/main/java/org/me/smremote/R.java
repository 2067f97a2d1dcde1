package org.me.smremote;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int forward10m=0x7f020000;
        public static final int forward10sec=0x7f020001;
        public static final int forward1m=0x7f020002;
        public static final int fullscreen=0x7f020003;
        public static final int icon=0x7f020004;
        public static final int increase_vol=0x7f020005;
        public static final int mute=0x7f020006;
        public static final int player_end=0x7f020007;
        public static final int playpause=0x7f020008;
        public static final int reduce_vol=0x7f020009;
        public static final int rewind10m=0x7f02000a;
        public static final int rewind10sec=0x7f02000b;
        public static final int rewind1m=0x7f02000c;
        public static final int stop=0x7f02000d;
    }
    public static final class id {
        public static final int about_menu=0x7f050013;
        public static final int bwd=0x7f050006;
        public static final int bwd10min=0x7f05000e;
        public static final int bwd1min=0x7f05000f;
        public static final int connectionStatus=0x7f050005;
        public static final int dialogSetServerHostIp=0x7f050000;
        public static final int dialogSetServerHostPort=0x7f050001;
        public static final int fileselection=0x7f050003;
        public static final int fullsceen=0x7f05000b;
        public static final int fwd=0x7f050009;
        public static final int fwd10min=0x7f050011;
        public static final int fwd1min=0x7f050010;
        public static final int increaseVol=0x7f05000d;
        public static final int mute=0x7f05000c;
        public static final int play_pause=0x7f050007;
        public static final int reduceVol=0x7f05000a;
        public static final int servInfo=0x7f050004;
        public static final int set_server=0x7f050012;
        public static final int stop=0x7f050008;
        public static final int toggleconnect=0x7f050002;
    }
    public static final class layout {
        public static final int dialog_setserver=0x7f030000;
        public static final int fileselect=0x7f030001;
        public static final int list_item=0x7f030002;
        public static final int main=0x7f030003;
        public static final int menu=0x7f030004;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
}
