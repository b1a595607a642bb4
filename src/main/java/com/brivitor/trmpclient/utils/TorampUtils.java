/*
 * Changes watch statuses on the server and mirrors them in the local model from background
 * threads. Each public worker method starts a new thread. The thread calls TorampApi or a
 * configured Parser, then updates Serial, Season or Serie objects and, for the serial status, the
 * DBHelper list. It ends by passing a Message to Callback.onResult on that same worker thread. In
 * that Message, obj holds user-facing text and arg2 is Color.RED on failure. The Context is used
 * only for the network check and string resources.
 */
package com.brivitor.trmpclient.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;

import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.objects.Season;
import com.brivitor.trmpclient.objects.Serial;
import com.brivitor.trmpclient.objects.Serie;

public class TorampUtils {

  private Context mContext;

  public TorampUtils(Context context ){
    mContext = context;
  }

  /**
   * Only two outcomes are possible here: "watching" when the serial is in the user's list,
   * otherwise "no_status".
   */
  public void setWatchSerialStatus(final Serial serial, boolean isMySerial, final Callback callback )
  {
    String status = "no_status";
    if( isMySerial ) status = "watching";
    setWatchSerialStatus(serial, status, callback);
  }

  public void setWatchSerialStatus( final Serial serial, final String status_value, final Callback callback ){

    Runnable task = new Runnable(){
      public void run() {

        String value = "";
        String statusText = "";

        // Maps the underscore keys to the hyphenated values sent to the API and picks the Russian
        // display text. Any other key leaves both empty, and the empty value is still sent.
        switch( status_value ){
          case "watching":
            value = "watching";
            statusText = "смотрю";
            break;

          case "want_to_see":
            value = "want-to-see";
            statusText = "буду смотреть";
            break;

          case "completed":
            value = "completed";
            statusText = "завершил смотреть";
            break;

          case "on_hold":
            value = "on-hold";
            statusText = "приостановил просмотр";
            break;

          case "dropped":
            value = "dropped";
            statusText = "бросил смотреть";
            break;

          case "no_status":
            value="no-status";
            statusText = "не смотрю";
            break;
        }

        TorampApi api = new TorampApi();
        boolean success = api.setSerialStatus(value, serial.getId());

        Message msg = new Message();
        if( success ){
          // Only "watching" counts as being in the user's list, so "want_to_see", "completed",
          // "on_hold", "dropped" and "no_status" all remove the serial from the local database.
          boolean isMySerial = status_value.equals("watching");

          // arg1 carries success as 1 or 0; the other methods in this class leave it unset.
          msg.arg1 = 1;
          msg.obj = String.format( "Статус сериала '%s' изменён на '%s'", serial.mTitle, statusText );

          serial.setSerialInMyList(isMySerial);

          DBHelper dbHelper = DBHelper.getInstance();
          if( isMySerial ){
            dbHelper.addMySerial(serial.getId(),serial.mTitle);
          }else{
            dbHelper.removeMySerial(serial.getId());
          }
        }
        else {
          msg.arg1 = 0;

          String error = String.format( "Ошибка при обновлении статуса сериала '%s'\n", serial.mTitle);
          // The network check runs first, so a 401 while offline is reported as a network problem.
          // When neither hint is added, trim() drops the trailing newline.
          if( !Utils.isNetworkExists( mContext ) ){
            error += mContext.getString(R.string.network_off);
          }else if( api.mStatusCode == 401){
            error += mContext.getString(R.string.requare_auth);
          }

          msg.obj = error.trim();

          // Inverts whatever in-list flag the serial holds at this moment, independent of the
          // status that was requested.
          serial.setSerialInMyList( !serial.isMySerial() );
        }
        msg.arg2 = success ? 0 : Color.RED;

        callback.onResult(msg);
      }
    };
    new Thread( task ).start();
  }

