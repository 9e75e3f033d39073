/*
 * Plays short tones on the notification stream at full volume through one ToneGenerator made per
 * instance: a beep for alerts, an acknowledge tone for saved payments and a negative tone for
 * errors.
 */
package co.com.nordalia.inversiones.objets;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Sonidos cortos de la aplicacion: alerta, pago guardado y error.
 */
public class FX {

    private static final int DURACION = 150;
    private final ToneGenerator tonos;

    public FX(Context context) {
        tonos = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    }

    public void alert() {
        tonos.startTone(ToneGenerator.TONE_PROP_BEEP2, DURACION);
    }

    public void ok() {
        tonos.startTone(ToneGenerator.TONE_PROP_ACK, DURACION);
    }

    public void error() {
        // The error tone runs twice the base length, 300 ms instead of 150.
        tonos.startTone(ToneGenerator.TONE_PROP_NACK, DURACION * 2);
    }
}
