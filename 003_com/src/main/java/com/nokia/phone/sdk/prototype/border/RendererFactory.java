/*
 * Lazily creates one Renderer by reflection and hands the same instance to every later caller,
 * such as each Component and Panel constructor.
 */
package com.nokia.phone.sdk.prototype.border;

public class RendererFactory
{
  private static Renderer instance;
  public static int guard = 0;

  public static Renderer getInstance()
  {
    // Only the first successful call loads a class; later calls return the cached instance. If
    // neither class name resolves, or the found class cannot be instantiated, a RuntimeException
    // is thrown and instance stays null, so the next call tries again.
    if (instance == null)
    {
      Class rendererClass = null;
      try
      {
        rendererClass = Class.forName(xorString(""));
      }
      catch (Exception ignored)
      {
      }
      // a second implementation, when present, takes precedence
      try
      {
        rendererClass = Class.forName(xorString(""));
      }
      catch (Exception ignored)
      {
      }
      if (rendererClass != null)
      {
        try {
          instance = (Renderer)rendererClass.newInstance();
        }
        catch (Exception e) {
          throw new RuntimeException(xorString(""));
        }
      }
      else
        throw new RuntimeException(xorString(""));
    }
    return instance;
  }

  // Decodes a string XOR-ed with a repeating five-character key.
  private static String xorString(String str)
  {
    char[] arr = str.toCharArray();
    int len = arr.length;
    boolean flag = (len > 1);
    int i = 0;
    while (true) {
      if (flag) {
        if (i >= len)
          break;
        flag = false;
      } else {
        // For non-empty input each character is XOR-ed once with the key character at i mod 5, the
        // flag alternating the bounds check with this step.
        arr[i] = 
          ((char)(arr[i] ^ 
          "<\003\033\0224".charAt(i % 5)));
        i++;
        flag = true;
      } 
    }
    return new String(arr);
  }
}
