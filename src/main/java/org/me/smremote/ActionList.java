/*
 * Holds the fixed command words the client writes to the server, one per line, for browsing
 * folders, checking the link and controlling the player. Both activities create their own instance
 * and read these as instance fields.
 */
package org.me.smremote;

public class ActionList {

        //utility
        public final String PING = "ping";
        public final String PONG = "pong";
        public final String REQ_NU_OF_FILES = "getfiles";
        public final String REQ_DIR_PATH = "dirpath";
        public final String UP_ONE_LEVEL= "uplvl";
        /**
         * Sent with a file name appended directly after the word, with no separator between them.
         */
        public final String APPEND_PATH = "appendpath";
        public final String SEND_ME_FILE_NAMES = "sendfiles";
        public final String CLOSE_CONNECTION = "close";
        //mplayer control
        public final String PLAY_PAUSE = "play_or_pause";
        public final String STOP = "stop";
        public final String BACK_10_SEC = "rewind1";
        public final String BACK_1_MIN = "rewind2";
        public final String BACK_10_MIN = "rewind3";
        public final String FWD_10_SEC = "forward1";
        public final String FWD_1_MIN = "forward2";
        public final String FWD_10_MIN = "forward3";
        public final String INC_VOL = "increase_volume";
        public final String DEC_VOL = "decrease_volume";
        public final String MUTE = "mute";
        public final String FULLSCREEN = "fullscreen";
}
