package uni.UNIFC4E906;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIFC4E906";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_OAK";
  public static final int VERSION_CODE = 691;
  public static final String VERSION_NAME = "6.1.91";
  public static final String UTSVersion="38363735303333";
}
