package com.rallatro.smartsales;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorAccent = 2131034160;

    public static int colorPrimary = 2131034161;

    public static int colorPrimaryDark = 2131034162;

    public static int notification_error_text = 2131034297;

    public static int notification_pending_text = 2131034300;

    public static int notification_success_text = 2131034301;
  }

  public static final class drawable {
    private drawable() {}

    public static int green = 2131165285;

    public static int grey = 2131165286;

    public static int ic_caisse_black_24dp = 2131165288;

    public static int ic_close_24 = 2131165296;

    public static int ic_home_black_24dp = 2131165297;

    public static int ic_launcher_background = 2131165299;

    public static int ic_launcher_foreground = 2131165300;

    public static int ic_micro_black_24dp = 2131165301;

    public static int ic_qrcode_black_24dp = 2131165306;

    public static int mon_icone_background = 2131165317;

    public static int notification_accent_error = 2131165329;

    public static int notification_accent_pending = 2131165330;

    public static int notification_accent_success = 2131165331;

    public static int notification_error = 2131165339;

    public static int notification_pending = 2131165342;

    public static int notification_success = 2131165343;

    public static int red = 2131165349;
  }

  public static final class id {
    private id() {}

    public static int button = 2131230824;

    public static int contentContainer = 2131230858;

    public static int notificationAccent = 2131231046;

    public static int notificationContainer = 2131231047;

    public static int testPaiement = 2131231174;

    public static int textWait = 2131231186;

    public static int webview = 2131231228;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    public static int mon_icone = 2131492866;

    public static int mon_icone_foreground = 2131492867;

    public static int mon_icone_round = 2131492868;
  }

  public static final class string {
    private string() {}

    public static int admin_code_error = 2131623963;

    public static int admin_code_message = 2131623964;

    public static int admin_code_title = 2131623965;

    public static int adyen = 2131623966;

    public static int app_name = 2131623968;

    public static int close = 2131623985;

    public static int concert = 2131623988;

    public static int planet = 2131624126;

    public static int settings_back_button = 2131624132;

    public static int settings_back_home_page = 2131624133;

    public static int settings_back_previous_page = 2131624134;

    public static int settings_cashier = 2131624135;

    public static int settings_cashier_number = 2131624136;

    public static int settings_choose_terminal = 2131624137;

    public static int settings_planet_host = 2131624138;

    public static int settings_planet_lid = 2131624139;

    public static int settings_planet_port = 2131624140;

    public static int settings_planet_tid = 2131624141;

    public static int settings_server_name = 2131624142;

    public static int settings_store_brand = 2131624143;

    public static int settings_store_number = 2131624144;

    public static int settings_title = 2131624145;

    public static int settings_tpe_planet = 2131624146;

    public static int settings_url = 2131624147;

    public static int worldline = 2131624161;
  }

  public static final class style {
    private style() {}

    public static int AlertDialogTheme = 2131689474;

    public static int AppTheme = 2131689481;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131820544;
  }
}
