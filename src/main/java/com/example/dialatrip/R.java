package com.example.dialatrip;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int ic_launcher_background = 0x7f050036;
    public static int purple_200 = 0x7f05004d;
    public static int purple_500 = 0x7f05004e;
    public static int purple_700 = 0x7f05004f;
    public static int teal_200 = 0x7f05005c;
    public static int teal_700 = 0x7f05005d;
    public static int white = 0x7f050062;
  }

  public static final class drawable {
    private drawable() {}

    public static int dialatrip_icon = 0x7f07005b;
    public static int dialatrip_logo = 0x7f07005c;
    public static int ic_car_map = 0x7f070063;
    public static int ic_email = 0x7f070064;
    public static int ic_launcher_background = 0x7f070065;
    public static int ic_launcher_foreground = 0x7f070066;
    public static int ic_verified = 0x7f07006b;
    public static int ic_whatsapp = 0x7f07006c;
    public static int refer_driver_poster = 0x7f070086;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_foreground = 0x7f0c0001;
    public static int ic_launcher_round = 0x7f0c0002;
  }

  public static final class raw {
    private raw() {}

    public static int dialatrip_splash = 0x7f0d0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001e;
  }

  public static final class style {
    private style() {}

    public static int Theme_RossCabsPassenger = 0x7f0f010d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f110000;
    public static int data_extraction_rules = 0x7f110001;
    public static int file_paths = 0x7f110002;
  }
}
