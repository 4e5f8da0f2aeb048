/*
 * Receives broadcasts and forwards those carrying a senderNPSN extra to an intent service under a
 * wake lock from WakefulBroadcastReceiver. The target service defaults to NXBaseGcmIntentService
 * and can be replaced by the one-argument constructor. Other intents only get the ordered result
 * code set.
 */
package kr.co.callalin.npaccount.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.callalin.core.log.NXLog;

public class NXBaseGcmBroadcastReceiver extends WakefulBroadcastReceiver {

    /**
     * This fully qualified class name is paired with the app's own package name to build the
     * target component.
     */
    private String intentServiceClassName = NXBaseGcmIntentService.class.getName();

    public NXBaseGcmBroadcastReceiver(){

        super();
    }

    public NXBaseGcmBroadcastReceiver(String intentServiceClassName){

        super();
        this.intentServiceClassName = intentServiceClassName;

        NXLog.debug("NXBaseGcmBroadcast : " + intentServiceClassName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        NXLog.debug("NXGcmBroadcast : Base Broadcast Receiver");

        // Ordered broadcasts get RESULT_OK even when the intent is not handled below.
        if( isOrderedBroadcast() )
        {
            setResultCode(Activity.RESULT_OK);
        }

        if( intent.hasExtra( "senderNPSN" ))
        {
            // The incoming intent is retargeted with setComponent and started as a wakeful
            // service; the wake lock lasts until completeWakefulIntent is called for it.
            startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(), intentServiceClassName))));

            // Aborting keeps lower-priority receivers from also getting a handled message; it is
            // only valid for ordered broadcasts.
            if( isOrderedBroadcast() )
            {
                abortBroadcast();
            }
        }
    }
}