  public void markSerialAllWatched(final Serial serial, final Callback callback ){

    Runnable task = new Runnable(){
      public void run() {

        Parser parser = new Parser();
        // The request skips redirects, sends the X-CSRF token and caps the body at 10 KiB (10*1024
        // bytes).
        parser.followRedirects = false;
        parser.setUseXCSRFTOKEN();
        parser.maxBodySize = 10*1024;

        //Mark all watched
        String url = Parser.host() + "/script/db/show/episode_season_watched.php";
        String param = "show_id=" + serial.getId();
        String data = "active=1";
        String season = "season=all";
        String content = parser.postRequest(url, param, data, season);
        // A 200 response still counts as failure when its body contains "join.php".
        boolean isSuccess = (parser.mStatusCode == 200 && !content.contains("join.php"));

        Message msg = new Message();
        if( isSuccess ){
          msg.obj = "Все серии сериала '"+serial.mTitle+"' отмечены просмотренными";

          // Both the serial's unwatched counter and every episode's flag are updated, so the two
          // stay consistent.
          serial.resetUnwatchedCount();
          for( Serie serie : serial.getAllSeries() ){
            serie.setWatched(true);
          }
        }else{
          msg.obj = "Ошибка при выборе всех серий как просмотренных для сериала '"+serial.mTitle;
          msg.arg2 = Color.RED;
        }

        callback.onResult(msg);
      }
    };
    new Thread( task ).start();
  }

  /**
   * Runs synchronously on the caller's thread and returns the Parser so the caller can read
   * mStatusCode. The body is capped at 2 KiB.
   */
  private Parser changeEpisodeStatus( String epId, int value ){
    Parser parser = new Parser();
    parser.followRedirects = false;
    parser.maxBodySize = 2*1024;
    parser.setUseXCSRFTOKEN();
    parser.postRequest(Parser.host() + "/script/user/show/watched_episode.php",  "id=" + epId, "action=" + value);

    return parser;
  }

  public void setSeasonEachSeriesWatched( final Season season, final Callback callback ){
    new Thread( new Runnable() {
              @Override
              public void run() {
                int errorsCount = 0, requestsCount = 0;
                // Sends one request per episode, skipping any already watched. Example: 5 episodes
                // with 2 watched gives requestsCount 3.
                for( Serie serie : season.mSeries ){
                  if( serie.isWatched() ) continue;
                  requestsCount++;
                  Parser parser = changeEpisodeStatus( serie.getId(), 1 );
                  boolean isSuccess = parser.mStatusCode == 200;
                  if( isSuccess ){
                    serie.setWatched(true);
                  }else{
                    errorsCount++;
                  }
                }
                Message msg = new Message();
                // Failure is reported only when every request failed. With 3 requests and 1 error,
                // the season is still reported as watched. When no request was needed, the success
                // text is shown.
                if( errorsCount > 0 && errorsCount == requestsCount ){
                  //Произошла ошибка. Ни одна серия не изменена
                  msg.obj = "Операция завершена.";
                  if( !Utils.isNetworkExists(mContext)){
                    msg.obj += "\nПри смене статуса произошла ошибка.";
                    msg.obj += "\nПроверьте интернет соединение";
                  }else{
                    msg.obj += "\nПри смене статуса произошла ошибка.";
                  }

                  msg.arg2 = Color.RED;
                }else{
                  msg.obj = "Сезон помечен просмотренным";
                }
                // Runs on both success and failure so the season's watched counter is recomputed
                // from the episode flags.
                season.resetWatchedCount();
                callback.onResult(msg);
              }
            }
    ).start();
  }

