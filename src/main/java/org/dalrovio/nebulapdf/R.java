package org.dalrovio.nebulapdf;

public final class R {
  private R() {
  }

  public static final class color {
    public static int desktop = 0x7f050036;

    private color() {
    }
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070079;
    public static int ic_launcher_foreground = 0x7f07007a;
    public static int ic_launcher_monochrome = 0x7f07007b;
    public static int ic_stat_nebula = 0x7f07007c;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_NebulaPDF = 0x7f0f010f;

    private style() {
    }
  }

  public static final class xml {
    public static int file_paths = 0x7f110000;

    private xml() {
    }
  }
}
