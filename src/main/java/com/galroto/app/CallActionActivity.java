/*
 * Trampoline for the answer and decline buttons of an incoming call's notification and strip. It
 * reads EXTRA_ACT (CallKit.ACT_ANSWER or ACT_DECLINE), ends the ring and opens the call page with
 * that act, then finishes without showing anything.
 */
package com.galroto.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CallActionActivity extends Activity {

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent i = getIntent();
        String callId = i.getStringExtra(CallKit.EXTRA_CALL_ID);
        if (callId != null) act(this, callId, i.getStringExtra(CallKit.EXTRA_TOKEN), i.getStringExtra(CallKit.EXTRA_ACT));
        finish();
    }

    /** Ends the ring and hands the call to the page at /call/<id>?act=...&token=... */
    static void act(Context ctx, String callId, String token, String act) {
        CallKit.cancelRing(ctx, callId);
        InAppRing.stop();
        if (!CallRing.isRinging()) RingSilence.disarm(ctx);
        ctx.startActivity(MainActivity.openIntent(ctx, "/call/" + Uri.encode(callId)
                + "?act=" + (CallKit.ACT_ANSWER.equals(act) ? CallKit.ACT_ANSWER : CallKit.ACT_DECLINE)
                + "&token=" + Uri.encode(token == null ? "" : token)));
    }
}
