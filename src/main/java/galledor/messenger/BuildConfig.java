package galledor.messenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "galledor.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "beta";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "0.8.28";
  public static final String SIG_URL = "wss://signal.example/ws";
}
