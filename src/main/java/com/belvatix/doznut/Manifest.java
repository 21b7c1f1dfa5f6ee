/*
 * Holds a push-message permission name as a constant for code to reference.
 */
package com.belvatix.doznut;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.greenapps.appS202003230825bf00f54e5_9ed4ffb6f4616.permission.C2D_MESSAGE";
  }
}
