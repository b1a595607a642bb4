/*
 * Plain holder for one activity entry: when it happened, its text, and the linked series' URL, id
 * and title, all set through the constructor.
 */
package com.brivitor.trmpclient.objects;

public class ItemUserActivity {

    public String mTimeWhen;
    public String mActivityText;
    public String mSerialUrl;
    public String mSerialId;
    public String mSerialTitle;


    public ItemUserActivity(String mTimeWhen, String mActivityText, String mSerialUrl, String mSerialId, String mSerialTitle) {
        this.mTimeWhen = mTimeWhen;
        this.mActivityText = mActivityText;
        this.mSerialUrl = mSerialUrl;
        this.mSerialId = mSerialId;
        this.mSerialTitle = mSerialTitle;
    }

}
