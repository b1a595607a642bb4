/*
 * Abstract result handler whose no-argument and Object overloads wrap the value in an
 * android.os.Message and pass it to the abstract Message handler.
 */
package com.brivitor.trmpclient.objects;

import android.os.Message;

public abstract class Callback {
    public void onResult(){
        this.onResult((Object) null);
    }

    public void onResult(Object object){
        Message message = new Message();
        message.obj = object;
        this.onResult(message);
    }

    public abstract void onResult(Message message);
}
