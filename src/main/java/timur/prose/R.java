package timur.prose;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f020004;
  }

  public static final class id {
    private id() {}

    public static int main = 0x7f050033;

    public static int webview = 0x7f05004c;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f070000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_foreground = 0x7f080001;

    public static int ic_launcher_round = 0x7f080002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;
  }

  public static final class xml {
    private xml() {}

    public static int provider_paths = 0x7f0c0000;
  }
}
