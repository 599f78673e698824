/*
 * Static helpers for an Android app: dp and sp to pixel conversion, hex decoding with AES
 * decryption under a passphrase-derived key, and reading the saved token from the "EVVARIA"
 * preferences. Also hiding the soft keyboard, mapping screen orientation and size class to an
 * integer, and checking for a running service, an active network and the app's signing-certificate
 * digest. The methods keep no state; decrypt relies on hexToBytes to turn its hex input into
 * cipher bytes.
 */
package it.evvaria.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AppUtils {

  /**
   * The 0.5 added after scaling makes a later int cast round to nearest: with density 1.5 and dp 3
   * the result is 5.0 rather than 4.5, and the returned float itself still carries the offset.
   */
  public static float dpToPx(Resources res, float dp){
    DisplayMetrics metrics = res.getDisplayMetrics();
    float px = dp * (metrics.density) + 0.5f;
    return px;
  }

  /**
   * The key is the first 16 bytes of the SHA-1 digest of the UTF-8 passphrase, and the input must
   * be hex text. Any failure (bad hex, wrong key, bad padding) is printed and null is returned, so
   * callers must handle null. The plaintext bytes are decoded with the platform default charset.
   */
  public static String decrypt(String pcrypted, String passphrase) {
    try {
      byte[] key = passphrase.getBytes("UTF-8");
      MessageDigest sha = MessageDigest.getInstance("SHA-1");
      key = sha.digest(key);
      key = Arrays.copyOf(key, 16); // use only first 128 bit
      SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] crypted = hexToBytes(pcrypted);
      byte[] original = cipher.doFinal(crypted);
      String originalString = new String(original);
      return originalString;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads two hex digits per output byte, so "0aff" gives {10, -1}. An odd trailing character is
   * ignored, and a non-hex pair throws NumberFormatException.
   */
  public static byte[] hexToBytes(String data){
    int length = data.length()/2;
    byte[] bytes = new byte[length];
    for(int i = 0; i<length; i++){
      int index=i*2;
      int value = Integer.parseInt(data.substring(index, index+2), 16);
      bytes[i] = (byte) value;
    }
    return bytes;
  }

  /**
   * Returns null when no "token" entry has been stored.
   */
  public static String getToken(Context c) {
    return c.getSharedPreferences("EVVARIA", Context.MODE_PRIVATE).getString("token", null);
  }

  /**
   * Uses scaledDensity, which includes the user's font-size setting, and unlike dpToPx adds no
   * rounding offset.
   */
  public static float spToPx(Resources res, float sp){
    DisplayMetrics metrics = res.getDisplayMetrics();
    float px = sp * (metrics.scaledDensity);
    return px;
  }

  /**
   * Any exception, such as a missing window, is swallowed, so a failure leaves the keyboard as it
   * was.
   */
  public static void hideKeyboard(Activity activity) {
    try {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
    catch (Exception ignored){}
  }
  /**
   * Landscape maps large, normal and small to 6, 5 and 3; portrait maps them to 4, 3 and 3. Any
   * other size class, such as xlarge, gives 8 in landscape and 6 in portrait.
   */
  public static int getScreenSizeCategory(Context c) {
    if (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        return 6;
      else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        return 5;
      else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        return 3;
      else return 8;
    } else {
      if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
        return 4;
      else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
        return 3;
      else if ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
        return 3;
      else return 6;
    }
  }
  /**
   * Matches by fully qualified class name against every running service the ActivityManager
   * reports.
   */
  public static boolean isServiceRunning(Class<?> serviceClass, Context c) {
    ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
  /**
   * False when there is no active network; true while it is connected or still connecting.
   */
  public static boolean isNetworkAvailable(Context c) {
      ConnectivityManager connectivityManager
              = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
      return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
  }


  /**
   * Only the first signature is used: it is SHA-1 hashed and Base64 encoded with DEFAULT flags,
   * which appends a line break. Null comes back, after logging, when there is no signature or any
   * exception occurs.
   */
  public static String getAppSignatureHash(Context c){
    try {
      PackageInfo info = c.getPackageManager().getPackageInfo(
        c.getPackageName(),
        PackageManager.GET_SIGNATURES);
      Signature[] signatures = info.signatures;
      if(signatures.length > 0)
      {
        Signature signature = signatures[0];
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(signature.toByteArray());
        byte[] hash = md.digest();
        return (new String(Base64.encode(hash, Base64.DEFAULT)));
      }
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("name not found", e.toString());
    }
    catch (NoSuchAlgorithmException e) {
      Log.e("no such an algorithm", e.toString());
    }
    catch (Exception e) {
      Log.e("exception", e.toString());
    }
    return null;
  }
}
