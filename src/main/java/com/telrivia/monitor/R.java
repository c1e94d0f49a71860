package com.telrivia.monitor;

public final class R {

  private R() {}

  public static final class array {
    public static int daily_tips = 2130771968;
    public static int farewells_high = 2130771969;
    public static int farewells_low = 2130771970;
    public static int farewells_mid = 2130771971;

    private array() {}
  }

  public static final class color {
    public static int ic_launcher_background = 2130968591;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 2131099675;
    public static int ic_shield = 2131099676;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131361792;
    public static int ic_launcher_round = 2131361793;

    private mipmap() {}
  }

  public static final class string {
    public static int all_running = 2131427328;
    public static int anchor_high = 2131427329;
    public static int anchor_low = 2131427330;
    public static int anchor_med = 2131427331;
    public static int anchor_question = 2131427332;
    public static int anchor_saved = 2131427333;
    public static int app_name = 2131427335;
    public static int channel_alert_name = 2131427343;
    public static int channel_ongoing_name = 2131427344;
    public static int consent_agree = 2131427365;
    public static int consent_body = 2131427366;
    public static int consent_title = 2131427367;
    public static int grant_usage = 2131427371;
    public static int greeting_day = 2131427372;
    public static int greeting_evening = 2131427373;
    public static int greeting_morning = 2131427374;
    public static int greeting_night = 2131427375;
    public static int home_greeting = 2131427376;
    public static int im_ok = 2131427377;
    public static int inactivity_alert_text = 2131427379;
    public static int ongoing_text = 2131427440;
    public static int privacy_link = 2131427441;
    public static int streak_ongoing = 2131427449;
    public static int streak_short = 2131427450;
    public static int usage_step = 2131427456;

    private string() {}
  }

  public static final class style {
    public static int Theme_OMD = 2131492874;

    private style() {}
  }
}
