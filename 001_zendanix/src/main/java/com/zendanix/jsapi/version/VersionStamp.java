/*
 * Holds a four-part version number, a build date and a platform name. Its main method serializes
 * one stamp into the file that Version loads as a resource. When that resource is missing or
 * unreadable, Version uses the no-arg constructor's default instead.
 */
package com.zendanix.jsapi.version;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class VersionStamp implements Serializable
{

	/**
	 * Fixed so that stamp files written by main stay readable after compatible changes. Changing
	 * it makes existing files fail to deserialize, and Version then shows the default stamp.
	 */
	static final long serialVersionUID = -1945952050204427139L;

  public static void main(String[] args) throws IOException
  {

    // Expects six arguments: four integers, the platform name and the output path. Fewer than six
    // throw ArrayIndexOutOfBoundsException, and a non-integer throws NumberFormatException.
    int major = Integer.parseInt(args[0]);
    int minor = Integer.parseInt(args[1]);
    int mini = Integer.parseInt(args[2]);
    int micro = Integer.parseInt(args[3]);
    String platformName = args[4];


    FileOutputStream fos = new FileOutputStream(args[5]);
    ObjectOutputStream os = new ObjectOutputStream(fos);
    // The build date is the time this tool runs, not a value passed in.
    VersionStamp versionStamp = new VersionStamp(major, minor, mini, micro, new Date(), platformName);
    os.writeObject(versionStamp);
    os.flush();
    os.close();
    System.err.println("Build Platform Name: " + versionStamp.getPlatform());

    System.err.println("Version: " + versionStamp.getVersionString());
    System.err.println("Build date: " + versionStamp.getBuildDate());
  }

  public VersionStamp()
  {
    majorVersion = 2;
    minorVersion = 0;
    miniVersion = 0;
    microVersion = 0;
    buildDate = new Date();
    platformName = "";
  }

  public VersionStamp(int major, int minor, int mini, int micro, Date build)
  {
    majorVersion = major;
    minorVersion = minor;
    miniVersion = mini;
    microVersion = micro;
    buildDate = build;
    platformName = "";
  }

  public VersionStamp(int major, int minor, int mini, int micro, Date build, String platform)
  {
    majorVersion = major;
    minorVersion = minor;
    miniVersion = mini;
    microVersion = micro;
    buildDate = build;
    platformName = platform;
  }

  public java.lang.String getPlatform()
  {
    return platformName;
  }

  public java.util.Date getBuildDate()
  {
    return buildDate;
  }

  public int getMajorVersion()
  {
    return majorVersion;
  }

  public int getMicroVersion()
  {
    return microVersion;
  }

  public int getMiniVersion()
  {
    return miniVersion;
  }

  public int getMinorVersion()
  {
    return minorVersion;
  }

  public java.lang.String getVersionString()
  {
    return new StringBuffer()
        .append(java.lang.Integer.toString(majorVersion))
        .append('.')
        .append(java.lang.Integer.toString(minorVersion))
        .append('.')
        .append(java.lang.Integer.toString(miniVersion))
        .append('.')
        .append(java.lang.Integer.toString(microVersion))
        .toString();
  }

  public void setBuildDate(java.util.Date d)
  {
    buildDate = d;
  }

  public void setMajorVersion(int n)
  {
    majorVersion = n;
  }

  public void setMicroVersion(int n)
  {
    microVersion = n;
  }

  public void setMiniVersion(int n)
  {
    miniVersion = n;
  }

  public void setMinorVersion(int n)
  {
    minorVersion = n;
  }

  public void setPlatform(java.lang.String platform)
  {
    platformName = platform;
  }
  /**
   * These six fields make up the default serialized form, so renaming or retyping one changes how
   * existing stamp files deserialize.
   */
  private int majorVersion;
  private int minorVersion;
  private int miniVersion;
  private int microVersion;
  private java.util.Date buildDate;
  private java.lang.String platformName;
}
