/*
 * Turns AbHttpTask's message codes into callbacks on the Looper thread where the handler was
 * created. Subclasses override whichever of the empty netNull, netStart, netSuccess, netFailure
 * and netFinish hooks they need, and any other what value goes to nonNet with the whole message.
 */
package com.norveren.business.http;

import android.os.Handler;
import android.os.Message;

public class NetHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what){
            case AbHttpTask.HTTP_NULL:
                netNull();
                break;
            case AbHttpTask.HTTP_START:
                netStart();
                break;
            case AbHttpTask.HTTP_SUCCESS:
                // netSuccess gets the message itself; the response text is in msg.obj as a String.
                netSuccess(msg);
                break;
            case AbHttpTask.HTTP_FAILURE:
                netFailure();
                break;
            case AbHttpTask.HTTP_FINISH:
                netFinish();
                break;
            default:
                nonNet(msg);
                break;
        }
    }

    public void netNull(){

    }

    public void netStart(){

    }

    public void netSuccess(Message msg){

    }

    public void netFailure(){

    }

    public void netFinish(){

    }

    public void nonNet(Message msg){

    }

}
