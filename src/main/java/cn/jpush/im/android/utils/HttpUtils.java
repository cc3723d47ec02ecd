/*
 * Minimal GET helper against the base URL held in the im.server.url system property.
 */
package cn.jpush.im.android.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils
{
  public static String get(String path)
    throws IOException
  {
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("im.server.url") + path).openConnection();
    int status = connection.getResponseCode();
    // A 404 comes back as null, so callers can treat it as a missing resource rather than an
    // error. Any other non-200 status becomes an IOException.
    if (status == HttpURLConnection.HTTP_NOT_FOUND)
    {
      return null;
    }
    if (status != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("status " + status);
    }
    try (InputStream in = connection.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
