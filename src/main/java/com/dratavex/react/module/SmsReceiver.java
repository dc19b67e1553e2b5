/*
 * Standalone BroadcastReceiver that decodes each PDU in an intent's "pdus" extra and logs only the
 * sender address, forwarding nothing. It does not check the action, so it handles every intent it
 * receives.
 */
package com.dratavex.react.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("SmsModule receive =");
        Bundle bundle = intent.getExtras();
        Object[] pdus = (Object[]) bundle.get("pdus");
        SmsMessage msg;
        for (Object pdu : pdus) {
            msg = SmsMessage.createFromPdu((byte[]) pdu);
            String sender = msg.getOriginatingAddress();
            Log.w("SmsModule", "pdu=" + sender);
        }
    }
}
