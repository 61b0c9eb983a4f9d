package in.gov.torlenia.marketrates;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int maincolor=0x7f060000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
        public static final int floatinghintedittext_hint_scale=0x7f040002;
        public static final int floatinghintedittext_animation_steps=0x7f040003;
    }
    public static final class drawable {
        public static final int blue=0x7f020000;
        public static final int button_a=0x7f020001;
        public static final int card_background=0x7f020002;
        public static final int card_state_pressed=0x7f020003;
        public static final int corner_textbox=0x7f020004;
        public static final int five=0x7f020005;
        public static final int four=0x7f020006;
        public static final int getprice=0x7f020007;
        public static final int ic_launcher=0x7f020008;
        public static final int india=0x7f020009;
        public static final int mandi=0x7f02000a;
        public static final int mobileseva=0x7f02000b;
        public static final int ms4=0x7f02000c;
        public static final int one=0x7f02000d;
        public static final int purple=0x7f02000e;
        public static final int red=0x7f02000f;
        public static final int refresh=0x7f020010;
        public static final int three=0x7f020011;
        public static final int two=0x7f020012;
        public static final int white=0x7f020013;
        public static final int yellow=0x7f020014;
    }
    public static final class id {
        public static final int action_GPS=0x7f090026;
        public static final int action_exit=0x7f090029;
        public static final int action_refresh=0x7f090025;
        public static final int action_savedmarket=0x7f090027;
        public static final int action_settings=0x7f090028;
        public static final int button_done=0x7f09000d;
        public static final int button_submit=0x7f09001b;
        public static final int content_frame=0x7f090008;
        public static final int editText_name=0x7f09001d;
        public static final int editText_number=0x7f09001e;
        public static final int gridView_cropgrid=0x7f090010;
        public static final int gridView_mandigrid=0x7f090014;
        public static final int imageView1=0x7f090006;
        public static final int imageView2=0x7f090001;
        public static final int img=0x7f090009;
        public static final int layout=0x7f090000;
        public static final int linearLayout1=0x7f09001c;
        public static final int listView_commodities=0x7f090015;
        public static final int seekBar_range=0x7f090012;
        public static final int spinner_crop=0x7f090022;
        public static final int spinner_district=0x7f090019;
        public static final int spinner_mandi=0x7f09001a;
        public static final int spinner_state=0x7f090017;
        public static final int textView1=0x7f090007;
        public static final int textView2=0x7f090004;
        public static final int textView3=0x7f090003;
        public static final int textView4=0x7f090002;
        public static final int textView5=0x7f090005;
        public static final int textView_121=0x7f090020;
        public static final int textView_Location=0x7f090011;
        public static final int textView_content=0x7f09000c;
        public static final int textView_crop=0x7f090021;
        public static final int textView_district=0x7f090018;
        public static final int textView_mandi=0x7f09000f;
        public static final int textView_price=0x7f090024;
        public static final int textView_pricetitle=0x7f090023;
        public static final int textView_range=0x7f090013;
        public static final int textView_state=0x7f090016;
        public static final int textView_textdistrict=0x7f09001f;
        public static final int textView_title=0x7f09000b;
        public static final int textview_textoverimage=0x7f09000e;
        public static final int txt=0x7f09000a;
    }
    public static final class layout {
        public static final int activity_about=0x7f030000;
        public static final int activity_main=0x7f030001;
        public static final int custom_croplist=0x7f030002;
        public static final int custom_dialog=0x7f030003;
        public static final int custom_mandiview=0x7f030004;
        public static final int layout_customspinner=0x7f030005;
        public static final int layout_gridcrop=0x7f030006;
        public static final int layout_gridmandi=0x7f030007;
        public static final int layout_listcrop=0x7f030008;
        public static final int layout_preferances=0x7f030009;
        public static final int layout_registration=0x7f03000a;
        public static final int layout_savedcrops=0x7f03000b;
    }
    public static final class menu {
        public static final int main=0x7f080000;
    }
    public static final class string {
        public static final int Commodity=0x7f050020;
        public static final int FetchingdatafromServer=0x7f050009;
        public static final int GPS=0x7f050003;
        public static final int GPSDisabled=0x7f050012;
        public static final int MobieNumber=0x7f05001d;
        public static final int Number=0x7f05001c;
        public static final int PleaseCheckyourinternetconnection=0x7f05000b;
        public static final int PleaseWait=0x7f050008;
        public static final int Preferances=0x7f050004;
        public static final int Submit=0x7f05001e;
        public static final int UserRegistration=0x7f05001f;
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int city=0x7f050011;
        public static final int deptname=0x7f05000a;
        public static final int dist=0x7f050019;
        public static final int err_enterName=0x7f050017;
        public static final int err_enterNum=0x7f050021;
        public static final int err_selectDist=0x7f050015;
        public static final int err_selectmandi=0x7f050016;
        public static final int err_selectstate=0x7f050014;
        public static final int getLocation=0x7f050006;
        public static final int getMandis=0x7f050007;
        public static final int gettingyourlocation=0x7f05000f;
        public static final int gpsnotenabled=0x7f050005;
        public static final int hello_world=0x7f050001;
        public static final int km=0x7f05000e;
        public static final int mandi=0x7f05001a;
        public static final int marketsUnder=0x7f05000d;
        public static final int nocommoditiesfound=0x7f050010;
        public static final int register_fail=0x7f050023;
        public static final int register_success=0x7f050022;
        public static final int setPref=0x7f050013;
        public static final int state=0x7f050018;
        public static final int username=0x7f05001b;
        public static final int weareunabletofetchlocation=0x7f05000c;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
        public static final int MyActionBar=0x7f070003;
        public static final int MyTheme=0x7f070002;
        public static final int MyTheme_ActionBar_TitleTextStyle=0x7f070004;
        public static final int Theme_CustomDialog=0x7f070005;
    }
}
