package net.dordetor.dongdian;

public final class R {
  private R() {}

  public static final class drawable {
    public static int nav_dashboard = 0x7f010000;
    public static int nav_grade = 0x7f010001;
    public static int nav_home = 0x7f010002;
    public static int nav_me = 0x7f010003;
    public static int nav_mistakes = 0x7f010004;
    public static int nav_prepare = 0x7f010005;
    public static int nav_resources = 0x7f010006;
    public static int nav_solve = 0x7f010007;
    public static int nav_tools = 0x7f010008;
    public static int startup_logo = 0x7f010009;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f020000;
    public static int ic_launcher_round = 0x7f020001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f030000;
    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f040000;
    public static int AppTheme_Base = 0x7f040001;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f050000;
    public static int network_security_config = 0x7f050001;
    private xml() {}
  }
}
