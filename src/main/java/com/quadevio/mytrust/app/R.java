package com.quadevio.mytrust.app;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f060075;

    private color() {}
  }

  public static final class drawable {
    public static int node_modules_reactnativecalendars_src_calendar_img_next = 0x7f080172;
    public static int node_modules_reactnativecalendars_src_calendar_img_previous = 0x7f080173;
    public static int node_modules_reactnativecalendars_src_img_down = 0x7f080174;
    public static int node_modules_reactnativecalendars_src_img_up = 0x7f080175;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_close = 0x7f080176;
    public static int node_modules_reactnativecountrypickermodal_lib_assets_images_closeios = 0x7f080177;
    public static int node_modules_reactnativeratings_src_images_airbnbstar = 0x7f080178;
    public static int node_modules_reactnativeratings_src_images_airbnbstarselected = 0x7f080179;
    public static int node_modules_reactnativeratings_src_images_bell = 0x7f08017a;
    public static int node_modules_reactnativeratings_src_images_heart = 0x7f08017b;
    public static int node_modules_reactnativeratings_src_images_rocket = 0x7f08017c;
    public static int node_modules_reactnativeratings_src_images_star = 0x7f08017d;
    public static int node_modules_reactnavigation_drawer_src_views_assets_toggledrawericon = 0x7f08017e;
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 0x7f08017f;
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 0x7f080180;
    public static int src_assets_chains_icons_lacchain = 0x7f080197;
    public static int src_assets_images_accounticon = 0x7f080198;
    public static int src_assets_images_arrowleftbold = 0x7f080199;
    public static int src_assets_images_avatar = 0x7f08019a;
    public static int src_assets_images_backgroundcard = 0x7f08019b;
    public static int src_assets_images_buttonsshadows = 0x7f08019c;
    public static int src_assets_images_chevroncircleright = 0x7f08019d;
    public static int src_assets_images_currencyicon = 0x7f08019e;
    public static int src_assets_images_ethereum_default_icon = 0x7f08019f;
    public static int src_assets_images_keychainicon = 0x7f0801a0;
    public static int src_assets_images_networkicon = 0x7f0801a1;
    public static int src_assets_images_nftformatnotsupported = 0x7f0801a2;
    public static int src_assets_images_notificationicon = 0x7f0801a3;
    public static int src_assets_images_profilecreationnotice = 0x7f0801a4;
    public static int src_assets_images_profileicon = 0x7f0801a5;
    public static int src_assets_images_qricon = 0x7f0801a6;
    public static int src_assets_images_shortbackground = 0x7f0801a7;
    public static int src_assets_images_timessquarebold = 0x7f0801a8;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0b0044;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0f0000;
    public static int ic_launcher_foreground = 0x7f0f0001;
    public static int ic_launcher_round = 0x7f0f0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f13001e;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f130054;
    public static int com_google_firebase_crashlytics_version_control_info = 0x7f130055;
    public static int default_notification_channel_id = 0x7f13006c;
    public static int default_web_client_id = 0x7f13006d;
    public static int firebase_database_url = 0x7f130093;
    public static int gcm_defaultSenderId = 0x7f130094;
    public static int google_api_key = 0x7f130096;
    public static int google_app_id = 0x7f130097;
    public static int google_crash_reporting_api_key = 0x7f130098;
    public static int google_storage_bucket = 0x7f130099;
    public static int project_id = 0x7f130118;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f14000d;

    private style() {}
  }

  public static final class xml {
    public static int filepaths = 0x7f160001;
    public static int network_security_config = 0x7f160003;

    private xml() {}
  }
}
