/*
 * Routes the call's sound to the loudspeaker or back to the earpiece for GalrotoBridge, and gives
 * the phone its normal audio back when the call is over.
 */
package com.galroto.app;

import android.content.Context;
import android.media.AudioManager;

final class CallAudio {

    private static volatile AudioManager audio;

    private CallAudio() {}

    static void setSpeaker(Context ctx, boolean on) {
        audio = (AudioManager) ctx.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.setSpeakerphoneOn(on);
    }

    /** The call is over: the speaker off and the normal mode again. */
    static void reset() {
        AudioManager a = audio;
        if (a == null) return;
        a.setSpeakerphoneOn(false);
        a.setMode(AudioManager.MODE_NORMAL);
        audio = null;
    }

    static boolean isSpeaker() {
        return audio != null && audio.isSpeakerphoneOn();
    }
}
