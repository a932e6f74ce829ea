/*
 * Reads and writes small text values in the app's private files; here that means persisting the
 * selected language. Failures are logged and swallowed: a missing or unreadable file reads as an
 * empty string, and a failed write throws nothing to the caller.
 */
package com.lorsalia.mytargafleet;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Utils {

  /**
   * Returns null instead of throwing when the file does not exist or cannot be opened, so callers
   * must check for null.
   */
  public static InputStream inputStreamFromFile(Context context, String file) {
    InputStream inStream = null;
    try {
      inStream = context.openFileInput(file);
    } catch (FileNotFoundException e) {
      Log.d("login activity", "File not found: " + e.toString());
      e.printStackTrace();
    } catch (Exception e) {
      Log.d("login activity", "Can not read file: " + e.toString());
      e.printStackTrace();
    }
    return inStream;
  }

  /**
   * Lines are joined without their line breaks; e.g. a file holding it-IT and a newline returns
   * it-IT.
   */
  public static String readFromFile(Context context, String file) {
    String ret = "";

    InputStream inputStream = inputStreamFromFile(context, file);

    if (inputStream != null) {
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
      StringBuilder stringBuilder = new StringBuilder();
      String receiveString = "";
      // The try-with-resources closes the underlying stream, which is also the reader's source.
      try (InputStream stream = inputStream) {
        while ((receiveString = bufferedReader.readLine()) != null) {
          stringBuilder.append(receiveString);
        }
        ret = stringBuilder.toString();
      } catch (IOException e) {
        Log.d("login activity", "File not found: " + e.toString());
        e.printStackTrace();
      } catch (Exception e) {
        Log.d("login activity", "Can not read file: " + e.toString());
        e.printStackTrace();
      }
    }

    return ret;
  }

  public static void writeToFile(String data, Context context, String file) {
    // MODE_PRIVATE replaces any existing contents, so the file holds only the last value written;
    // try-with-resources closes the writer.
    try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE))) {
      outputStreamWriter.write(data);
    }
    catch (Exception e) {
      Log.d("Exception", "File write failed: " + e.toString());
      e.printStackTrace();
    }
  }
}
