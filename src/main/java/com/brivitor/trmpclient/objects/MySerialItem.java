/*
 * Represents one series in the user's lists, with its section, year, status, user rating and a
 * note. A shortened preview of the note is built when the note is set. The id is set directly or
 * taken from the text after the last '=' in a URL.
 */
package com.brivitor.trmpclient.objects;

public class MySerialItem {
    public String mTitle;
    private String id;
    private String mNote;
    public String mUserRate;
    public String mYear;
    public String mStatus;
    public String poster_url_api;
    private String mNotePreview;
    public enum Section{
        WATCHING,
        COMPLETED,
        ON_HOLD,
        DROPPED,
        PLAN_TO
    }

    public Section mType;
    private boolean isMySerial = true;

    /**
     * A 20-character note gives its first 12 characters plus "..."; a note of 12 or fewer
     * characters is kept whole. An empty note leaves the preview empty and unlabelled, and a null
     * note throws.
     */
    public void setNote(String note){
        this.mNote = note;
        if (note.length() > 12){
            mNotePreview = mNote.substring(0, 12) + "...";
        } else {
            mNotePreview = mNote;
        }
        if (!mNotePreview.isEmpty())
            mNotePreview = "Заметка: " + mNotePreview;
    }
    public void setId(String id){
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setIdFromUrl(String url){
        // Without '=' lastIndexOf returns -1, so the whole URL becomes the id.
        int index = url.lastIndexOf("=");
        this.id = url.substring(index+1);
    }

    /**
     * Matches the upper-cased text against Section names, e.g. "on_hold" gives ON_HOLD; an unknown
     * or null type falls back to WATCHING.
     */
    public void setType(String type){
        try {
            this.mType = Section.valueOf(type.toUpperCase());
        }catch (Exception e){
            this.mType = Section.WATCHING;
        }
    }

    public boolean isMySerial() {
        return isMySerial;
    }

    public void setIsMySerial(boolean mySerial) {
        isMySerial = mySerial;
    }

    public CharSequence getNotePreview() {
        return mNotePreview;
    }

    public String getNote() {
        return mNote;
    }

    public String getUserRate() {
        // Shows "-" for an empty rating; mUserRate must be non-null.
        return mUserRate.isEmpty() ? "-" : mUserRate;
    }
}
