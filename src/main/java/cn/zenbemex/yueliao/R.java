package cn.zenbemex.yueliao;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int brand_icon = 2130968576;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131230720;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131296257;

    public static int ime_name = 2131296271;
  }

  public static final class style {
    private style() {}

    public static int Theme_YueLiao = 2131361802;
  }

  public static final class xml {
    private xml() {}

    public static int method = 2131492864;
  }
}
