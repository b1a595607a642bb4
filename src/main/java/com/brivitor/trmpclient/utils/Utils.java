/*
 * Stateless static helpers for network checks, Russian date parsing and word plurals,
 * stored-timestamp differences, asset reading, MD5 hex strings, opening links and locale checks.
 * The month map is the only shared state and is built lazily on the first date conversion. Most
 * helpers absorb exceptions and return a fallback such as false, 0, null or an empty string
 * instead of throwing.
 */
package com.brivitor.trmpclient.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.brivitor.trmpclient.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Utils {

  public static boolean isNetworkExists( Context context ){

    boolean interentOn = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      // Counts a connecting network as online; any exception while querying also yields false.
      interentOn = activeNetwork != null &&
          activeNetwork.isConnectedOrConnecting();

    }catch( Exception  e){
    }
    return interentOn;
  }

  public static boolean isConnectedMobile(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null)
      return false;
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    // Unlike isNetworkExists, a network still connecting does not count, and only the mobile type
    // qualifies.
    return networkInfo != null && networkInfo.isConnected()
        && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
  }

  private static Map<String, Integer> monthMap;
  /**
   * Expects "<day> <genitive Russian month name> <year>" separated by single spaces and returns
   * local midnight of that day in millis. An unknown month unboxes null and, like a short or
   * non-numeric input, is caught and returns 0.
   */
  public static long convertHumanDateToMillis( String stringDate ){
    if( monthMap == null ) initMonthMap();
    long time = 0;
    try{
      Calendar calendar = Calendar.getInstance();
      String[] split = stringDate.split(" ");
      int year = Integer.valueOf(split[2]);
      int day  = Integer.valueOf(split[0]);
      int month= monthMap.get(split[1]);
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.DAY_OF_MONTH, day);
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      time = calendar.getTimeInMillis();
    }catch( Exception e ){
      Log.d("toramp", "can't convert string to date:"+stringDate);
    }
    return time;
  }

  private static void initMonthMap(){
    monthMap = new HashMap<>(12);
    // Values are Calendar's zero-based month indexes.
    monthMap.put("января",   0);
    monthMap.put("февраля",  1);
    monthMap.put("марта",    2);
    monthMap.put("апреля",   3);
    monthMap.put("мая",      4);
    monthMap.put("июня",     5);
    monthMap.put("июля",     6);
    monthMap.put("августа",  7);
    monthMap.put("сентября", 8);
    monthMap.put("октября",  9);
    monthMap.put("ноября",  10);
    monthMap.put("декабря", 11);
  }

  /**
   * Adds the given number of days to the current time; a negative count moves backwards.
   */
  public static long getMillisForNextDay( int days ){
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis( System.currentTimeMillis() );
    calendar.add(Calendar.DAY_OF_YEAR, days);
    return calendar.getTimeInMillis();
  }

  public static final String[] escapeDays = {"день", "дня", "дней"};
  public static final String[] escapeNewSeries = {"новая серия", "новых серии", "новых серий"};

  /**
   * Picks the Russian plural form from three words. Example: 21 → 21%100 is 21, not in 5..19,
   * 21%10 is 1, array[1] is 0, words[0]. 12 → in 5..19 → words[2]. 3 → words[1]. 25 or 0 →
   * words[2].
   */
  public static String escapeValue( int number, String[] words ){
    int word ;
    int index = number % 100;
    if( index > 4 && index < 20 ){
      word = 2;
    }else{
      index = number%10;
      int [] array = {2, 0, 1, 1, 1, 2};
      word = array[ (index < 5)?index:5 ];
    }
    return words[word];
  }

  public static int getDaysFromNow( String key, int defValue ){
    // The stored value is treated as seconds, hence the factor of 1000. A missing or zero value
    // returns defValue.
    long timeInMillis = Sets.getLong(key, 0) * 1000l;
    if( timeInMillis == 0 ) return defValue;
    long diffMillis = System.currentTimeMillis() - timeInMillis;
    int difDays = (int) (diffMillis / (1000*60*60*24));
    Log.d("toramp", key+" days diff:"+difDays);
    // Whole days truncated, and made positive so past and future timestamps give the same count.
    return Math.abs(difDays);
  }

  public static int getMinutesFromNow( String key, int defValue ){
    long timeInMillis = Sets.getLong(key, 0l) * 1000l;
    if( timeInMillis == 0 ) return defValue;
    long diffMillis = System.currentTimeMillis() - timeInMillis;
    int difMinutes = (int) (diffMillis / (1000*60));
    return Math.abs(difMinutes);
  }

  /**
   * An interruption is swallowed and the method just returns early.
   */
  public static void sleep( int time ){
    try {
      Thread.sleep(time);
    }catch(InterruptedException irex){}
  }

  public static String getTextFromAssets( Context context, String filename ){
    try {
      InputStream input = context.getAssets().open(filename);
      InputStreamReader reader = new InputStreamReader(input, "UTF-8");

      StringBuilder builder = new StringBuilder();
      // Decodes the asset as UTF-8 one char at a time; returns null on any IOException.
      while( true ){
        int value = reader.read();
        if( value == -1 ) break;
        builder.append( (char) value );
      }
      reader.close();
      return builder.toString();
    }catch( IOException e ){
      return null;
    }
  }

  /**
   * Example: 1500 minutes → days 1, rem 60, hours 1, minutes 0.
   */
  public static String convertMinutesToTime( int minutes ){

    int days = minutes/60/24;
    int rem = minutes%(60*24);
    int hours = rem/60;
    int remainder = rem%60;

    return String.format("%s дн. %s час. %s мин.", days, hours, remainder);
  }

  /**
   * Millis to whole days, truncated toward zero.
   */
  public static int getDaysFromTimestamp( long time ){
    long seconds  = time / 1000;
    int secInDay = 60*60*24;
    return (int)(seconds/secInDay);
  }

  public static String getStringMD5( String forHash ){
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      // getBytes uses the platform default charset, so the hash depends on it for non-ASCII input.
      byte[] bytes = forHash.getBytes();
      md5.update(bytes);

      byte[] digest = md5.digest();

      StringBuffer hexString = new StringBuffer();
      for (int i=0;i<digest.length;i++) {
        String hex=Integer.toHexString(0xff & digest[i]);
        // Pads single-digit bytes so each byte gives exactly two hex chars, for 32 in all.
        if(hex.length()==1) hex='0'+hex;
        hexString.append(hex);
      }

      return hexString.toString();

    }catch(Exception e){}
    return "";
  }

  public static void openUrl( String value, Context context ){
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
      // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity. Any
      // failure, such as no app handling the link, shows a long toast instead.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
    }catch (Exception e){
      new MyToast( context ).longt("Ошибка при открытии ссылки:\n" + value);
    }
  }

  /**
   * Uses the default-locale NumberFormat and succeeds only if the whole string is consumed. For
   * example, "12a" stops at index 2 of 3 and gives false.
   */
  public static boolean isNumeric( String value ){
    if (value.isEmpty()) return false;
    NumberFormat formatter = NumberFormat.getInstance();
    ParsePosition pos = new ParsePosition(0);
    formatter.parse(value, pos);
    return value.length() == pos.getIndex();
  }

  public static boolean isRuLang( Context context ){
    String langCode = context.getString(R.string.trmp_lang_code);
    // Any language code other than "en" is treated as Russian.
    return !langCode.equals("en");
  }

}
