/*
 * Wraps a native library of Windows registry, INI-file and process calls behind static Java
 * methods. Each public method first calls initWindowsRegistry, which loads the library on first
 * use and sets the shared m_init flag, then forwards its arguments to a matching private native
 * method. Most wrappers catch any Exception or UnsatisfiedLinkError and return false or null, so a
 * missing library looks the same as a failed operation. getWindowsDirectory instead lets the load
 * failure reach the caller. Registry roots and value types go to native code as instances of the
 * two nested constant classes.
 */
package com.zendanix.jsapi.util.nativecode;

import com.zendanix.jsapi.Log;
import com.zendanix.jsapi.SABREException;

public class WindowsRegistry
{
  /**
   * Shared by every wrapper and set only after System.loadLibrary returns, so a failed load leaves
   * it false and the next call tries again.
   */
  private static boolean m_init = false;

  /**
   * Constant class for registry value types. The private constructor makes the instances below the
   * only ones, and only REG_SZ and REG_DWORD are public, so callers outside this class can pick
   * just those two.
   */
  public static class RegistryKeyValueType
  {
    private RegistryKeyValueType(int iValue)
    {
      value = iValue;
    }
    /**
     * The constructor always overwrites this, so the -1 initializer is never seen on a created
     * instance.
     */
    int value = -1;
    private final static RegistryKeyValueType REG_NONE = new RegistryKeyValueType(0);
    public final static RegistryKeyValueType REG_SZ = new RegistryKeyValueType(1);
    private final static RegistryKeyValueType REG_EXPAND_SZ = new RegistryKeyValueType(2);
    private final static RegistryKeyValueType REG_BINARY = new RegistryKeyValueType(3);
    public final static RegistryKeyValueType REG_DWORD = new RegistryKeyValueType(4);
    /**
     * A separate object from REG_DWORD with the same number 4, so an identity comparison between
     * them fails while getIntValue matches.
     */
    private final static RegistryKeyValueType REG_DWORD_LITTLE_ENDIAN = new RegistryKeyValueType(4);
    private final static RegistryKeyValueType REG_DWORD_BIG_ENDIAN = new RegistryKeyValueType(5);
    private final static RegistryKeyValueType REG_LINK = new RegistryKeyValueType(6);
    private final static RegistryKeyValueType REG_MULTI_SZ = new RegistryKeyValueType(7);
    private final static RegistryKeyValueType REG_RESOURCE_LIST = new RegistryKeyValueType(8);
    private final static RegistryKeyValueType REG_FULL_RESOURCE_DESCRIPTOR = new RegistryKeyValueType(9);
    private final static RegistryKeyValueType REG_RESOURCE_REQUIREMENTS_LIST = new RegistryKeyValueType(10);

    public int getIntValue()
    {
      return value;
    }
  }

  /**
   * Constant class for the predefined registry roots. The private constructor limits instances to
   * the seven public constants, and each one holds its root name string.
   */
  public static class RegistryRoot
  {
    private RegistryRoot(String root)
    {
      m_root = root;
    }

    private String m_root = null;

    public final static String ClassesRootString = "HKEY_CLASSES_ROOT";
    public final static String CurrentUserString = "HKEY_CURRENT_USER";
    public final static String LocalMachineString = "HKEY_LOCAL_MACHINE";
    public final static String UsersString = "HKEY_USERS";
    public final static String CurrentConfigString = "HKEY_CURRENT_CONFIG";
    public final static String PerformenceDataString = "HKEY_PERFORMANCE_DATA";
    public final static String DynDataString = "HKEY_DYN_DATA";

    public final static RegistryRoot ClassesRoot = new RegistryRoot(ClassesRootString);
    public final static RegistryRoot CurrentUser = new RegistryRoot(CurrentUserString);
    public final static RegistryRoot LocalMachine = new RegistryRoot(LocalMachineString);
    public final static RegistryRoot Users = new RegistryRoot(UsersString);
    public final static RegistryRoot CurrentConfig = new RegistryRoot(CurrentConfigString);
    public final static RegistryRoot PerformenceData = new RegistryRoot(PerformenceDataString);
    public final static RegistryRoot DynData = new RegistryRoot(DynDataString);

    /**
     * Returns the same string as toString, the name given to the constructor, for example
     * "HKEY_LOCAL_MACHINE" for LocalMachine.
     */
    public String getRootString()
    {
      return this.toString();
    }

    public String toString()
    {
      return m_root;
    }
  }


  /**
   * Private, so the class is used only through its static methods.
   */
  private WindowsRegistry()
  {
  }


  /**
   * Loads the library at most once per successful load; while m_init is true, later calls return
   * at once.
   */
  private static void initWindowsRegistry() throws SABREException
  {
    if (!m_init)
    {
      try
      {
        System.loadLibrary("JNIREG");
        m_init = true;
      }
      catch (UnsatisfiedLinkError ule)
      {
        // The error is logged and then rethrown as the checked exception, so wrappers that catch
        // Exception treat a missing library like any other failure.
        String errString = "000000 WindowsRegistry::initWindowsRegistry() unable to load library JNIREG.DLL : " + ule;
        Log.error(errString);
        // Leaving the flag false lets a later call retry the load instead of assuming it
        // succeeded.
        m_init = false;
        throw new SABREException("unable to load library JNIREG.DLL : " + ule);
      }
    }
  }



