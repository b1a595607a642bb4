/*
 * Holds a per-series delay in days, parsed from a string. It remembers the starting value and lets
 * the user step the delay between 0 and 7.
 */
package com.brivitor.trmpclient.objects;

public class DelaySetting {
    public String id;
    public String mTitle;
    int value;
    private int defaultVal;
    public boolean is_changed_by_user = false;

    public DelaySetting(String id_url, String series_title, String delayDays){
        this.id = extractId(id_url);
        mTitle = series_title;
        // Integer.parseInt throws NumberFormatException on non-numeric delayDays; the parsed
        // number becomes both the current value and the default.
        defaultVal = value =  Integer.parseInt(delayDays);
    }

    /**
     * Returns the text after the last '=', e.g. "page?id=42" gives "42"; without '=' it returns
     * the whole string.
     */
    private String extractId(String url){
        int index = url.lastIndexOf("=");
        if (index == -1) return url;
        else return url.substring(index+1);
    }

    public String getValue(){
        return "" + value;
    }

    public int getValueInt() {
        return value;
    }

    /**
     * Compares with the constructor value, so stepping up and back down reports unchanged while
     * is_changed_by_user stays true.
     */
    public boolean isChanged(){
        return value != defaultVal;
    }

    /**
     * Returns false and keeps the value when it is already 7; on success marks the setting as
     * changed by the user.
     */
    public boolean incVal(){
        int newVal = value + 1;
        if (newVal > 7) return false;
        else {
            value = newVal;
            is_changed_by_user = true;
            return true;
        }
    }

    public boolean decVal(){
        int newVal = value - 1;
        if (newVal < 0) return false;
        else {
            value = newVal;
            is_changed_by_user = true;
            return true;
        }
    }

    /**
     * Stores val as given, without the 0..7 bound, and leaves is_changed_by_user untouched.
     */
    public void setVal(int val){
        this.value = val;
    }
}
