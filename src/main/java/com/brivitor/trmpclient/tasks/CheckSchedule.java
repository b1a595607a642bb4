/*
 * Finds newly available episodes in the user's schedule and posts one notification about them.
 * startChecking logs in with saved credentials when no cookie exists, pages through the schedule
 * and stores it through DBHelper, falling back to the stored copy if loading fails. It then drops
 * episodes not yet due after per-series delays, or already announced, and notifies. Subclasses
 * supply onJobFinished, called after a normal pass, a login problem or an exception, and
 * onLoadFail, called instead when loading failed and the database is empty too.
 */
package com.brivitor.trmpclient.tasks;

import android.content.Context;
import android.os.Build;

import com.brivitor.trmpclient.ServiceSchedule;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.objects.DelaySetting;
import com.brivitor.trmpclient.objects.Schedule;
import com.brivitor.trmpclient.utils.CommonUtils;
import com.brivitor.trmpclient.utils.CookiesUtils;
import com.brivitor.trmpclient.utils.DataBase;
import com.brivitor.trmpclient.utils.DBHelper;
import com.brivitor.trmpclient.utils.MyLog;
import com.brivitor.trmpclient.utils.Notificator;
import com.brivitor.trmpclient.utils.Parser;
import com.brivitor.trmpclient.utils.Sets;
import com.brivitor.trmpclient.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CheckSchedule
{
    /**
     * On Lollipop and later the check is a JobScheduler job; older devices start ServiceSchedule
     * unless it is already running.
     */
    public static void registerCheckJob(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            JobCheckNewSeries.registerJob(ctx, 0);
        else if(!ServiceSchedule.isServiceRunning(ctx, ServiceSchedule.class))
            ServiceSchedule.registerServiceStart(ctx);
    }

    public static void unregisterJob(Context ctx)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            JobCheckNewSeries.unregisterJob(ctx);
        else
            ServiceSchedule.unregisterService(ctx);
    }

    private final Context mContext;

    public CheckSchedule(Context ctx)
    {
        mContext = ctx;
    }

    /**
     * Check loaded from cookie otherwise login with saved credentials
     * logic check exists on last loaded schedule in offline mode
     *
     * notify new series
     *
     * remove old series
     */
    public void startChecking()
    {
        // Any exception while loading still ends in onJobFinished, so the caller's completion
        // callback runs.
        try
        {
            loadShedules();
        }
        catch (Exception e)
        {
            MyLog.log("getNewSeries error" + e.getMessage());
            onJobFinished();
        }
    }

    private void loadShedules()
    {
        //init set utils for access to cookies
        Sets.getInstance().init(mContext);
        //get series to sync
        final ArrayList<Schedule> scheduleDataList = new ArrayList<>(3);
        boolean loadError = false;
        // Unreleased episodes airing no later than this cutoff are kept; reaching a later one ends
        // paging.
        final long scheduleDate = Utils.getMillisForNextDay(1);
        final DBHelper dbh = DBHelper.getInstance();

        //auth of check and synchrononisation the same action
        if (!CookiesUtils.getInstance().isCookieExists())
        {
            // Without a cookie, a session is created from the login and password saved in Sets; if
            // either is empty, the pass ends at once.
            String login = Sets.getString("login", "");
            String pass = Sets.getString("pass", "");
            if (login.isEmpty() || pass.isEmpty())
            {
                MyLog.log("Auth required, cookies is missing");
                stopTask();
                return;
            }

            //get authdata parse
            TorampAuth.AuthData authData = Parser.parseLogin(login, pass);
            if (authData == null || !authData.isSuccess())
            {
                MyLog.log("Auth requare, wrong pass from settings");
                // Only a wrong-credentials message in the login error triggers the wrong-password
                // notice; other failures just end the pass.
                if(authData != null && authData.error.contains("Неверный логин или пароль"))
                {
                    //post notification - for wrong pass
                    setNotificationWrongPassword();
                }
                stopTask();
                return;
            }
        }

        // page is an item offset, not a page index: after two pages of 10 items, the next request
        // asks for offset 20.
        int page = 0;
        boolean cancelLoad = false;
        while (true)
        {
            MyLog.log("bgr shedule while loop begin");
            ArrayList<Schedule> pageSchedules = new Parser().oldScheduleparser("" + page);
            if (pageSchedules == null)
            {
                loadError = true;
            }
            // A null result marks a failed request, and short-circuiting keeps isEmpty from
            // running on null; an empty page ends the list.
            if (loadError || pageSchedules.isEmpty())
                break;

            for (Schedule schedule : pageSchedules)
            {
                // Released and unwatched episodes are kept, released and watched ones are skipped,
                // and unreleased ones are kept if they air by the cutoff.
                if (schedule.isReleased() && !schedule.mEpisodeWatched)
                {
                    scheduleDataList.add(schedule);
                    continue;
                }
                if (schedule.isReleased())
                    continue;

                long date = Utils.convertHumanDateToMillis(schedule.mAirDate);
                if (date != 0 && date <= scheduleDate)
                {
                    scheduleDataList.add(schedule);
                    continue;
                }
                // An unreleased episode past the cutoff ends paging after this page; a known air
                // date is still kept, while a date parsing to 0 also stops the rest of this page.
                cancelLoad = true;
                if (date != 0)
                {
                    //add not released episode in list
                    scheduleDataList.add(schedule);
                    continue;
                }
                // unknown air date stops loading
                break;
            }
            if (cancelLoad)
                break;
            page += pageSchedules.size();
        }
        MyLog.log("while loop end with new series: "+scheduleDataList.size());

        //sheduleDataList now is ready
        if(loadError)
        {
            //check to exist only in DB sheduleDataList is empty;
            synchronized (DataBase.Lock) {
                // On a load error, the collected items are replaced by the actual schedules from
                // the database; if none exist, only onLoadFail runs, not onJobFinished.
                scheduleDataList.clear();
                scheduleDataList.addAll(dbh.getSchedulesActual());
                if (scheduleDataList.isEmpty())
                {
                    onLoadFail();
                    return;
                }
            }
        }
        else
        {
            //synchronize with DB sheduleDataList now is actual
            synchronized (DataBase.Lock) {
                //clear old element
                dbh.cleareOldSchedules();

                for (Schedule schedule : scheduleDataList) {
                    //put in db
                    dbh.addSchedule(schedule, Utils.convertHumanDateToMillis(schedule.mAirDate));
                }
            }
        }

        //filter shedule date witch date less current time
        //filter by notification list
        ArrayList<Schedule> availableNewSheduleList = new ArrayList<>(3);
        // Delays come from the database, then the downloaded copy, then an empty map, so the
        // lookup below never sees null.
        HashMap<String, DelaySetting> delaysList = DBHelper.getInstance().getDelaysList();
        if(delaysList == null)
            delaysList = CommonUtils.getDownloadedDelaysMap(mContext);
        if(delaysList == null)
            delaysList = new HashMap<>(0);

        long currentTime = System.currentTimeMillis();

        synchronized (DataBase.Lock)
        {
            for (Schedule item : scheduleDataList)
            {
                long startdate = Utils.convertHumanDateToMillis(item.mAirDate);
                if (delaysList.containsKey(item.mSerialId))
                {
                    // The delay is in days: a value of 2 adds 172800000 ms, so an episode that
                    // aired yesterday becomes due tomorrow.
                    startdate += delaysList.get(item.mSerialId).getValueInt() * 24*60*60 * 1000;
                }
                if (startdate < currentTime)
                {
                    // The key is the series id joined to the episode number; it is marked shown
                    // before being added, so later runs skip it.
                    String schId = item.mSerialId + item.mEpisodeNum;
                    if (!dbh.isScheduleShowed(schId))
                    {
                        //put it in db
                        dbh.setSheduleShowed(schId);
                        availableNewSheduleList.add(item);
                    }
                }
            }
        }

        //make notification from list
        MyLog.log("Prepare to show notification for: "+ availableNewSheduleList.size());
        if(!availableNewSheduleList.isEmpty())
        {
            String title = "";
            String detail = "";
            String longDesc = "";

            // A single episode gets a fixed title and "series - episode" text. Several get a count
            // title with a plural word from Utils.escapeValue, the series titles, and one line
            // each, using the episode number when the title is empty.
            if(availableNewSheduleList.size() == 1)
            {
                Schedule schedule = availableNewSheduleList.get(0);
                detail = schedule.getSerialTitle() + " - " + schedule.getEpisodeTitle();
                title = "Новая серия!";
                longDesc = detail;
            }
            else
            {
                title = availableNewSheduleList.size()+" "+Utils.escapeValue(availableNewSheduleList.size(), Utils.escapeNewSeries)+"!";

                for (Schedule schedule : availableNewSheduleList) {
                    detail += schedule.getSerialTitle()+". ";
                    String episodeTitle = schedule.getEpisodeTitle();
                    longDesc += schedule.getSerialTitle()
                            + (episodeTitle.isEmpty()? " "+schedule.mEpisodeNum : " - "+episodeTitle)
                            +"\n";
                }
                // Drops the trailing newline left by the last line.
                longDesc = longDesc.trim();
            }

            new Notificator(mContext).setNotification(title, detail, longDesc);

            DBHelper.getInstance().saveLastNotification(title, detail, longDesc);
        }

        stopTask();
    }

    private void setNotificationWrongPassword() {
        Notificator notificator = new Notificator(mContext);
        notificator.silent = true;
        notificator.setNotification("Ошибка авторизации", "Неправильный логин или пароль - не удалось проверить список новых серий",
                "Неправильный логин или пароль - не удалось проверить список новых серий");

    }

    public abstract void onJobFinished();
    /**
     * Called instead of onJobFinished when loading failed and no stored schedules exist.
     */
    public abstract void onLoadFail();

    public void stopTask()
    {
        MyLog.log("onJobFinished");
        onJobFinished();
    }
}