  /**
   * Unlike the other wrappers, a load failure reaches the caller as the thrown exception rather
   * than as a null result.
   */
  public static String getWindowsDirectory() throws SABREException
  {
    String result = null;

    initWindowsRegistry();
    result = GetWindowsDirectory();

    return result;
  }

  public static boolean startWinApp(String winApp)
  {
    boolean result = false;
    // Load and native failures both land in the empty catch blocks, which leaves result at false.
    try
    {
      initWindowsRegistry();
      result = StartWinApp(winApp);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }



  public static boolean isKeyPresent(RegistryRoot root, String subKeyLocation, String key)
  {
    boolean result = false;
    // A false result can mean either that the key is absent or that the call failed; the two cases
    // are not told apart.
    try
    {
      initWindowsRegistry();
      result = IsKeyPresent(root, subKeyLocation, key);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }

  public static boolean createKey(RegistryRoot root, String subKeyLocation, String key, String value)
  {
    // Always writes the value as REG_SZ; use createKeyEx to write REG_DWORD.
    return createKeyEx(root, subKeyLocation, key, value, RegistryKeyValueType.REG_SZ);
  }

  public static boolean createKeyEx(RegistryRoot root, String subKeyLocation, String key, String value, RegistryKeyValueType valueType)
  {
    boolean result = false;
    try
    {
      initWindowsRegistry();
      result = CreateKeyEx(root, subKeyLocation, key, value, valueType);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }


  public static String getKeyValue(RegistryRoot root, String subKeyLocation, String key)
  {
    String result = null;
    // Returns null both when the native call returns null and when loading or calling the library
    // fails.
    try
    {
      initWindowsRegistry();
      result = GetKeyValue(root, subKeyLocation, key);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }

  public static boolean deleteKey(RegistryRoot root, String subKeyLocation, String key)
  {
    boolean result = false;
    try
    {
      initWindowsRegistry();
      result = DeleteKey(root, subKeyLocation, key);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }

  /**
   * Reads an INI file entry through the same native library, so it also depends on
   * initWindowsRegistry succeeding even though no registry is touched.
   */
  public static String getINIFileValue(String fileName, String sectionName, String key)
  {
    String result = null;
    try
    {
      initWindowsRegistry();
      result = GetINIFileValue(fileName, sectionName, key);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }

  public static boolean setINIFileValue(String fileName, String sectionName, String key, String value)
  {
    boolean result = false;
    try
    {
      initWindowsRegistry();
      result = SetINIFileValue(fileName, sectionName, key, value);
    }
    catch (Exception e)
    {
    }
    catch (UnsatisfiedLinkError uler)
    {
    }

    return result;
  }



  /**
   * Implemented in the loaded library. They are private, so callers go through the wrappers, which
   * load the library first.
   */
  private static native String GetWindowsDirectory();

  private static native boolean StartWinApp(String app);

  private static native boolean IsKeyPresent(RegistryRoot one, String two, String three);

  private static native boolean CreateKey(RegistryRoot one, String two, String three, String four);

  private static native boolean CreateKeyEx(RegistryRoot one, String two, String three, String four, RegistryKeyValueType value);

  private static native String GetKeyValue(RegistryRoot one, String two, String three);

  private static native boolean DeleteKey(RegistryRoot one, String two, String three);

  private static native String GetINIFileValue(String one, String two, String three);

  private static native boolean SetINIFileValue(String one, String two, String three, String four);




  /**
   * Manual demo against the live registry. It starts an application, checks for a value, creates
   * nested keys with string and DWORD values, pauses, deletes the created key and then reads a
   * value back.
   */
  public static void main(String[] args)
  {
    try
    {
      boolean temp = false;
      String s = null;

      startWinApp("sabserv.exe");
      System.out.println("SabServ Started");

      temp = isKeyPresent(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\MDBCSAPI", "Default Session");
      System.out.println("In MDBCSAPI <Default Session> Key Present: " + temp);

      temp = createKey(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\DemoTest", null, null);
      System.out.println("<DemoTest> Key is Created:" + temp);

      temp = createKey(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\DemoTest", "Default Session", "56CC02");
      System.out.println("\"Default Session = 56CC02\" Created in <DemoTest>:" + temp);

      temp = createKey(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\DemoTest\\56CC02", null, null);
      System.out.println("<56CC02> Key is Created in <DemoTest>:" + temp);

      temp = createKeyEx(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\DemoTest\\56CC02", "DWORDTEST", "1234", RegistryKeyValueType.REG_DWORD);
      System.out.println("<DWORDTEST> Key is Created in <DemoTest> Value - 1234:" + temp);

      // The 30-second pause leaves time to inspect the created keys before they are deleted.
      Thread.sleep(30000); // Check the Registry

      // Calls the native method directly, so it relies on the earlier wrapper calls having loaded
      // the library.
      temp = DeleteKey(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\DemoTest\\", null);
      System.out.println("<DWORDTEST> Key is Deleted in <DemoTest> Value - 1234:" + temp);

      s = getKeyValue(RegistryRoot.LocalMachine, "SOFTWARE\\The SABRE Group\\Common SABRE API\\Applications\\MDBCSAPI\\", "Default Session");
      if (s != null)
        System.out.println("In MDBCSAPI <Default Session> Key Value: " + s);
      else
        System.out.println("In MDBCSAPI <Default Session> Key Value Not Set");

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
