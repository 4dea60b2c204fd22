package dormerix.shifttable;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
