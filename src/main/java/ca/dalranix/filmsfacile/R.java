package ca.dalranix.filmsfacile;

public final class R {
  private R() {}

  public static final class mipmap {
    public static int icone = 0x7f0c0000;

    private mipmap() {}
  }
}
