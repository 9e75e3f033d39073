/*
 * Shows one client's payment report. The search menu item opens BuscarClientesPagoDiario, and its
 * result fills the id, name and account fields. That result then triggers a POST whose response
 * sets the total lent and rebuilds the table as a header plus one row per payment with a running
 * balance. While the request is pending, a one-second timer advances the progress dialog and warns
 * about a slow connection. CONTROL_REQUEST_CANCEL stops that timer, resets the second counter and
 * cancels every queued request tagged "REQUEST". It runs on a response, on an error, on the
 * dialog's cancel button and in onStop.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.BuscarClientesPagoDiario;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_InformeCliente extends Fragment {
    private Activity ACTIVITY;
    private TextView txtId, tvNombre, tvCuenta, tvMonto;
    private TableLayout tablaInforme;
    private BuscarDato dato;
    private MaterialDialog dialogProgress;
    /**
     * Running sum of the payments drawn so far. pintarTablaMarco sets it to zero and
     * cargarClientes adds each payment before computing that row's balance.
     */
    private double TotalAbonado = 0;

    /**
     * True from the moment the request is queued until CONTROL_REQUEST_CANCEL runs. The timer
     * reads it on each tick to decide whether to stop.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Tick counter for the slow-connection warning. It starts at 1 and CONTROL_REQUEST_CANCEL sets
     * it back to 1, so each request counts from the same point.
     */
    private int _REQUEST_SEG = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_informecliente, container, false);
        ACTIVITY = getActivity();
        iniCreateView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the search item never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_informecliente, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_informecliente_buscar)
            itemBuscar();
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View view) {
        txtId = view.findViewById(R.id.txt_ic_identificacion);
        tvNombre = view.findViewById(R.id.txt_ic_nombre);
        tvCuenta = view.findViewById(R.id.txt_ic_cuenta);
        tvMonto = view.findViewById(R.id.txt_ic_montoprestado);
        tablaInforme = view.findViewById(R.id.tl_informeCliente);
    }

    private void itemBuscar() {
        // The request code 1000 must match the check in onActivityResult, or the chosen client is
        // ignored.
        startActivityForResult(new Intent(ACTIVITY, BuscarClientesPagoDiario.class), 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            // Only a result that carries the client ("Dato") fills the fields and loads its report.
            if (resultCode == Activity.RESULT_OK && data != null && data.getSerializableExtra("Dato") != null) {
                Bundle extras = data.getExtras();
                try {
                    dato = (BuscarDato) extras.getSerializable("Dato");
                    // When the cast yields null, each field is cleared by setting null text.
                    txtId.setText(dato != null ? dato.getIdCliente() : null);
                    tvNombre.setText(dato != null ? dato.getNombreCliente() : null);
                    tvCuenta.setText(dato != null ? dato.getCuenta() : null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                cargarClienteBuscado();
            }
        }
    }

    private void cargarClienteBuscado() {
        Index.PAGODIADIO_ARRANQUE = false;
        // The dialog cannot be dismissed with back or an outside touch. Its positive button,
        // labelled cancel, is the only way out, and it stops both the timer and the queued
        // request.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(
                        (dialog, which) ->
                                CONTROL_REQUEST_CANCEL()
                )
                .build();
        dialogProgress.show();

        // The response is expected to carry a "data" array whose first object has a "response"
        // key. The value "-1" means the server sent an error text in "data_message"; any other
        // value means the report fields are present.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getInformeCliente(), getParams_cCB(),
                object -> {
                    // Cancelling first sets the active flag to false, so the timer stops on its
                    // next tick before the result is shown.
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing())
                        dialogProgress.dismiss();

                    try {
                        JSONArray array = object.getJSONArray("data");

                        if (array != null && array.length() > 0) {
                            JSONObject response = array.getJSONObject(0);

                            if (response.getString("response").equals("-1")) {
                                String data_message = response.getString("data_message");
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido",false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, data_message);
                                Log.e("ERROR: data_message", "" + response.getString("data_message"));
                            } else {
                                // total_prestado is shown exactly as received, and it is reused
                                // below as the starting amount for each row's balance.
                                String tPres = response.getString("total_prestado");
                                tvMonto.setText(tPres);
                                String historial = response.getString("historial_pagos");

                                // The table is cleared, and rebuilt only when there is history. An
                                // empty history just shows a message.
                                tablaInforme.removeAllViews();
                                if (historial != null && !historial.equals("")) {
                                    // The history is a list of "date,amount" records joined by
                                    // ";". For "f1,5000;f2,3000" with a total of 10000, this gives
                                    // rows 1 (f1, 5000, remaining 5000) and 2 (f2, 3000, remaining
                                    // 2000).
                                    String[] pagos = historial.split(";");

                                    // The header row is added first, so the payment rows follow it
                                    // in order.
                                    cargarMarco();

                                    // A history made only of separators, such as ";", splits into
                                    // zero elements; then only the header is shown.
                                    if (pagos.length >= 1)
                                        pintarTablaMarco(pagos, tPres);
                                    Mensaje.snackBar(Index.contenedor, "Informe cargado.");
                                } else
                                    Mensaje.snackBar(Index.contenedor, "El cliente no tiene abonos registrados.");

                            }
                        } else {
                            // This branch is reached when "data" is an empty array. A missing
                            // "data" key throws instead and lands in the catch below.
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido",false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.e("cargarClienteBuscado", "DATA:NULL");
                        }

                    } catch (JSONException ex) {
                        // A missing "response", "total_prestado", "historial_pagos" or
                        // "data_message" key, or a "data" value that is not an array, ends up
                        // here.
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido",false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e("cargarClienteBuscado", ex.getMessage());
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error path also resets the request state, so the timer stops and the dialog
                // closes just as on success.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing())
                    dialogProgress.dismiss();
                if (Index.sharedPreferences.getBoolean("cb_conf_sonido",false))
                    Index.fx.alert();
                VolleyLog.e("onErrorResponse", error.getMessage());
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception ex) {
                    Log.e("Exception TRY", "" + ex.getMessage());
                }
            }
        });
        // The timeout is REQUEST_TIEMPO_ESPERA × 2500 ms with no retries; a value of 4 gives 10000
        // ms, after which the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag is what CONTROL_REQUEST_CANCEL uses to cancel it through cancelAll.
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        // The flag is set before the timer starts, so the timer's first tick, which is posted to
        // the handler, sees an active request and counts it.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParams_cCB() {
        Map<String, String> params = new HashMap<String, String>();
        //  parametros nesesarios
        params.put("id_usuario", Variable.usuarioId);
        // String.valueOf means a null id or account is sent as the text "null", not left out.
        params.put("id_cliente", String.valueOf(dato.getIdCliente()));
        params.put("cuenta", String.valueOf(dato.getCuenta()));
        return params;
    }

    private void cargarMarco() {
        // Clearing here guarantees the header is always the first row, even if the caller has not
        // cleared the table.
        tablaInforme.removeAllViews();

        TextView txtFecha = new TextView(ACTIVITY);
        TextView txtAbono = new TextView(ACTIVITY);
        TextView txtResta = new TextView(ACTIVITY);
        TextView txtnumero = new TextView(ACTIVITY);

        txtnumero.setText("#");
        txtnumero.setTextColor(Color.BLACK);
        txtnumero.setBackgroundColor(Color.LTGRAY);
        txtnumero.setTypeface(null, Typeface.BOLD);

        txtFecha.setText(getString(R.string.tab_fecha));
        txtFecha.setTextColor(Color.BLACK);
        txtFecha.setBackgroundColor(Color.LTGRAY);
        txtFecha.setTypeface(null, Typeface.BOLD);

        txtAbono.setText(getString(R.string.tab_abono));
        txtAbono.setTextColor(Color.BLACK);
        txtAbono.setBackgroundColor(Color.LTGRAY);
        txtAbono.setTypeface(null, Typeface.BOLD);

        txtResta.setText(getString(R.string.tab_resta));
        txtResta.setTextColor(Color.BLACK);
        txtResta.setBackgroundColor(Color.LTGRAY);
        txtResta.setTypeface(null, Typeface.BOLD);

        TableRow fila = new TableRow(ACTIVITY);
        fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        fila.setPadding(0, 1, 0, 10);

        fila.addView(txtnumero);
        fila.addView(txtFecha);
        fila.addView(txtAbono);
        fila.addView(txtResta);

        tablaInforme.addView(fila, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    private void pintarTablaMarco(String[] registros, String tPres) {
        // Resetting the sum stops payments from a previous client being added into this client's
        // balances.
        TotalAbonado = 0;
        for (int i = 0; i < registros.length; i++) {
            Log.w("registros POS: " + i, "" + registros[i]);
            // Each record must contain a comma, because dato[1] is read without a check. A record
            // without one throws ArrayIndexOutOfBoundsException, and nothing here catches it.
            String[] dato = registros[i].split(",");
            String fecha = dato[0];
            String abono = dato[1];
            int count = i + 1;
            // tPres is parsed again for every row, so total_prestado must be a plain number that
            // Double.valueOf accepts.
            cargarClientes(count, fecha, abono, Double.valueOf(tPres));
        }
    }

    private void cargarClientes(int nro, String fecha, String abono, double total) {
        // A non-numeric amount throws NumberFormatException, and no handler here catches it.
        double monto = Double.valueOf(abono);
        TotalAbonado += monto;
        // The balance is the total lent minus all payments up to and including this row, so it
        // falls as the rows go down.
        double resta = total - TotalAbonado;

        TableRow fila = new TableRow(ACTIVITY);
        fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        TextView tvNro = new TextView(ACTIVITY);
        tvNro.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        TextView tvFecha = new TextView(ACTIVITY);
        tvFecha.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        TextView tvAbono = new TextView(ACTIVITY);
        tvAbono.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        TextView tvResta = new TextView(ACTIVITY);
        tvResta.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));

        tvNro.setTextColor(Color.BLUE);
        tvFecha.setTextColor(Color.BLACK);
        tvAbono.setTextColor(Color.BLUE);
        tvResta.setTextColor(Color.BLACK);

        tvNro.setText(String.valueOf(nro));
        tvFecha.setText(fecha);
        // The amount is parsed again only to format it as money with Variable.formatoDinero.
        tvAbono.setText(Variable.formatoDinero.format(Double.valueOf(abono)));
        tvResta.setText(Variable.formatoDinero.format(resta));

        fila.addView(tvNro);
        fila.addView(tvFecha);
        fila.addView(tvAbono);
        fila.addView(tvResta);

        tablaInforme.addView(fila, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the fragment cancels the pending request and ends the timer, so no response
        // handler runs against a stopped screen.
        CONTROL_REQUEST_CANCEL();
    }

    private void CONTROL_REQUEST() {
        // The Handler is bound to the thread that calls this method. The dialog and Toast updates
        // therefore run on that thread, not on the Timer's own thread.
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        // The first tick runs right away, and after that one runs every 1000 ms until the timer is
        // cancelled.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the flag is false, the timer is cancelled, but this last tick
                            // still advances the progress and may show the toast.
                            if (_REQUEST_ACTIVA)
                                _REQUEST_SEG += 1;
                            else
                                timer.cancel();

                            dialogProgress.incrementProgress(1);

                            // The counter reaches 10 on the ninth tick, about eight seconds after
                            // the start, and then the warning shows every ten ticks.
                            if (_REQUEST_SEG % 10 == 0)
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();

                        } catch (Exception ex) {
                            Log.e("CONTROL_REQUEST", "" + ex.getMessage());
                        }
                    }
                });
            }
        }, 0, 1 * 1000);
    }

    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        // This cancels every request in the shared queue tagged "REQUEST", including any that
        // other screens queued with the same tag.
        Index.requestQueue.cancelAll("REQUEST");
    }
}
