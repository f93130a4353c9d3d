package dev.ghost.tac;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class xml {
    public static int network_security = 2131492864;
    public static int update_paths = 2131492865;

    private xml() {}
  }
}
