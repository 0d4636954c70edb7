package com.belvolix.hxreaderid;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int b=0x7f020000;
        public static final int beijing=0x7f020001;
        public static final int ic_launcher=0x7f020002;
        public static final int photo=0x7f020003;
        public static final int q=0x7f020004;
        public static final int touming=0x7f020005;
    }
    public static final class id {
        public static final int EditTextReception=0x7f090000;
        public static final int action_settings=0x7f090027;
        public static final int btn_author=0x7f090009;
        public static final int btn_exit=0x7f09001c;
        public static final int btn_gather=0x7f09000a;
        public static final int btn_info=0x7f090021;
        public static final int btn_ipsave=0x7f090024;
        public static final int btn_login=0x7f09001d;
        public static final int btn_photo=0x7f090022;
        public static final int btn_query=0x7f09000b;
        public static final int btn_repeal=0x7f090020;
        public static final int btn_save=0x7f090010;
        public static final int btn_set=0x7f09001e;
        public static final int checkBox_Auto=0x7f090026;
        public static final int checkBox_Debug=0x7f090025;
        public static final int checkBox_TTTT=0x7f090008;
        public static final int checkBox_XXCJ=0x7f090003;
        public static final int checkBox_XXCX=0x7f090005;
        public static final int checkBox_XXSC=0x7f090006;
        public static final int checkBox_YWSQ=0x7f090007;
        public static final int checkBox_ZPCJ=0x7f090004;
        public static final int editText_DWBM=0x7f090002;
        public static final int editText_TEL=0x7f09000d;
        public static final int editText_danwei=0x7f09001b;
        public static final int editText_haoma=0x7f090016;
        public static final int editText_ip=0x7f090023;
        public static final int editText_qianfajiguan=0x7f090018;
        public static final int editText_shengri=0x7f090015;
        public static final int editText_xingming=0x7f090011;
        public static final int editText_youxiaoqixian=0x7f090019;
        public static final int editText_zhuzhi=0x7f090017;
        public static final int imageView=0x7f09001f;
        public static final int imageView_b=0x7f09000f;
        public static final int imageView_q=0x7f09000e;
        public static final int spinner_leibie=0x7f090014;
        public static final int spinner_minzu=0x7f090013;
        public static final int spinner_xingbie=0x7f090012;
        public static final int spinner_youxiaoqixian=0x7f09001a;
        public static final int textView_DWBM=0x7f090001;
        public static final int textView_TEL=0x7f09000c;
    }
    public static final class layout {
        public static final int activity_authorization=0x7f030000;
        public static final int activity_info=0x7f030001;
        public static final int activity_infoex=0x7f030002;
        public static final int activity_main=0x7f030003;
        public static final int activity_photo=0x7f030004;
        public static final int activity_query=0x7f030005;
        public static final int activity_repeal=0x7f030006;
        public static final int activity_select=0x7f030007;
        public static final int activity_settings=0x7f030008;
    }
    public static final class menu {
        public static final int authorization=0x7f080000;
        public static final int info=0x7f080001;
        public static final int info_ex=0x7f080002;
        public static final int photo=0x7f080003;
        public static final int query=0x7f080004;
        public static final int repeal=0x7f080005;
        public static final int select=0x7f080006;
    }
    public static final class string {
        public static final int action_settings=0x7f050003;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int title_activity_authorization=0x7f050009;
        public static final int title_activity_info=0x7f050005;
        public static final int title_activity_info_ex=0x7f05000a;
        public static final int title_activity_photo=0x7f050006;
        public static final int title_activity_query=0x7f050008;
        public static final int title_activity_repeal=0x7f050007;
        public static final int title_activity_select=0x7f050004;
        public static final int title_activity_settings=0x7f050002;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
    public static final class array {
        public static final int leibie=0x7f060000;
        public static final int xingbie=0x7f060001;
        public static final int nianxian=0x7f060002;
        public static final int minzu=0x7f060003;
    }
}
