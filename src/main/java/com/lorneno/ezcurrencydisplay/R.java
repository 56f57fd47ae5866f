package com.lorneno.ezcurrencydisplay;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int fade_in = 0x7f01001c;

    public static final int fade_out = 0x7f01001d;

    public static final int rotate = 0x7f010024;

    public static final int scale_up = 0x7f010025;

    public static final int slide_in_down = 0x7f010026;

    public static final int slide_in_left = 0x7f010027;

    public static final int slide_in_right = 0x7f010028;

    public static final int slide_out_down = 0x7f010029;
  }

  public static final class attr {
    private attr() {}

    public static final int animated = 0x7f030039;
  }

  public static final class color {
    private color() {}

    public static final int background_gradient_end = 0x7f05001f;

    public static final int background_gradient_start = 0x7f050020;

    public static final int default_background = 0x7f050030;

    public static final int fastlane_background = 0x7f05005d;

    public static final int search_opaque = 0x7f05027f;

    public static final int selected_background = 0x7f050284;
  }

  public static final class drawable {
    private drawable() {}

    public static final int default_background = 0x7f07005f;

    public static final int ezexchangerates = 0x7f070065;

    public static final int ic_launcher = 0x7f070069;
  }

  public static final class id {
    private id() {}

    public static final int activate_checkbox = 0x7f09004f;

    public static final int codeTxt = 0x7f09009e;

    public static final int dateTime = 0x7f0900bb;

    public static final int dateTxt = 0x7f0900bc;

    public static final int details_fragment = 0x7f0900cc;

    public static final int devise = 0x7f0900d7;

    public static final int drapeau = 0x7f0900e8;

    public static final int frame_achat = 0x7f090111;

    public static final int frame_check = 0x7f090112;

    public static final int frame_date = 0x7f090113;

    public static final int frame_devise = 0x7f090114;

    public static final int frame_nom_long = 0x7f090115;

    public static final int frame_time = 0x7f090116;

    public static final int frame_unite = 0x7f090117;

    public static final int imageView = 0x7f09014c;

    public static final int indicatorLayout = 0x7f09014f;

    public static final int logo_banque = 0x7f090189;

    public static final int mainTempLayout = 0x7f09018d;

    public static final int main_browse_fragment = 0x7f09018e;

    public static final int main_view = 0x7f090191;

    public static final int marqueeText = 0x7f090192;

    public static final int okButton = 0x7f0901ec;

    public static final int tableau_footer = 0x7f090266;

    public static final int tableau_header = 0x7f090267;

    public static final int text_achat = 0x7f090280;

    public static final int text_nom_long = 0x7f090284;

    public static final int text_unite = 0x7f090285;

    public static final int timeTxt = 0x7f09028e;

    public static final int wholeView = 0x7f0902b5;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_activation_code = 0x7f0c001c;

    public static final int activity_details = 0x7f0c001d;

    public static final int activity_main = 0x7f0c001e;

    public static final int activity_main_1 = 0x7f0c001f;

    public static final int template_1 = 0x7f0c00c0;

    public static final int template_2 = 0x7f0c00c1;

    public static final int template_3 = 0x7f0c00c2;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0d0000;

    public static final int t1_backr_0 = 0x7f0d0001;

    public static final int t1_backr_1 = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static final int app_name = 0x7f10001c;

    public static final int currency_devise = 0x7f100026;

    public static final int dismiss_error = 0x7f100027;

    public static final int downloading_data = 0x7f100028;

    public static final int entercode = 0x7f100029;

    public static final int error_fragment_message = 0x7f10002a;

    public static final int unit_unit = 0x7f1000ad;

    public static final int we_buy_achat = 0x7f1000b0;
  }

  public static final class style {
    private style() {}

    public static final int Theme_EZCurrencyDisplay = 0x7f110251;
  }

  public static final class styleable {
    private styleable() {}

    public static final int[] VerticalCCWTextView = { 0x7f030039 };

    public static final int VerticalCCWTextView_animated = 0;
  }
}
