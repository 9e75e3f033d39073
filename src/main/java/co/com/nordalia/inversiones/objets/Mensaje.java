/*
 * Shows a long Snackbar with an "OK" action on the given view. snackBar posts work to a Handler
 * bound to the looper of the thread that loaded the class; inside that posted task it stores the
 * message and view in static fields and then runs handleSnackbar, which reads them. Because the
 * write and read happen in the same posted task, each call shows its own message even when several
 * are queued.
 */
package co.com.nordalia.inversiones.objets;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class Mensaje {
    private static String mensaje;
    private static View contenedor;
    private static Handler handle = new Handler();

    private static final Runnable handleSnackbar = new Runnable() {
        @Override
        public void run() {
            // The click listener is empty, so OK only has the Snackbar's own action behaviour.
            Snackbar.make(contenedor, mensaje, Snackbar.LENGTH_LONG).setActionTextColor(Color.argb(255, 0, 247, 234)).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            }).show();
        }
    };

    public static void snackBar(View view, String mensaje) {
        handle.post(() -> {
            Mensaje.mensaje = mensaje;
            Mensaje.contenedor = view;
            handleSnackbar.run();
        });
    }

}
