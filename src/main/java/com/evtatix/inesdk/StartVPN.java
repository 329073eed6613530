/*
 * Invisible activity that runs the VPN consent step, reports one of three codes to the controller,
 * then finishes. prepare returns null when consent was given earlier, so onCreate answers at once.
 * Otherwise the system dialog's result arrives in onActivityResult.
 */
package com.evtatix.inesdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks the user for VPN consent (the system dialog from VpnService.prepare) and hands the answer
 * to INEControler.serviceStart: 5 start, 6 refused, 7 no consent dialog. It shows nothing itself.
 */
public class StartVPN extends Activity {

    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = VpnService.prepare(this);
        if (intent == null) {
            answer(5);
            return;
        }
        try {
            startActivityForResult(intent, REQUEST_VPN);
        } catch (ActivityNotFoundException e) {
            // With no activity to show the consent intent, the controller still gets an answer
            // instead of waiting for one.
            answer(7);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN) {
            // Any result other than RESULT_OK, a dismissed dialog included, counts as refused.
            answer(resultCode == RESULT_OK ? 5 : 6);
        }
    }

    private void answer(int state) {
        INEControler.getInstance(this).serviceStart(state);
        // Finishing right after the answer keeps this screen off the back stack.
        finish();
    }
}
