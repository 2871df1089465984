package com.prinoro.mplayer;

public final class R {
    public static final class xml {
        public static final int player_widget_info=0x7f050000;
    }
    public static final class style {
        public static final int MPlayerTheme=0x7f0c0000;
    }
    public static final class string {
        public static final int albums=0x7f0b0000;
        public static final int all_songs=0x7f0b0001;
        public static final int app_name=0x7f0b0002;
        public static final int artists=0x7f0b0003;
        public static final int cancel=0x7f0b0004;
        public static final int close=0x7f0b0005;
        public static final int create_playlist=0x7f0b0006;
        public static final int delete=0x7f0b0007;
        public static final int delete_playlist=0x7f0b0008;
        public static final int done=0x7f0b0009;
        public static final int edit=0x7f0b000a;
        public static final int error_empty_album_or_artist_name=0x7f0b000b;
        public static final int error_empty_playlist_name=0x7f0b000c;
        public static final int for_all=0x7f0b000d;
        public static final int for_selected=0x7f0b000e;
        public static final int for_unknown=0x7f0b000f;
        public static final int multiple_selection=0x7f0b0010;
        public static final int ok=0x7f0b0011;
        public static final int open=0x7f0b0012;
        public static final int play=0x7f0b0013;
        public static final int playing_songs=0x7f0b0014;
        public static final int playlist_name=0x7f0b0015;
        public static final int playlists=0x7f0b0016;
        public static final int reset=0x7f0b0017;
        public static final int restore_albumart=0x7f0b0018;
        public static final int search_album_art=0x7f0b0019;
        public static final int select_all=0x7f0b001a;
        public static final int select_songs=0x7f0b001b;
        public static final int songs=0x7f0b001c;
        public static final int start_multiple_selection=0x7f0b001d;
        public static final int stop=0x7f0b001e;
        public static final int stop_updating=0x7f0b001f;
        public static final int str_continue=0x7f0b0020;
        public static final int title_album_name=0x7f0b0021;
        public static final int title_artist_name=0x7f0b0022;
        public static final int unknown_album=0x7f0b0023;
        public static final int unknown_artist=0x7f0b0024;
        public static final int unselect_songs=0x7f0b0025;
        public static final int update_albums_format=0x7f0b0026;
        public static final int year_format=0x7f0b0027;
    }
    public static final class plurals {
        public static final int num_of_albums=0x7f0a0000;
        public static final int num_of_songs=0x7f0a0001;
    }
    public static final class menu {
        public static final int pl_item_options_menu=0x7f0d0000;
    }
    public static final class layout {
        public static final int album_grid_item=0x7f030000;
        public static final int album_info_grid_item=0x7f030001;
        public static final int album_info_list_item=0x7f030002;
        public static final int album_song_list_item=0x7f030003;
        public static final int album_song_list_view=0x7f030004;
        public static final int albums_view=0x7f030005;
        public static final int artist_list_item=0x7f030006;
        public static final int artist_song_list_item=0x7f030007;
        public static final int artist_song_list_view=0x7f030008;
        public static final int artists_view=0x7f030009;
        public static final int dlg_album_update=0x7f03000a;
        public static final int image_viewer=0x7f03000b;
        public static final int list_view=0x7f03000c;
        public static final int main=0x7f03000d;
        public static final int pl_add_songs_view=0x7f03000e;
        public static final int pl_edit_song_list_item=0x7f03000f;
        public static final int pl_edit_view=0x7f030010;
        public static final int pl_list_item=0x7f030011;
        public static final int pl_song_list_view=0x7f030012;
        public static final int playback_view=0x7f030013;
        public static final int playing_list_item=0x7f030014;
        public static final int playing_list_view=0x7f030015;
        public static final int playlists_view=0x7f030016;
        public static final int song_list_item=0x7f030017;
        public static final int tab_view=0x7f030018;
        public static final int widget_layout=0x7f030019;
    }
    public static final class integer {
        public static final int album_art_search_count=0x7f090000;
    }
    public static final class id {
        public static final int _bottom_panel=0x7f0e000a;
        public static final int _center_point=0x7f0e0021;
        public static final int _top_panel=0x7f0e0007;
        public static final int _top_seperater=0x7f0e004e;
        public static final int album_art=0x7f0e001c;
        public static final int album_art_gallery=0x7f0e0020;
        public static final int album_grid_view=0x7f0e0011;
        public static final int album_info_gallery_art=0x7f0e0003;
        public static final int album_list_art=0x7f0e0000;
        public static final int album_list_artist=0x7f0e0002;
        public static final int album_list_title=0x7f0e0001;
        public static final int album_name_edit_text=0x7f0e001d;
        public static final int album_song_list_albumart=0x7f0e000c;
        public static final int album_song_list_albumart_bg=0x7f0e000b;
        public static final int album_song_list_back=0x7f0e0008;
        public static final int album_song_list_view=0x7f0e000f;
        public static final int album_song_list_view_container=0x7f0e0012;
        public static final int albums_view=0x7f0e0025;
        public static final int artist_icon=0x7f0e0013;
        public static final int artist_list_view=0x7f0e001a;
        public static final int artist_name=0x7f0e0014;
        public static final int artist_name_edit_text=0x7f0e001e;
        public static final int artist_num_of_albums_and_songs=0x7f0e0015;
        public static final int artist_song_list_view=0x7f0e0019;
        public static final int artist_song_list_view_container=0x7f0e001b;
        public static final int artists_view=0x7f0e0027;
        public static final int bottom_album_title=0x7f0e000d;
        public static final int bottom_artist=0x7f0e000e;
        public static final int checkbox=0x7f0e002d;
        public static final int dlg_album_update_ok=0x7f0e0022;
        public static final int dlg_album_update_search=0x7f0e001f;
        public static final int duration_view=0x7f0e004b;
        public static final int edit_icon=0x7f0e0010;
        public static final int full_song_list_view=0x7f0e0026;
        public static final int icon_back=0x7f0e0018;
        public static final int icon_create_playlist=0x7f0e0051;
        public static final int icon_view=0x7f0e004a;
        public static final int image_view=0x7f0e0023;
        public static final int menu_item_delete=0x7f0e005f;
        public static final int menu_item_edit=0x7f0e005e;
        public static final int menu_item_play=0x7f0e005d;
        public static final int next_button=0x7f0e0041;
        public static final int pl_add_songs_all_songs_checkbox=0x7f0e002a;
        public static final int pl_add_songs_ok=0x7f0e002b;
        public static final int pl_add_songs_view=0x7f0e0029;
        public static final int pl_edit_add_song_icon=0x7f0e0032;
        public static final int pl_edit_add_song_list=0x7f0e002c;
        public static final int pl_edit_all_songs_checkbox=0x7f0e0030;
        public static final int pl_edit_name_edit=0x7f0e002f;
        public static final int pl_edit_ok=0x7f0e002e;
        public static final int pl_edit_song_list_view=0x7f0e0031;
        public static final int pl_list_view=0x7f0e0050;
        public static final int pl_name=0x7f0e0037;
        public static final int pl_song_list_edit_icon=0x7f0e0039;
        public static final int pl_song_list_view=0x7f0e0038;
        public static final int pl_song_list_view_container=0x7f0e0052;
        public static final int play_button=0x7f0e003f;
        public static final int playback_elapse_time=0x7f0e0043;
        public static final int playback_seekbar_container=0x7f0e0042;
        public static final int playback_total_time=0x7f0e0044;
        public static final int playback_touch_area=0x7f0e003b;
        public static final int playback_view=0x7f0e0024;
        public static final int playback_view_album=0x7f0e0049;
        public static final int playback_view_albumart=0x7f0e003a;
        public static final int playback_view_artist=0x7f0e0048;
        public static final int playback_view_flipper=0x7f0e0046;
        public static final int playback_view_song_title=0x7f0e0047;
        public static final int playing_list_view=0x7f0e004f;
        public static final int playing_list_view_container=0x7f0e004d;
        public static final int playinglist_icon=0x7f0e003d;
        public static final int playlist_icon=0x7f0e0033;
        public static final int playlist_name=0x7f0e0035;
        public static final int playlist_number_of_songs=0x7f0e0036;
        public static final int playlist_options_icon=0x7f0e0034;
        public static final int playlist_view=0x7f0e0028;
        public static final int prev_button=0x7f0e0040;
        public static final int repeat_control=0x7f0e003c;
        public static final int seek_control=0x7f0e0045;
        public static final int shuffle_control=0x7f0e003e;
        public static final int song_album=0x7f0e0017;
        public static final int song_art=0x7f0e0016;
        public static final int song_artist=0x7f0e0006;
        public static final int song_duration=0x7f0e0004;
        public static final int song_title=0x7f0e0005;
        public static final int title_view=0x7f0e004c;
        public static final int top_album_title=0x7f0e0009;
        public static final int widget_album_art=0x7f0e0054;
        public static final int widget_next_button=0x7f0e0057;
        public static final int widget_play_button=0x7f0e0055;
        public static final int widget_prev_button=0x7f0e0056;
        public static final int widget_progress_container=0x7f0e0058;
        public static final int widget_progressbar=0x7f0e005b;
        public static final int widget_song_duration=0x7f0e005a;
        public static final int widget_song_elapse=0x7f0e0059;
        public static final int widget_song_title=0x7f0e005c;
        public static final int widget_window=0x7f0e0053;
    }
    public static final class drawable {
        public static final int album_bg=0x7f020000;
        public static final int app_icon=0x7f020001;
        public static final int arrow=0x7f020002;
        public static final int bg_main_view=0x7f020003;
        public static final int btn_next_normal=0x7f020004;
        public static final int btn_next_pressed=0x7f020005;
        public static final int btn_next_xml=0x7f020006;
        public static final int btn_pause_normal=0x7f020007;
        public static final int btn_pause_pressed=0x7f020008;
        public static final int btn_pause_xml=0x7f020009;
        public static final int btn_play_normal=0x7f02000a;
        public static final int btn_play_pressed=0x7f02000b;
        public static final int btn_play_xml=0x7f02000c;
        public static final int btn_prev_normal=0x7f02000d;
        public static final int btn_prev_pressed=0x7f02000e;
        public static final int btn_prev_xml=0x7f02000f;
        public static final int checkbox_checked=0x7f020010;
        public static final int checkbox_unchecked=0x7f020011;
        public static final int checkbox_xml=0x7f020012;
        public static final int def_album_large=0x7f020013;
        public static final int def_album_small=0x7f020014;
        public static final int float_icon_edit=0x7f020015;
        public static final int float_icon_plus=0x7f020016;
        public static final int float_icon_search=0x7f020017;
        public static final int gradient_shape_h=0x7f020018;
        public static final int gradient_shape_v=0x7f020019;
        public static final int icon_back=0x7f02001a;
        public static final int icon_loop_enabled=0x7f02001b;
        public static final int icon_ok=0x7f02001c;
        public static final int icon_options_xml=0x7f02001d;
        public static final int icon_playing_list_xml=0x7f02001e;
        public static final int icon_repeat_enabled=0x7f02001f;
        public static final int icon_repeat_normal=0x7f020020;
        public static final int icon_search=0x7f020021;
        public static final int icon_shuffle_enabled=0x7f020022;
        public static final int icon_shuffle_normal=0x7f020023;
        public static final int options_icon=0x7f020024;
        public static final int options_icon_pressed=0x7f020025;
        public static final int playing_list=0x7f020026;
        public static final int playing_list_pressed=0x7f020027;
        public static final int seekbar_progress_drawable=0x7f020028;
        public static final int seekbar_thumb=0x7f020029;
        public static final int seekbar_thumb_pressed=0x7f02002a;
        public static final int seekbar_thumb_xml=0x7f02002b;
        public static final int tab_bg=0x7f02002c;
        public static final int tab_pressed_selected=0x7f02002d;
        public static final int tab_pressed_unselected=0x7f02002e;
        public static final int tab_selected=0x7f02002f;
        public static final int tab_textcolor=0x7f020030;
        public static final int tab_unselected=0x7f020031;
        public static final int widget_bg=0x7f020032;
        public static final int widget_preview=0x7f020033;
    }
    public static final class dimen {
        public static final int album_art_galary_size=0x7f080000;
        public static final int album_art_size=0x7f080001;
        public static final int artist_list_icon_size=0x7f080002;
        public static final int float_icon_size=0x7f080003;
        public static final int gallery_icon_size=0x7f080004;
        public static final int grid_icon_size=0x7f080005;
        public static final int list_icon_size=0x7f080006;
        public static final int play_list_icon_size=0x7f080007;
        public static final int song_list_icon_size=0x7f080008;
    }
    public static final class color {
        public static final int black=0x7f070000;
        public static final int blue=0x7f070001;
        public static final int cornflower_blue=0x7f070002;
        public static final int dark=0x7f070003;
        public static final int dark_grey=0x7f070004;
        public static final int dark_red=0x7f070005;
        public static final int green=0x7f070006;
        public static final int hint_color=0x7f070007;
        public static final int lavender=0x7f070008;
        public static final int light_blue=0x7f070009;
        public static final int light_grey=0x7f07000a;
        public static final int orange=0x7f07000b;
        public static final int primary=0x7f07000c;
        public static final int primary_dark=0x7f07000d;
        public static final int primary_light=0x7f07000e;
        public static final int progress_foreground=0x7f07000f;
        public static final int red=0x7f070010;
        public static final int transparent_dark=0x7f070011;
        public static final int transparent_grey=0x7f070012;
        public static final int transparent_white=0x7f070013;
        public static final int white=0x7f070014;
    }
    public static final class bool {
        public static final int portrait_only=0x7f060000;
    }
    public static final class attr {
    }
    public static final class anim {
        public static final int slide_bottom_in=0x7f040000;
        public static final int slide_bottom_out=0x7f040001;
        public static final int slide_left_in=0x7f040002;
        public static final int slide_left_out=0x7f040003;
        public static final int slide_right_in=0x7f040004;
        public static final int slide_right_out=0x7f040005;
        public static final int slide_top_in=0x7f040006;
        public static final int slide_top_out=0x7f040007;
    }
}
