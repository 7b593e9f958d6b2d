package apps.ipsofacto.swiftopen;

public final class Manifest {
  /**
   * Permission name strings. The C2D one is scoped to this app's package.
   */
  public static final class permission {
    /**
     * Allows the apps to access the camera flash light
     */
    public static final String FLASHLIGHT="android.permission.FLASHLIGHT";
    /**
     * Permission to receive remote push notifications from Google Cloud Messaging.
     */
    public static final String C2D_MESSAGE="apps.ipsofacto.swiftopen.permission.C2D_MESSAGE";
  }
}
