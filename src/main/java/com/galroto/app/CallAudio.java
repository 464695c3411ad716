/*
 * Routes the call's sound to the loudspeaker or back to the earpiece for GalrotoBridge.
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

    static boolean isSpeaker() {
        return audio != null && audio.isSpeakerphoneOn();
    }
}