  public void setWatchEpisodeStatus( final Serie serie, final Callback callback ){
    Runnable task = new Runnable(){
      public void run() {

        TorampApi api = new TorampApi();
        // Requests the opposite of the current flag, so repeated calls toggle the episode.
        boolean watched = !serie.isWatched();
        boolean success = api.setEpisodeWatched(serie.getId(), watched);

        Message msg = new Message();
        if( success ){
          // Flips the flag again rather than assigning watched; the two match unless the flag
          // changed while the request ran.
          serie.setWatched( !serie.isWatched() ); //Изменяем на противопоставленное
          msg.obj = "Статус серии изменён!";
        }else{
          msg.obj = "Ошибка при смене статуса серии!\nCode: "+ api.mStatusCode;
          msg.arg2 = Color.RED;
        }

        callback.onResult(msg);
      }
    };
    new Thread( task ).start();
  }

  public static void removeRating(String serialId){
  }

  public void setSeasonAllSeriesWatched( final String serial_id, final Season season, final Callback callback ){

    Runnable task = () -> {

      TorampApi api = new TorampApi();
      int wasError = 0; //0-not error, 1-not auth, 2-other error
      // The third argument is false here and true in setSeasonAllSeriesUnWatched.
      boolean success = api.setSeasonWatched(serial_id, season.getId(), false);
      if( success ){
        wasError = 0;
      }else if( api.mStatusCode == 401 ){
        wasError = 1;
        MainActivity.setAutorized(false);
        CookiesUtils.clearCookies();
      }else{
        wasError = 2;
      }

      Message msg = new Message();
      if( wasError == 0) {
        for (Serie serie : season.mSeries) {
          // Only released episodes are marked watched locally; unreleased ones keep their flag.
          if ( serie.isReleased() ) {
            serie.setWatched(true); //Ставим "Просмотренным"
          }
        }
        msg.obj = "Сезон помечен просмотренным";
      }else if(wasError == 2){
        if (Utils.isNetworkExists(mContext)) {
          msg.obj = "Произошла ошибка при выборе сезона просмотренным\nПопробуйте ещё раз";
        }else{
          msg.obj = "Произошла ошибка при выборе сезона просмотренным\nПроверьте интернет-соединение";
        }
        msg.arg2 = Color.RED;
      }else{
        msg.obj = "Ошибка авторизации!";
        msg.arg2 = Color.RED;
      }

      season.resetWatchedCount();
      callback.onResult(msg);
    };
    new Thread( task ).start();
  }

  public void setSerialSeriesUnwatched( final Serial serial, final Callback callback ){
    // The wrapper season carries every episode of the serial. That way the unwatched reset and
    // resetWatchedCount in setSeasonAllSeriesUnWatched apply to all of them.
    Season season = new Season(""); //Dumb season
    season.mSeries = serial.getAllSeries();
    setSeasonAllSeriesUnWatched(season, serial.getId(), callback);
  }

  public void setSeasonAllSeriesUnWatched( final Season season, final String serial_id, final Callback callback ){

    Thread thread = new Thread() {
      @Override
      public void run() {
        int result = 0; //0-not error, 1-not auth, 2-other error
        TorampApi api = new TorampApi();
        boolean success = api.setSeasonWatched(serial_id, season.getId(), true);

        if( success ){
          result = 0;
        }else {
          if (api.mStatusCode == 401) {
            result = 1;
            MainActivity.setAutorized(false);
            CookiesUtils.clearCookies();
          }else{
            result = 2;
          }
        }
        // Unlike the watched variant, every episode is cleared here, released or not.
        if( result == 0 ){
          for (Serie serie : season.mSeries) {
            serie.setWatched(false);
          }
        }

        Message msg = new Message();
        if( result == 0 ){
          msg.obj = "Завершено.\nВсе серии сезона отмечены непросмотренными";
        }else if( result == 1){
          msg.obj = "Ошибка авторизации!";
          msg.arg2 = Color.RED;
        }else {
          if (!Utils.isNetworkExists(mContext)) {
            msg.obj = "При смене статуса произошла ошибка.\nПроверьте интернет-соединение" ;
          } else {
            msg.obj = "При смене статуса произошла ошибка.";
          }
          msg.arg2 = Color.RED;
        }
        season.resetWatchedCount();
        callback.onResult(msg);
      }
    };
    thread.start();
  }

}
