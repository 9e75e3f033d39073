/*
 * Checks the main activity's navigation. The app starts on the daily-payments fragment, with the
 * session name Administrador in the drawer header, and a drawer item swaps the fragment held in
 * content_frame. Going back to daily payments from another screen asks again about preparing the
 * day's route.
 */
package co.com.nordalia.inversiones;

import android.app.Fragment;
import android.view.MenuItem;
import android.widget.TextView;

import co.com.nordalia.inversiones.fragments.Fragment_Clientes;
import co.com.nordalia.inversiones.fragments.Fragment_PagoDiario;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IndexTest extends PruebaApp {

    @Test
    public void arrancaEnPagoDiarioYElMenuAbreOtraPantalla() {
        abrir();
        Fragment actual = index.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(actual instanceof Fragment_PagoDiario);
        NavigationView nav = index.findViewById(R.id.nav_view);
        assertEquals("Administrador", ((TextView) nav.getHeaderView(0).findViewById(R.id.tvNombrePila)).getText().toString());

        MenuItem clientes = nav.getMenu().findItem(R.id.action_drawer_cliente);
        // The item is selected as a tap would, and idling lets the fragment transaction run before
        // the checked state and the fragment are asserted.
        nav.getMenu().performIdentifierAction(R.id.action_drawer_cliente, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(clientes.isChecked());
        assertTrue(index.getFragmentManager().findFragmentById(R.id.content_frame) instanceof Fragment_Clientes);
    }

    @Test
    public void volverAPagoDiarioDesdeOtraPantallaPreguntaPorElCierreDeCaja() {
        abrir();
        // The prompt shows on start. Declining it here, and again after the return to daily
        // payments, shows it is raised each time that screen comes back.
        responder("preparar la ruta del día", DialogAction.NEGATIVE);
        NavigationView nav = index.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.action_drawer_cliente, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        nav.getMenu().performIdentifierAction(R.id.action_drawer_pagosdiarios, 0);
        responder("preparar la ruta del día", DialogAction.NEGATIVE);
    }
}
