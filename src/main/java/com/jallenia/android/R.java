package com.jallenia.android;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2130968591;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 2131099675;
    public static int ic_launcher_monochrome = 2131099676;
    public static int ic_notification = 2131099677;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131361792;
  }

  public static final class raw {
    private raw() {}

    public static int message1 = 2131427329;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131492865;
    public static int call_disconnect = 2131492866;
    public static int call_title = 2131492874;
    public static int call_where = 2131492875;
    public static int channel_calls = 2131492876;
    public static int channel_messages = 2131492877;
    public static int channel_updates = 2131492878;
    public static int gcm_defaultSenderId = 2131492898;
    public static int google_api_key = 2131492899;
    public static int google_app_id = 2131492900;
    public static int google_crash_reporting_api_key = 2131492901;
    public static int google_storage_bucket = 2131492902;
    public static int project_id = 2131492903;
    public static int update_body = 2131492905;
    public static int update_failed_body = 2131492906;
    public static int update_failed_title = 2131492907;
    public static int update_title = 2131492908;
    public static int updated_automatically = 2131492909;
    public static int updated_by_you = 2131492910;
    public static int updated_title = 2131492911;
  }

  public static final class style {
    private style() {}

    public static int Theme_Jallenia = 2131558405;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131689472;
    public static int network_security_config = 2131689473;
  }
}
