package com.veltarex.android.rockoutacousticpro;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int acoustic=0x7f020000;
        public static final int ic_menu_3d_globe=0x7f020001;
        public static final int ic_menu_music_library=0x7f020002;
        public static final int ic_menu_playback=0x7f020003;
        public static final int icon=0x7f020004;
    }
    public static final class id {
        public static final int allscreen=0x7f050005;
        public static final int artistEdit=0x7f050008;
        public static final int artist_label=0x7f050007;
        public static final int button_1=0x7f050002;
        public static final int button_2=0x7f050003;
        public static final int button_3=0x7f050004;
        public static final int cancelButton=0x7f050022;
        public static final int chord_label=0x7f05000c;
        public static final int confirmButton=0x7f050021;
        public static final int depth_label=0x7f050026;
        public static final int depth_seek=0x7f050027;
        public static final int depth_text=0x7f050028;
        public static final int enabled=0x7f050029;
        public static final int icon=0x7f050000;
        public static final int label=0x7f050001;
        public static final int modified_help=0x7f05000e;
        public static final int modified_label=0x7f05000d;
        public static final int number_label=0x7f05000b;
        public static final int number_label_1=0x7f05000f;
        public static final int number_label_2=0x7f050012;
        public static final int number_label_3=0x7f050015;
        public static final int number_label_4=0x7f050018;
        public static final int number_label_5=0x7f05001b;
        public static final int number_label_6=0x7f05001e;
        public static final int rate_seek=0x7f050024;
        public static final int rate_text=0x7f050025;
        public static final int ratelabel=0x7f050023;
        public static final int screen=0x7f050006;
        public static final int spinner_chord_1=0x7f050010;
        public static final int spinner_chord_1_modified=0x7f050011;
        public static final int spinner_chord_2=0x7f050013;
        public static final int spinner_chord_2_modified=0x7f050014;
        public static final int spinner_chord_3=0x7f050016;
        public static final int spinner_chord_3_modified=0x7f050017;
        public static final int spinner_chord_4=0x7f050019;
        public static final int spinner_chord_4_modified=0x7f05001a;
        public static final int spinner_chord_5=0x7f05001c;
        public static final int spinner_chord_5_modified=0x7f05001d;
        public static final int spinner_chord_6=0x7f05001f;
        public static final int spinner_chord_6_modified=0x7f050020;
        public static final int titleEdit=0x7f05000a;
        public static final int title_label=0x7f050009;
    }
    public static final class layout {
        public static final int icon_list=0x7f030000;
        public static final int main=0x7f030001;
        public static final int preferences=0x7f030002;
        public static final int song_edit=0x7f030003;
        public static final int tremolo_settings=0x7f030004;
    }
    public static final class string {
        public static final int about_menu_button=0x7f040007;
        public static final int about_text=0x7f040000;
        public static final int about_title=0x7f040001;
        public static final int add_song=0x7f040031;
        public static final int app_description=0x7f040003;
        public static final int app_name=0x7f040002;
        public static final int artist_label=0x7f04001b;
        public static final int chord_label=0x7f04001d;
        public static final int delete_menu=0x7f040020;
        public static final int dialog_delete_message=0x7f040024;
        public static final int dialog_delete_title=0x7f040023;
        public static final int dialog_no_sd_msg=0x7f040005;
        public static final int dialog_no_sd_title=0x7f040004;
        public static final int dialog_web_song_list_error=0x7f040027;
        public static final int download_chords_error_title=0x7f04002e;
        public static final int download_chords_io_e=0x7f04002c;
        public static final int download_chords_io_or_sd_e=0x7f04002d;
        public static final int download_chords_url_e=0x7f04002b;
        public static final int downloading_samples_title=0x7f040014;
        public static final int downloading_web_song=0x7f040013;
        public static final int edit_error_enter_chords=0x7f040021;
        public static final int edit_error_enter_title=0x7f040022;
        public static final int edit_help_modified=0x7f040026;
        public static final int edit_menu=0x7f04001f;
        public static final int find_update=0x7f04002f;
        public static final int fret_help_toast=0x7f04000a;
        public static final int get_more_songs=0x7f040030;
        public static final int loading_audio_msg=0x7f040016;
        public static final int loading_audio_title=0x7f040017;
        public static final int loading_ellipsis=0x7f040010;
        public static final int loading_web_songs_msg=0x7f040012;
        public static final int loading_web_songs_title=0x7f040011;
        public static final int modified_label=0x7f04001e;
        public static final int preference_analytics_summary=0x7f04003b;
        public static final int preference_analytics_title=0x7f04003a;
        public static final int preference_fret_screen_summary=0x7f040036;
        public static final int preference_fret_screen_title=0x7f040035;
        public static final int preference_interface=0x7f040034;
        public static final int preference_lefty_flip_summary=0x7f040038;
        public static final int preference_lefty_flip_title=0x7f040037;
        public static final int preference_privacy=0x7f040039;
        public static final int preferences=0x7f040033;
        public static final int song_deleted=0x7f04001a;
        public static final int song_editing=0x7f040019;
        public static final int song_list_toast=0x7f040032;
        public static final int songs_menu_button=0x7f040006;
        public static final int strum_help_toast=0x7f040009;
        public static final int title_label=0x7f04001c;
        public static final int tremolo_depth_label=0x7f04000e;
        public static final int tremolo_dialog_title=0x7f04000c;
        public static final int tremolo_enabled=0x7f04000b;
        public static final int tremolo_menu_button=0x7f040008;
        public static final int tremolo_rate_label=0x7f04000f;
        public static final int tremolo_rate_units=0x7f04000d;
        public static final int underlined_question=0x7f040025;
        public static final int unpacking=0x7f040018;
        public static final int updating_samples_title=0x7f040015;
        public static final int web_songs_io_e=0x7f040029;
        public static final int web_songs_json_e=0x7f04002a;
        public static final int web_songs_url_e=0x7f040028;
    }
}
