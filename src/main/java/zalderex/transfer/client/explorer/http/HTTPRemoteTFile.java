/*
 * Holds one remote entry's path, name, modification time, size and type. All values are fixed at
 * construction. The download code expands type 1 as a directory and reports type 0 as a file.
 */
package zalderex.transfer.client.explorer.http;

import zalderex.transfer.client.explorer.core.TFile;

public class HTTPRemoteTFile implements TFile
{
  private String _absolutePath = null;
  private String _name = null;
  private long _lastModified = -1;
  private long _size = -1;
  private int _type = TFile.FILE;

  public HTTPRemoteTFile(String absolutePath,
                         String name,
                         long lastModified,
                         long size,
                         int type)
  {
    _absolutePath = absolutePath;
    _name = name;
    _size = size;
    _type = type;
    _lastModified = lastModified;

  }

  public String getName()
  {
    return _name;
  }

  public String getAbsolutePath()
  {
    return _absolutePath;
  }

  public long getLastModified()
  {
    return _lastModified;
  }

  public long getSize()
  {
    return _size;
  }

  public int getType()
  {
    return _type;
  }

  /**
   * Grants every permission for every access role without checking.
   */
  public boolean hasPermission(int access,
                               int permission)
  {
    return true;
  }
}
