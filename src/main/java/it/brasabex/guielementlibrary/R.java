package it.brasabex.guielementlibrary;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int action_item_btn = 2131230844;
        public static int back_quick = 2131230853;
        public static int calendar_remove = 2131230877;
        public static int digit_base_button = 2131230887;
        public static int digit_base_button_sel = 2131230888;
        public static int digit_base_button_selector = 2131230889;
        public static int ic_calendar = 2131230907;
        public static int ic_checkbox_check = 2131230916;
        public static int ic_checkbox_indeterminate = 2131230917;
        public static int ic_checkbox_uncheked = 2131230918;
        public static int ic_quick_down = 2131230979;
        public static int ic_quick_up = 2131230981;
        public static int ic_remove_20 = 2131230985;
        public static int scroll_quick = 2131231156;
        public static int transp_view = 2131231197;
    }

    public static final class id {
        private id() {
        }

        public static int INTERVAL_10 = 2131296261;
        public static int INTERVAL_15 = 2131296262;
        public static int INTERVAL_2 = 2131296263;
        public static int INTERVAL_30 = 2131296264;
        public static int INTERVAL_5 = 2131296265;
        public static int NO_INTERVAL = 2131296268;
        public static int arrow_down = 2131296355;
        public static int arrow_up = 2131296356;
        public static int clearDataCalendarL = 2131296473;
        public static int doubleZero = 2131296535;
        public static int eight = 2131296561;
        public static int en = 2131296565;
        public static int fatherScroller = 2131296577;
        public static int five = 2131296587;
        public static int four = 2131296594;
        public static int imgCalendarL = 2131296634;
        public static int it = 2131296653;
        public static int iv_icon = 2131296657;
        public static int labelData = 2131296660;
        public static int labelDataCalendarL = 2131296661;
        public static int llBackground = 2131296697;
        public static int llBackgroundCalendarL = 2131296698;
        public static int llLabelQuick = 2131296709;
        public static int llMainData = 2131296711;
        public static int llMainDataL = 2131296712;
        public static int nine = 2131296810;
        public static int one = 2131296823;
        public static int scroller = 2131296909;
        public static int separetor = 2131296929;
        public static int seven = 2131296930;
        public static int six = 2131296939;
        public static int spinnerCompat = 2131296955;
        public static int three = 2131297025;
        public static int tracks = 2131297041;
        public static int tv_title = 2131297055;
        public static int two = 2131297056;
        public static int txtDataCalendarL = 2131297062;
        public static int txtLabel = 2131297070;
        public static int txtLabelQuick = 2131297071;
        public static int viewLabel = 2131297116;
        public static int viewSwitch = 2131297117;
        public static int zero = 2131297139;
    }

    public static final class anim {
        private anim() {
        }

        public static int disappear = 2130771996;
        public static int grow_from_bottom = 2130772000;
        public static int grow_from_bottomleft_to_topright = 2130772001;
        public static int grow_from_bottomright_to_topleft = 2130772002;
        public static int grow_from_top = 2130772003;
        public static int grow_from_topleft_to_bottomright = 2130772004;
        public static int grow_from_topright_to_bottomleft = 2130772005;
        public static int pump_bottom = 2130772021;
        public static int pump_top = 2130772022;
        public static int shrink_from_bottom = 2130772026;
        public static int shrink_from_bottomleft_to_topright = 2130772027;
        public static int shrink_from_bottomright_to_topleft = 2130772028;
        public static int shrink_from_top = 2130772029;
        public static int shrink_from_topleft_to_bottomright = 2130772030;
        public static int shrink_from_topright_to_bottomleft = 2130772031;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] CalculatorView = new int[]{2130968703, 2130968704, 2130968734, 2130968995, 2130969010, 2130969213, 2130969248, 2130969257, 2130969460, 2130969778, 2130969940, 2130969941, 2130970065, 2130970090};
        public static int CalculatorView_bgTasti = 0;
        public static int CalculatorView_bgTastiDivider = 1;
        public static int CalculatorView_buttonElevention = 2;
        public static int CalculatorView_decimali = 3;
        public static int CalculatorView_dividerAsCancel = 4;
        public static int CalculatorView_heightBt = 5;
        public static int CalculatorView_idText = 6;
        public static int CalculatorView_inCentesimi = 7;
        public static int CalculatorView_margin = 8;
        public static int CalculatorView_sizeTasti = 9;
        public static int CalculatorView_textColorTasti = 10;
        public static int CalculatorView_textColorTastiDivider = 11;
        public static int CalculatorView_useZeroStart = 12;
        public static int CalculatorView_widthBt = 13;
        public static int[] DataTimePicker = new int[]{2130968652, 2130968664, 2130968810, 2130968844, 2130969225, 2130969256, 2130969272, 2130969315, 2130969319, 2130969323, 2130969755, 2130969990, 2130969997};
        public static int DataTimePicker_backgroundClear = 0;
        public static int DataTimePicker_backgroundView = 1;
        public static int DataTimePicker_clearImg = 2;
        public static int DataTimePicker_colorCalendar = 3;
        public static int DataTimePicker_hintData = 4;
        public static int DataTimePicker_imgCalendar = 5;
        public static int DataTimePicker_isHour = 6;
        public static int DataTimePicker_label = 7;
        public static int DataTimePicker_labelSize = 8;
        public static int DataTimePicker_labelToTop = 9;
        public static int DataTimePicker_showClear = 10;
        public static int DataTimePicker_timeInterval = 11;
        public static int DataTimePicker_titleData = 12;
        public static int[] SpinnerView = new int[]{2130968853, 2130969309, 2130969331, 2130969776, 2130969952};
        public static int SpinnerView_colorLabel = 0;
        public static int SpinnerView_items = 1;
        public static int SpinnerView_layoutItem = 2;
        public static int SpinnerView_sizeLabel = 3;
        public static int SpinnerView_textLabel = 4;
        public static int[] SwitchView = new int[]{2130968661, 2130968906, 2130969185, 2130969321};
        public static int SwitchView_backgroundSwitch = 0;
        public static int SwitchView_colorText = 1;
        public static int SwitchView_fontSize = 2;
        public static int SwitchView_labelSwitch = 3;
        public static int[] TagView = new int[]{2130968702, 2130969687};
        public static int TagView_bgColor = 0;
        public static int TagView_radius = 1;
        public static int[] ThreeCheckBox = new int[]{2130968840};
        public static int ThreeCheckBox_color = 0;
        public static int[] editDecimalText = new int[]{2130969001, 2130969531};
        public static int editDecimalText_delete = 0;
        public static int editDecimalText_maxDecimali = 1;
        public static int[] editTextData = new int[]{2130969223};
        public static int editTextData_hint = 0;
    }

    public static final class layout {
        private layout() {
        }

        public static int action_item_grid = 2131492892;
        public static int action_item_horizontal = 2131492893;
        public static int calculator_layout = 2131492896;
        public static int date_time_layout = 2131492902;
        public static int horiz_separator = 2131492958;
        public static int popup_horizontal = 2131493040;
        public static int popup_vertical = 2131493041;
        public static int spinner_layout = 2131493050;
        public static int switch_layout = 2131493053;
        public static int vertical_separator = 2131493055;
    }

    public static final class string {
        private string() {
        }

        public static int empty = 2131820713;
    }

    public static final class color {
        private color() {
        }

        public static int actionQuick = 2131099692;
        public static int actionQuickPressed = 2131099693;
        public static int baseColor = 2131099705;
        public static int quickBg = 2131100650;
    }

    public static final class style {
        private style() {
        }

        public static int Animations = 2131886091;
        public static int Animations_PopDownMenu = 2131886092;
        public static int Animations_PopDownMenu_Center = 2131886093;
        public static int Animations_PopDownMenu_Left = 2131886094;
        public static int Animations_PopDownMenu_Reflect = 2131886095;
        public static int Animations_PopDownMenu_Right = 2131886096;
        public static int Animations_PopUpMenu = 2131886097;
        public static int Animations_PopUpMenu_Center = 2131886098;
        public static int Animations_PopUpMenu_Left = 2131886099;
        public static int Animations_PopUpMenu_Reflect = 2131886100;
        public static int Animations_PopUpMenu_Right = 2131886101;
        public static int AppTheme_AppBarOverlay = 2131886103;
        public static int AppTheme_PopupOverlay = 2131886106;
    }

    public static final class attr {
        private attr() {
        }

        public static int backgroundClear = 2130968652;
        public static int backgroundSwitch = 2130968661;
        public static int backgroundView = 2130968664;
        public static int bgColor = 2130968702;
        public static int bgTasti = 2130968703;
        public static int bgTastiDivider = 2130968704;
        public static int buttonElevention = 2130968734;
        public static int clearImg = 2130968810;
        public static int color = 2130968840;
        public static int colorCalendar = 2130968844;
        public static int colorLabel = 2130968853;
        public static int colorText = 2130968906;
        public static int decimali = 2130968995;
        public static int delete = 2130969001;
        public static int dividerAsCancel = 2130969010;
        public static int fontSize = 2130969185;
        public static int heightBt = 2130969213;
        public static int hint = 2130969223;
        public static int hintData = 2130969225;
        public static int idText = 2130969248;
        public static int imgCalendar = 2130969256;
        public static int inCentesimi = 2130969257;
        public static int isHour = 2130969272;
        public static int items = 2130969309;
        public static int label = 2130969315;
        public static int labelSize = 2130969319;
        public static int labelSwitch = 2130969321;
        public static int labelToTop = 2130969323;
        public static int layoutItem = 2130969331;
        public static int margin = 2130969460;
        public static int maxDecimali = 2130969531;
        public static int radius = 2130969687;
        public static int showClear = 2130969755;
        public static int sizeLabel = 2130969776;
        public static int sizeTasti = 2130969778;
        public static int textColorTasti = 2130969940;
        public static int textColorTastiDivider = 2130969941;
        public static int textLabel = 2130969952;
        public static int timeInterval = 2130969990;
        public static int titleData = 2130969997;
        public static int useZeroStart = 2130970065;
        public static int widthBt = 2130970090;
    }
}
