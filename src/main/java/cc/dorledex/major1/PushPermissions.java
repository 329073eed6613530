package cc.dorledex.major1;

public final class PushPermissions {
  public static final class Permission {

    /**
     * Permission name built on the application id cc.dorledex.major1.
     */
    public static final String MESSAGE_PERMISSION = "cc.dorledex.major1.permission.C2D_MESSAGE";
  }

}
