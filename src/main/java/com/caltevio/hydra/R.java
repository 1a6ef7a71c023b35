package com.caltevio.hydra;

public final class R {
  private R() {}

  public static final class color {
    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f060063;
    public static int splashscreen_background = 0x7f0603ad;

    private color() {}
  }

  public static final class drawable {
    public static int assets_hydra_hatline = 0x7f080077;
    public static int assets_hydra_icarrowclockwise = 0x7f080078;
    public static int assets_hydra_icbuildings = 0x7f080079;
    public static int assets_hydra_iccaretleft = 0x7f08007a;
    public static int assets_hydra_iccaretright = 0x7f08007b;
    public static int assets_hydra_iccheck = 0x7f08007c;
    public static int assets_hydra_icclock = 0x7f08007d;
    public static int assets_hydra_iccpu = 0x7f08007e;
    public static int assets_hydra_iccrosshair = 0x7f08007f;
    public static int assets_hydra_icharddrives = 0x7f080080;
    public static int assets_hydra_iclist = 0x7f080081;
    public static int assets_hydra_icmagnifyingglass = 0x7f080082;
    public static int assets_hydra_icplay = 0x7f080083;
    public static int assets_hydra_icplug = 0x7f080084;
    public static int assets_hydra_icquestion = 0x7f080085;
    public static int assets_hydra_icrecord = 0x7f080086;
    public static int assets_hydra_icstop = 0x7f080087;
    public static int assets_hydra_icsun = 0x7f080088;
    public static int assets_hydra_icuser = 0x7f080089;
    public static int assets_hydra_icvideocamera = 0x7f08008a;
    public static int assets_hydra_icwarningcircle = 0x7f08008b;
    public static int assets_hydra_icwifihigh = 0x7f08008c;
    public static int assets_hydra_icwifislash = 0x7f08008d;
    public static int assets_hydra_icx = 0x7f08008e;
    public static int assets_hydra_sig0 = 0x7f08008f;
    public static int assets_hydra_sig1 = 0x7f080090;
    public static int assets_hydra_sig2 = 0x7f080091;
    public static int assets_hydra_sig3 = 0x7f080092;
    public static int ic_launcher_background = 0x7f0800b1;
    public static int rn_edit_text_material = 0x7f08010a;
    public static int splashscreen_logo = 0x7f08010f;

    private drawable() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 0x7f0a0045;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;

    private mipmap() {}
  }

  public static final class raw {
    public static int keep = 0x7f100000;
    public static int node_modules_expogooglefonts_lato_100thin_italic_lato_100thin_italic = 0x7f100001;
    public static int node_modules_expogooglefonts_lato_100thin_lato_100thin = 0x7f100002;
    public static int node_modules_expogooglefonts_lato_300light_italic_lato_300light_italic = 0x7f100003;
    public static int node_modules_expogooglefonts_lato_300light_lato_300light = 0x7f100004;
    public static int node_modules_expogooglefonts_lato_400regular_italic_lato_400regular_italic = 0x7f100005;
    public static int node_modules_expogooglefonts_lato_400regular_lato_400regular = 0x7f100006;
    public static int node_modules_expogooglefonts_lato_700bold_italic_lato_700bold_italic = 0x7f100007;
    public static int node_modules_expogooglefonts_lato_700bold_lato_700bold = 0x7f100008;
    public static int node_modules_expogooglefonts_lato_900black_italic_lato_900black_italic = 0x7f100009;
    public static int node_modules_expogooglefonts_lato_900black_lato_900black = 0x7f10000a;

    private raw() {}
  }

  public static final class string {
    public static int app_name = 0x7f11001d;
    public static int expo_runtime_version = 0x7f110059;
    public static int react_native_dev_server_ip = 0x7f1100e3;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f12000d;
    public static int Theme_App_SplashScreen = 0x7f12025a;

    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f140006;

    private xml() {}
  }
}
