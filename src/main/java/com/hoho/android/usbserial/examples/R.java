package com.hoho.android.usbserial.examples;

public final class R {

    public static final class array {
        public static int baud_rates = 2130903040;
        public static int read_modes = 2130903041;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int black_bg_hui = 2131099682;
        public static int blue = 2131099683;
        public static int colorAccent = 2131099696;
        public static int colorPrimary = 2131099697;
        public static int colorPrimaryDark = 2131099698;
        public static int colorRecieveText = 2131099699;
        public static int colorSendText = 2131099700;
        public static int colorStatusText = 2131099701;
        public static int green = 2131099749;
        public static int shimmer_color = 2131100392;
        public static int viewfinder_text_color = 2131100401;
        public static int white = 2131100402;

        private color() {
        }
    }

    public static final class drawable {
        public static int add_device_icon = 2131230839;
        public static int app_logo = 2131230840;
        public static int app_message_bg = 2131230841;
        public static int btn_select_bg_green = 2131230852;
        public static int btn_select_bg_hui = 2131230853;
        public static int change_address_image = 2131230854;
        public static int device_message_bg = 2131230860;
        public static int dialog_finddevice_border = 2131230861;
        public static int ic_delete_white_24dp = 2131230865;
        public static int ic_send_white_24dp = 2131230875;
        public static int image_image = 2131230876;
        public static int progress_wait_bar = 2131230948;
        public static int recorder_cancel_image = 2131230949;
        public static int recorder_image = 2131230950;
        public static int send_fail = 2131230951;
        public static int shape_app_message_blue_bg = 2131230952;
        public static int shape_device_message_white_bg = 2131230953;
        public static int shape_send_green_bg = 2131230954;
        public static int text_image = 2131230956;
        public static int voice_image = 2131230959;

        private drawable() {
        }
    }

    public static final class id {
        public static int add_device_image = 2131296327;
        public static int appbar = 2131296337;
        public static int areaName = 2131296339;
        public static int baud_rate = 2131296348;
        public static int cancel_btn = 2131296361;
        public static int center_layout = 2131296368;
        public static int center_msg = 2131296369;
        public static int change_address = 2131296374;
        public static int clear = 2131296379;
        public static int confirm_btn = 2131296387;
        public static int controlLineCd = 2131296395;
        public static int controlLineCts = 2131296396;
        public static int controlLineDsr = 2131296397;
        public static int controlLineDtr = 2131296398;
        public static int controlLineRi = 2131296399;
        public static int controlLineRts = 2131296400;
        public static int device_address_edit = 2131296421;
        public static int device_name_edit = 2131296422;
        public static int device_parent_linear = 2131296423;
        public static int dialog_title = 2131296425;
        public static int edit_layout = 2131296447;
        public static int fragment = 2131296472;
        public static int head_include = 2131296484;
        public static int id_recorder_dialog_icon = 2131296493;
        public static int id_recorder_dialog_label = 2131296494;
        public static int left_audio = 2131296513;
        public static int left_image = 2131296514;
        public static int left_layout = 2131296515;
        public static int left_msg = 2131296516;
        public static int message_recyclerview = 2131296550;
        public static int message_text = 2131296551;
        public static int my_device_recycler = 2131296585;
        public static int parent_relative = 2131296616;
        public static int progress = 2131296626;
        public static int read_mode = 2131296631;
        public static int receive_btn = 2131296632;
        public static int refresh = 2131296634;
        public static int right_audio = 2131296638;
        public static int right_image = 2131296640;
        public static int right_layout = 2131296641;
        public static int right_linear = 2131296642;
        public static int right_msg = 2131296643;
        public static int select_image = 2131296682;
        public static int select_voice_mode = 2131296683;
        public static int send_break = 2131296686;
        public static int send_btn = 2131296687;
        public static int send_edit = 2131296688;
        public static int send_fail = 2131296689;
        public static int send_text_linear = 2131296690;
        public static int sound_recording = 2131296705;
        public static int target_device_recycler = 2131296744;
        public static int target_device_title = 2131296745;
        public static int text1 = 2131296747;
        public static int text2 = 2131296748;
        public static int tip_text = 2131296764;
        public static int title_text = 2131296768;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int device_fragment = 2131492909;
        public static int device_list_header = 2131492910;
        public static int device_list_item = 2131492911;
        public static int dialog_recorder = 2131492912;
        public static int double_edit_text_dialog = 2131492913;
        public static int edit_text_dialog = 2131492914;
        public static int fragment_terminal = 2131492915;
        public static int item_app_message_layout = 2131492916;
        public static int item_device_message_layout = 2131492917;
        public static int item_message_layout = 2131492918;
        public static int skeleton_text_item = 2131492981;
        public static int tip_text_dialog = 2131492983;

        private layout() {
        }
    }

    public static final class menu {
        public static int menu_devices = 2131623936;
        public static int menu_terminal = 2131623937;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;

        private mipmap() {
        }
    }

    public static final class string {
        public static int anzhu_zhuohua = 2131820572;
        public static int app_name = 2131820573;
        public static int connect_permission_denied = 2131820585;
        public static int connected = 2131820586;
        public static int device_not_found = 2131820587;
        public static int devices = 2131820588;
        public static int dianji_anniu_luyin = 2131820589;
        public static int disconnected = 2131820590;
        public static int dizhi_changdu_bugou = 2131820591;
        public static int dizhi_geshi_cuowu = 2131820592;
        public static int lianjie_duankai = 2131820601;
        public static int no_driver = 2131820701;
        public static int no_driver_for_device = 2131820702;
        public static int no_usb_devices_found = 2131820703;
        public static int not_connected = 2131820704;
        public static int not_enough_ports_at_device = 2131820705;
        public static int open_failed = 2131820706;
        public static int product = 2131820712;
        public static int qu_xiao = 2131820713;
        public static int que_ding = 2131820714;
        public static int quxiao_fasong = 2131820715;
        public static int send = 2131820720;
        public static int send_fail = 2131820721;
        public static int set_my_device_address = 2131820722;
        public static int set_target_device_address = 2131820723;
        public static int shanchu_shebei_tishi = 2131820724;
        public static int shebei_dizhi = 2131820725;
        public static int shebei_dizhi_hint = 2131820726;
        public static int shebei_nicheng = 2131820727;
        public static int shebei_nicheng_hint = 2131820728;
        public static int shezhi_chenggong = 2131820729;
        public static int shouquan_chenggong = 2131820730;
        public static int shouquan_jujue = 2131820731;
        public static int shuru_neirong = 2131820732;
        public static int songkai_jieshu = 2131820735;
        public static int target_device_title = 2131820737;
        public static int tianjia_chenggong = 2131820738;
        public static int timeout = 2131820739;
        public static int unsupport_setparameters = 2131820740;
        public static int usb_device_detected = 2131820741;
        public static int vendor = 2131820742;
        public static int xitong_tishi = 2131820743;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886089;
        public static int dialog_style = 2131887182;

        private style() {
        }
    }

    public static final class xml {
        public static int device_filter = 2132017152;

        private xml() {
        }
    }

    private R() {
    }
}
