package it.quavotor;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int arancione=0x7f040004;
        public static final int azzurro_engine=0x7f040003;
        public static final int bianco=0x7f040007;
        public static final int blu=0x7f040006;
        public static final int button_main_color=0x7f040000;
        public static final int sfondo_grigio=0x7f040005;
        public static final int sfondo_nero=0x7f040002;
        public static final int sfondo_rosso=0x7f040001;
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int bg=0x7f020001;
        public static final int cuffia=0x7f020002;
        public static final int fb=0x7f020003;
        public static final int ic_launcher=0x7f020004;
        public static final int icon=0x7f020005;
        public static final int iconona=0x7f020006;
        public static final int iconona2=0x7f020007;
        public static final int info=0x7f020008;
        public static final int logo_engine_down=0x7f020009;
        public static final int logo_engine_intero=0x7f02000a;
        public static final int logo_engine_up=0x7f02000b;
        public static final int logone=0x7f02000c;
        public static final int main_background=0x7f020018;
        public static final int nowplaying=0x7f02000d;
        public static final int play=0x7f02000e;
        public static final int playing=0x7f02000f;
        public static final int sfondo_buttons=0x7f020010;
        public static final int sfondo_griglia=0x7f020011;
        public static final int stop=0x7f020012;
        public static final int stopped=0x7f020013;
        public static final int testa=0x7f020014;
        public static final int testa_scura=0x7f020015;
        public static final int twitter=0x7f020016;
        public static final int volume=0x7f020017;
    }
    public static final class id {
        public static final int LinearLayout1=0x7f07000e;
        public static final int RelativeLayout1=0x7f070000;
        public static final int ScrollView1=0x7f070003;
        public static final int TableLayout1=0x7f07000b;
        public static final int button1=0x7f070019;
        public static final int button2=0x7f07001a;
        public static final int button3=0x7f07001b;
        public static final int button4=0x7f07001c;
        public static final int imageView1=0x7f07000a;
        public static final int imageView2=0x7f070014;
        public static final int imageView3=0x7f070006;
        public static final int imageView4=0x7f070021;
        public static final int imageView5=0x7f07000c;
        public static final int imageView6=0x7f07001e;
        public static final int imageViewFB=0x7f070010;
        public static final int imageViewTwitter=0x7f07000f;
        public static final int linearLayout1=0x7f070008;
        public static final int progressBar1=0x7f070001;
        public static final int relativeLayout2=0x7f070013;
        public static final int relativeLayout5=0x7f070016;
        public static final int rl1=0x7f070018;
        public static final int rl2=0x7f07001d;
        public static final int rl3=0x7f070020;
        public static final int scrollView1=0x7f070011;
        public static final int seekVolume=0x7f07001f;
        public static final int tableLayout2=0x7f070007;
        public static final int tableRow1=0x7f070015;
        public static final int tableRow3=0x7f070012;
        public static final int tableRow4=0x7f070017;
        public static final int textView1=0x7f070002;
        public static final int textView2=0x7f070009;
        public static final int view_main_text_status=0x7f07000d;
        public static final int webViewFB=0x7f070005;
        public static final int webview=0x7f070004;
    }
    public static final class layout {
        public static final int facebook=0x7f030000;
        public static final int info=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int app_version=0x7f050001;
        public static final int button_close=0x7f050002;
        public static final int button_opencore=0x7f050003;
        public static final int button_stop=0x7f050004;
        public static final int testo_info=0x7f05000c;
        public static final int text_buffering=0x7f050006;
        public static final int text_buffers=0x7f050007;
        public static final int text_buffers_audio=0x7f050008;
        public static final int text_buffers_decode=0x7f050009;
        public static final int text_exception=0x7f050005;
        public static final int text_playing=0x7f05000a;
        public static final int text_stopped=0x7f05000b;
    }
    public static final class style {
        public static final int button_main=0x7f060000;
    }
}
