package com.zendanix.jsapi;

/***********************************************************
* class SecurityPrivileges
************************************************************/
public class SecurityPrivileges {

  /** The privClass. */
  public static Class privClass;

  public static Object privObject;
  /** Flag for netscape exists check. */
  public static boolean netscapeExists = false; // Flag for netscape exists check
  /** Flag for Microsoft exists check.. */
  public static boolean microsoftExists = false; // Flag for Microsoft exists check

  static {
    try {
      // The Microsoft class is tried first. When it loads, the Netscape class is never tried, so
      // at most one flag is true.
      privClass = Class.forName("com.ms.security.PolicyEngine");  // Microsoft
      microsoftExists = true;
    } catch (Exception err) { 
      try {
	privClass = Class.forName("netscape.security.PrivilegeManager"); //Netscape
        // Only the Netscape path creates privObject. If the class loads but newInstance fails,
        // privClass is set while netscapeExists stays false.
        privObject = privClass.newInstance();
	netscapeExists = true;
      } catch (Exception err1) {  } // None exist
    }
  }

  /** Constructor - private */
  private SecurityPrivileges() {}

}
