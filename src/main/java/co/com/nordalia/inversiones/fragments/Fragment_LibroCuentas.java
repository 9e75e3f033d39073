/*
 * Loads a ledger report for one date and draws it as a table: the user accepts today's date or
 * picks one, the date text is posted with the user id through Volley, and the JSON rows become a
 * header row, one row per client, a red divider row and a totals row. Four checkboxes choose which
 * money columns each of these rows gets, and each checkbox saves its state to the shared
 * preferences under its own key. Three of the checkboxes are hidden when the budget permission
 * value is "0", until the dynamic key is entered. While a request runs, a one-second timer counts
 * seconds and warns about a slow connection. The stop callback, the progress dialog's button and
 * both response listeners cancel the request by tag.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_LibroCuentas extends Fragment
        implements DatePickerDialog.OnDateSetListener {

    private DatePickerDialog dpd;
    private TextView tv_fechaHoy;
    private BuscarDato dato;

    private TableLayout tablaInforme;
    private LinearLayout ll_info;
    private MaterialDialog dialogProgress;
    private Activity ACTIVITY;
    /**
     * True from the moment a request is queued until CONTROL_REQUEST_CANCEL runs; the timer stops
     * itself on the first tick that sees it false.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Seconds counter for the running request, starting at 1 and reset to 1 on cancel; the
     * slow-connection toast fires each time it reaches a multiple of 10.
     */
    private int _REQUEST_SEG = 1;

    /**
     * Running sums filled by cargarTablaCuerpo and drawn by cargarMarcoTotales; T_COBROS counts
     * client rows and also drives the row striping. They are zeroed in the success path before the
     * row loop, so a second load does not add onto the first.
     */
    private double T_COBROS = 0, T_ABONADO = 0, T_PAGADO = 0, T_PRESTADO = 0, T_RESTANTE = 0;

    /**
     * Column switches; their checked state is read only while rows are being built, so toggling
     * one changes the next load, not the table already on screen.
     */
    private CheckBox cb_abono, cb_cancelado, cb_prestado, cb_resta;

    /**
     * Raised when the date picker opens and lowered when a load starts, so one picked date
     * triggers at most one load.
     */
    boolean SW_BUSCANDO = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_librocuentas, container, false);
        // Used as the context for every dialog, view and toast created later, so it must be set
        // before onViewCreated builds its dialog.
        ACTIVITY = getActivity();
        // The views are looked up here because onActivityCreated, which runs after this, uses the
        // checkboxes in getAjustes.
        iniCreateView(v);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the date and key items
        // never appear.
        setHasOptionsMenu(true);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Offered each time the view is created; until a load succeeds the table stays hidden and
        // ll_info stays visible.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Cargar página del día de hoy?")
                .positiveText(R.string.aceptar).positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive(
                        (dialog, which) -> {
                            // The date has to be written before the load, because
                            // getParams_LibroFecha reads the request date back from this TextView.
                            tv_fechaHoy.setText(Funciones.fechaCorta());
                            cargarInformeLibroFecha();
                        })
                .onNegative((dialog, which) -> {

                })
                .show();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Setting the checked states fires the listeners registered in iniCreateView, which write
        // the same values back to the preferences.
        getAjustes();
    }

    private void getAjustes() {
        // Defaults when nothing is saved yet: abono and resta on, cancelado and prestado off.
        cb_abono.setChecked(Index.sharedPreferences.getBoolean("cb_abono", true));
        cb_cancelado.setChecked(Index.sharedPreferences.getBoolean("cb_cancelado", false));
        cb_prestado.setChecked(Index.sharedPreferences.getBoolean("cb_prestado", false));
        cb_resta.setChecked(Index.sharedPreferences.getBoolean("cb_resta", true));
        // Only the value "0" hides controls, and cb_abono is never hidden. Hiding does not change
        // the checked state, so a hidden box that is checked still adds its column to every row.
        if (Variable.permisoPresupuesto.equals("0")) {
            ocultarControles();
        }
    }

    private void ocultarControles() {
        cb_cancelado.setVisibility(View.GONE);
        cb_prestado.setVisibility(View.GONE);
        cb_resta.setVisibility(View.GONE);
    }

    private void mostrarControles() {
        cb_cancelado.setVisibility(View.VISIBLE);
        cb_prestado.setVisibility(View.VISIBLE);
        cb_resta.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for a 4 to 6 character key on the phone keypad and compares it exactly with
     * Variable.claveDinamica. A match only makes the three checkboxes visible on this view;
     * nothing is saved, so getAjustes hides them again the next time it runs with permission "0".
     */
    private void validarClaveDinamica() {
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (input.toString().equals(Variable.claveDinamica)) {
                            mostrarControles();
                        } else {
                            Mensaje.snackBar(Index.contenedor, "Nada, esta no es... :(");
                        }
                    }
                })
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_librofechas, menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_seleccionar_fecha:
                // showDatePickerDialog raises the flag again; onfechaOk loads only while it is
                // raised.
                SW_BUSCANDO = false;
                showDatePickerDialog();
                break;

            case R.id.action_libro_clavedinamica:

                validarClaveDinamica();

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void iniCreateView(View v) {
        tv_fechaHoy = v.findViewById(R.id.tv_id_fechahoy);
        // Placeholder shown until the startup dialog or the date picker writes a real date.
        tv_fechaHoy.setText("??-??-????");
        TextView user = v.findViewById(R.id.tv_gcc_nombre_usuario);
        user.setText(Variable.usuarioNombre);

        tablaInforme = v.findViewById(R.id.tl_informeCliente);
        ll_info = v.findViewById(R.id.ll_info);

        cb_abono = v.findViewById(R.id.cb_abono);
        // Each listener saves its own key at once with apply(), which writes asynchronously;
        // getAjustes reads these same keys back.
        cb_abono.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putBoolean("cb_abono", isChecked);
            editor.apply();
        });

        cb_cancelado = v.findViewById(R.id.cb_cancelado);
        cb_cancelado.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putBoolean("cb_cancelado", isChecked);
            editor.apply();
        });

        cb_prestado = v.findViewById(R.id.cb_prestado);
        cb_prestado.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putBoolean("cb_prestado", isChecked);
            editor.apply();
        });

        cb_resta = v.findViewById(R.id.cb_resta);
        cb_resta.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = Index.sharedPreferences.edit();
            editor.putBoolean("cb_resta", isChecked);
            editor.apply();
        });

    }

    private void showDatePickerDialog() {
        // Raised so the onfechaOk callback of this picker starts a load.
        SW_BUSCANDO = true;
        // Usamos la fecha actual por defecto
        Calendar c = Calendar.getInstance();
        // The picker opens on today's date and reports months 0-based like Calendar.MONTH, which
        // is why onfechaOk adds 1.
        DatePickerDialog datePickerDialog = new DatePickerDialog(ACTIVITY, this::onfechaOk,
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH),
                c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

    }

    public class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String FECHA = String.valueOf(year), MES, DIA;
            if ((month + 1) < 10) {
                MES = "0" + (month + 1);
            } else {
                MES = String.valueOf(month + 1);
            }

            if (day < 10) {
                DIA = "0" + day;
            } else {
                DIA = String.valueOf(day);
            }

            FECHA = String.format("%s-%s-%s", FECHA, MES, DIA);
            tv_fechaHoy.setText(FECHA.trim());

        }

        @Override
        public void onDestroyView() {
            cargarInformeLibroFecha();
            super.onDestroyView();

        }
    }

    /**
     * Builds a year-month-day string with two-digit month and day: month index 2 and day 5 become
     * "03" and "05", joined after the year as "-03-05". The +1 turns the picker's 0-based month
     * into a calendar month before padding.
     */
    public void onfechaOk(DatePicker view, int year, int month, int dayOfMonth) {
        String FECHA = String.valueOf(year), MES, DIA;
        if ((month + 1) < 10) {
            MES = "0" + (month + 1);
        } else {
            MES = String.valueOf(month + 1);
        }

        if (dayOfMonth < 10) {
            DIA = "0" + dayOfMonth;
        } else {
            DIA = String.valueOf(dayOfMonth);
        }
        FECHA = String.format("%s-%s-%s", FECHA, MES, DIA);
        tv_fechaHoy.setText(FECHA.trim());
        // Loads only when the picker was opened through showDatePickerDialog and no load has
        // consumed the flag yet.
        if (SW_BUSCANDO) {
            cargarInformeLibroFecha();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /***************************************
     * CONTROLADOR PARA REQUEST VOLLEY
     **************************************/
    private void cargarInformeLibroFecha() {

        Index.PAGODIADIO_ARRANQUE = false;
        // The table is hidden and the info panel shown until the success path swaps them back, so
        // an error or empty reply leaves the info panel visible.
        tablaInforme.setVisibility(View.GONE);
        ll_info.setVisibility(View.VISIBLE);
        SW_BUSCANDO = false;

        // The dialog cannot be dismissed by back or outside touch; its only button stops the timer
        // and cancels the queued request through CONTROL_REQUEST_CANCEL.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY).iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(
                        (dialog, action) -> {
                            CONTROL_REQUEST_CANCEL();
                        }
                ).build();
        dialogProgress.show();

        Log.w("getInformeLibroFecha", "" + Index.variable.getInformeLibroFecha());
        // POSTs the user id and date to the URL from Index.variable. Both listeners start by
        // stopping the timer and dismissing the progress dialog.
        VolleyRequest postFolio = new VolleyRequest(Request.Method.POST, Index.variable.getInformeLibroFecha(), getParams_LibroFecha(),
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if (dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }
                    try {
                        JSONArray data_all = response.getJSONArray("data");
                        // An empty array is handled like a server error: alert sound, snackbar,
                        // and no table.
                        if (null != data_all && data_all.length() > 0) {
                            Log.i("DATA => ", "[" + data_all + "]");
                            JSONObject data = data_all.getJSONObject(0);
                            // If the first element has id_prestamo "-1", the reply is an error,
                            // and its data_message is shown instead of a table; the other elements
                            // are then ignored.
                            if (data.getString("id_prestamo").equals("-1")) {
                                String errorMsg = data.getString("data_message");
                                // The alert sound plays only when the cb_conf_sonido preference is
                                // on, and it is off by default.
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                    Index.fx.alert();
                                Mensaje.snackBar(Index.contenedor, errorMsg);
                                Log.e("ERROR: data_message", "" + data.getString("data_message"));
                            } else {
                                tablaInforme.setVisibility(View.VISIBLE);
                                ll_info.setVisibility(View.GONE);
                                // cargarMarco empties the table first, so rows from an earlier
                                // load are removed before the new header goes in.
                                cargarMarco();
                                T_COBROS = 0;
                                T_ABONADO = 0;
                                T_PAGADO = 0;
                                T_PRESTADO = 0;
                                T_RESTANTE = 0;
                                // Each element needs cuenta, nombre, monto, total_pagado and
                                // total_prestado. A missing key throws JSONException, which is
                                // caught below after the header and earlier rows are already on
                                // screen.
                                for (int i = 0; i < data_all.length(); i++) {
                                    JSONObject cliente = data_all.getJSONObject(i);
                                    // monto fills the abono column, total_pagado the cancelado
                                    // column and total_prestado the prestado column; resta is
                                    // derived from the last two.
                                    cargarTablaCuerpo(cliente.getInt("cuenta"),
                                            cliente.getString("nombre").toUpperCase(),
                                            cliente.getDouble("monto"),
                                            cliente.getDouble("total_pagado"),
                                            cliente.getDouble("total_prestado"));
                                }
                                // The divider and totals are added after the loop, so the totals
                                // cover every row.
                                cargarMarcoDivision();
                                cargarMarcoTotales();

                                Mensaje.snackBar(Index.contenedor, "Informe cargado");
                            }
                        } else {
                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                                Index.fx.alert();
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.e("cargarClienteBuscado", "DATA:NULL");
                        }
                    } catch (JSONException e1) {
                        // Also reached when the reply has no "data" array at all.
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false))
                            Index.fx.alert();
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e("cargarClienteBuscado", e1.getMessage());
                    }
                }, error -> {
            // Runs for network errors and for timeouts once the retries are used up.
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {
                dialogProgress.dismiss();
            }
            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
            VolleyLog.e("onErrorResponse", error.getMessage());
            // getString throws IllegalStateException when the fragment is no longer attached, so
            // this catch keeps a late error callback from crashing.
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY", "" + e.getMessage());
            }
        });

        // Each attempt waits REQUEST_TIEMPO_ESPERA × 2500 ms, with up to 3 retries. With the
        // default multiplier of 1, Volley doubles the timeout on each retry: a value of 4 gives
        // 10000 ms, then 20000, 40000 and 80000 ms.
        postFolio.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets CONTROL_REQUEST_CANCEL remove the request with cancelAll. Any other request
        // on the shared Index.requestQueue with the same tag is cancelled along with it.
        postFolio.setTag("REQUEST");
        Index.requestQueue.add(postFolio);

        // The flag is raised after queuing, and then a new timer is started; each load creates its
        // own timer.
        _REQUEST_ACTIVA = true;
        CONTROL_REQUEST();

    }

    /**
     * The date is sent exactly as it appears in tv_fechaHoy, so the server receives whatever
     * format onfechaOk or Funciones.fechaCorta wrote there.
     */
    private Map<String, String> getParams_LibroFecha() {
        Map<String, String> params = new HashMap<>();
        params.put("id_usuario", Variable.usuarioId);
        params.put("fecha", tv_fechaHoy.getText().toString());
        Log.i("params => ", params.toString());
        return params;
    }

    /**
     * Builds a thin divider row between the client rows and the totals. Its cells are 4 px tall,
     * white under account and name and red under each enabled amount column.
     */
    private void cargarMarcoDivision() {


        TextView nombreReferencia = new TextView(ACTIVITY);
        TextView cuentaReferencia = new TextView(ACTIVITY);
        TextView abono = new TextView(ACTIVITY);
        TextView cancelado = new TextView(ACTIVITY);
        TextView prestado = new TextView(ACTIVITY);
        TextView resta = new TextView(ACTIVITY);


        cuentaReferencia.setText(" ");
        cuentaReferencia.setTextColor(Color.BLACK);
        cuentaReferencia.setBackgroundColor(Color.WHITE);
        cuentaReferencia.setTypeface(null, Typeface.BOLD);
        cuentaReferencia.setHeight(4);

        nombreReferencia.setText(" ");
        nombreReferencia.setTextColor(Color.BLACK);
        nombreReferencia.setBackgroundColor(Color.WHITE);
        nombreReferencia.setTypeface(null, Typeface.BOLD);
        nombreReferencia.setHeight(4);

        abono.setText(" ");
        abono.setTextColor(Color.BLACK);
        abono.setBackgroundColor(Color.RED);
        abono.setTypeface(null, Typeface.BOLD);
        abono.setHeight(4);

        prestado.setText(" ");
        prestado.setTextColor(Color.BLACK);
        prestado.setBackgroundColor(Color.RED);
        prestado.setTypeface(null, Typeface.BOLD);
        prestado.setHeight(4);

        cancelado.setText(" ");
        cancelado.setTextColor(Color.BLACK);
        cancelado.setBackgroundColor(Color.RED);
        cancelado.setTypeface(null, Typeface.BOLD);
        cancelado.setHeight(4);

        resta.setText(" ");
        resta.setTextColor(Color.BLACK);
        resta.setBackgroundColor(Color.RED);
        resta.setTypeface(null, Typeface.BOLD);
        resta.setHeight(4);

        //Crea fila horizontal
        TableRow r1 = new TableRow(ACTIVITY);
        r1.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
        // The larger bottom padding leaves a gap before the totals row.
        r1.setPadding(0, 1, 0, 10);

        //Agrega columnas a la fila
        r1.addView(cuentaReferencia);

        r1.addView(nombreReferencia);

        // The optional columns go in the order abono, cancelado, prestado, resta. cargarMarco,
        // cargarTablaCuerpo and cargarMarcoTotales use the same order; changing it in one place
        // puts cells under the wrong header.
        if (cb_abono.isChecked()) {
            r1.addView(abono);
        }
        if (cb_cancelado.isChecked()) {
            r1.addView(cancelado);
        }
        if (cb_prestado.isChecked()) {
            r1.addView(prestado);
        }
        if (cb_resta.isChecked()) {
            r1.addView(resta);
        }

        //Finalmente agrega la fila a la tabla
        tablaInforme.addView(r1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

    }

    /**
     * Builds the totals row. The name column shows the row count, so 12 client rows give "12
     * Cobros", and each enabled amount column shows its sum formatted by Variable.formatoDinero.
     */
    private void cargarMarcoTotales() {


        TextView nombreReferencia = new TextView(ACTIVITY);
        TextView cuentaReferencia = new TextView(ACTIVITY);
        TextView abono = new TextView(ACTIVITY);
        TextView cancelado = new TextView(ACTIVITY);
        TextView prestado = new TextView(ACTIVITY);
        TextView resta = new TextView(ACTIVITY);


        cuentaReferencia.setText(" ");
        cuentaReferencia.setTextColor(Color.BLACK);
        cuentaReferencia.setBackgroundColor(Color.WHITE);
        cuentaReferencia.setTypeface(null, Typeface.BOLD);

        // T_COBROS is a double, so the cast prints the count without decimals.
        nombreReferencia.setText((int) T_COBROS + " Cobros");
        nombreReferencia.setTextColor(Color.RED);
        nombreReferencia.setBackgroundColor(Color.WHITE);
        nombreReferencia.setTypeface(null, Typeface.BOLD);

        abono.setText(Variable.formatoDinero.format(T_ABONADO));
        abono.setTextColor(Color.RED);
        abono.setBackgroundColor(Color.WHITE);
        abono.setTypeface(null, Typeface.BOLD);

        cancelado.setText(Variable.formatoDinero.format(T_PAGADO));
        cancelado.setTextColor(Color.RED);
        cancelado.setBackgroundColor(Color.WHITE);
        cancelado.setTypeface(null, Typeface.BOLD);

        prestado.setText(Variable.formatoDinero.format(T_PRESTADO));
        prestado.setTextColor(Color.RED);
        prestado.setBackgroundColor(Color.WHITE);
        prestado.setTypeface(null, Typeface.BOLD);

        // This sum includes negative resta values, even though their rows show dashes instead of
        // the number.
        resta.setText(Variable.formatoDinero.format(T_RESTANTE));
        resta.setTextColor(Color.RED);
        resta.setBackgroundColor(Color.WHITE);
        resta.setTypeface(null, Typeface.BOLD);

        //Crea fila horizontal
        TableRow r1 = new TableRow(ACTIVITY);
        r1.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
        r1.setPadding(0, 1, 0, 10);

        //Agrega columnas a la fila
        r1.addView(cuentaReferencia);

        r1.addView(nombreReferencia);

        if (cb_abono.isChecked()) {
            r1.addView(abono);
        }
        if (cb_cancelado.isChecked()) {
            r1.addView(cancelado);
        }
        if (cb_prestado.isChecked()) {
            r1.addView(prestado);
        }
        if (cb_resta.isChecked()) {
            r1.addView(resta);
        }

        //Finalmente agrega la fila a la tabla
        tablaInforme.addView(r1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));

    }

    /**
     * Builds the header row. removeAllViews makes the header the first row and drops any earlier
     * report.
     */
    private void cargarMarco() {
        tablaInforme.removeAllViews();

        TextView nombreReferencia = new TextView(ACTIVITY);
        TextView cuentaReferencia = new TextView(ACTIVITY);
        TextView abono = new TextView(ACTIVITY);
        TextView cancelado = new TextView(ACTIVITY);
        TextView prestado = new TextView(ACTIVITY);
        TextView resta = new TextView(ACTIVITY);


        cuentaReferencia.setText("CTA");
        cuentaReferencia.setTextColor(Color.BLACK);
        cuentaReferencia.setBackgroundColor(Color.LTGRAY);
        cuentaReferencia.setTypeface(null, Typeface.BOLD);

        nombreReferencia.setText(getString(R.string.nombre_del_cliente).toUpperCase());
        nombreReferencia.setTextColor(Color.BLACK);
        nombreReferencia.setBackgroundColor(Color.LTGRAY);
        nombreReferencia.setTypeface(null, Typeface.BOLD);

        abono.setText(getString(R.string.tab_abono));
        abono.setTextColor(Color.BLACK);
        abono.setBackgroundColor(Color.LTGRAY);
        abono.setTypeface(null, Typeface.BOLD);

        cancelado.setText(getString(R.string.tab_cancelado));
        cancelado.setTextColor(Color.BLACK);
        cancelado.setBackgroundColor(Color.LTGRAY);
        cancelado.setTypeface(null, Typeface.BOLD);

        prestado.setText(getString(R.string.tab_prestado));
        prestado.setTextColor(Color.BLACK);
        prestado.setBackgroundColor(Color.LTGRAY);
        prestado.setTypeface(null, Typeface.BOLD);

        resta.setText(getString(R.string.tab_resta));
        resta.setTextColor(Color.BLACK);
        resta.setBackgroundColor(Color.LTGRAY);
        resta.setTypeface(null, Typeface.BOLD);

        //Crea fila horizontal
        TableRow r1 = new TableRow(ACTIVITY);
        r1.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
        r1.setPadding(0, 5, 0, 5);

        //Agrega columnas a la fila
        r1.addView(cuentaReferencia);

        r1.addView(nombreReferencia);

        if (cb_abono.isChecked()) {
            r1.addView(abono);
        }
        if (cb_cancelado.isChecked()) {
            r1.addView(cancelado);
        }
        if (cb_prestado.isChecked()) {
            r1.addView(prestado);
        }
        if (cb_resta.isChecked()) {
            r1.addView(resta);
        }

        //Finalmente agrega la fila a la tabla
        tablaInforme.addView(r1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Adds one client row and updates the running sums. Account and name are always the first two
     * cells, and the enabled amount columns follow.
     */
    private void cargarTablaCuerpo(int cuenta, String nombre, double abonado, double pagado, double prestado) {

        // With prestado 500000 and pagado 200000, resta is 300000. When pagado is larger, resta is
        // negative: the cell shows "-----", but the negative value still lowers T_RESTANTE.
        double resta = prestado - pagado;
        T_ABONADO += abonado;
        T_PAGADO += pagado;
        T_RESTANTE += resta;
        T_PRESTADO += prestado;
        // T_COBROS is incremented before the parity test, so the first row keeps Color.WHITE,
        // and even rows get the light grey.
        T_COBROS++;

        int color = Color.WHITE;
        if ((T_COBROS % 2) == 0) {
            color = Color.rgb(247, 247, 247);
        }
        //Crea fila horizontal
        TableRow r1 = new TableRow(ACTIVITY);
        r1.setLayoutParams(new TableLayout.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT));
        r1.setBackgroundColor(color);

        r1.setPadding(0, 2, 0, 2);

        //Crea columna celda de texto
        TextView txtName = new TextView(ACTIVITY);
        // Every cell wraps its content, and TableLayout sizes each column to its widest cell, so
        // header, body, divider and totals line up by position.
        txtName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        TextView txtCuenta = new TextView(ACTIVITY);
        txtCuenta.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        TextView txtAbono = new TextView(ACTIVITY);
        txtAbono.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        TextView txtPagado = new TextView(ACTIVITY);
        txtPagado.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        TextView txtRestan = new TextView(ACTIVITY);
        txtRestan.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));
        TextView txtPres = new TextView(ACTIVITY);
        txtPres.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.FILL_PARENT));


        txtName.setTextColor(Color.BLACK);
        txtCuenta.setTextColor(Color.BLACK);
        txtAbono.setTextColor(Color.BLUE);
        txtPagado.setTextColor(Color.BLACK);
        txtPres.setTextColor(Color.BLACK);
        txtRestan.setTextColor(Color.BLACK);

        txtName.setText(nombre);
        txtCuenta.setText(String.valueOf(cuenta));
        txtAbono.setText(Variable.formatoDinero.format(abonado));
        txtPagado.setText(Variable.formatoDinero.format(pagado));
        txtPres.setText(Variable.formatoDinero.format(prestado));

        if (resta < 0) {
            txtRestan.setText("-----");
        } else {
            txtRestan.setText(Variable.formatoDinero.format(resta));
        }

        //Agrega columnas a la fila
        r1.addView(txtCuenta);
        r1.addView(txtName);

        if (cb_abono.isChecked()) {
            r1.addView(txtAbono);
        }
        if (cb_cancelado.isChecked()) {
            r1.addView(txtPagado);
        }
        if (cb_prestado.isChecked()) {
            r1.addView(txtPres);
        }
        if (cb_resta.isChecked()) {
            r1.addView(txtRestan);
        }

        //Finalmente agrega la fila a la tabla
        tablaInforme.addView(r1, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Cancelling here means a response that arrives after the fragment stops is not delivered, and
     * the timer ends on its next tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        CONTROL_REQUEST_CANCEL();
    }

    /**
     * Counts seconds for the active request. A java.util.Timer ticks every 1000 ms, starting at
     * once, on a background thread. Each tick is posted to a Handler created here on the calling
     * UI thread, so the dialog and the toast are touched from that thread.
     */
    private void CONTROL_REQUEST() {

        final Handler handler = new Handler();
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    try {
                        // The tick that finds the flag lowered still runs the rest of the body
                        // once; the counter was reset to 1, so no toast fires on that tick.
                        if (_REQUEST_ACTIVA) {
                            _REQUEST_SEG++;
                        } else {
                            timer.cancel();
                        }

                        dialogProgress.incrementProgress(1);

                        // The counter starts at 1 and the first tick comes at 0 ms, so it reaches
                        // 10 on the ninth tick, about 8 seconds in, and then every 10 seconds
                        // after that.
                        if (_REQUEST_SEG % 10 == 0) {
                            Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Any failure inside a tick is logged here, so the timer keeps running.
                        Log.e("CONTROL_REQUEST", "" + e.getMessage());
                    }
                });
            }
        };
        timer.schedule(timerTask, 0, 1000);

    }

    /**
     * Resets the shared request state. It is called from both listeners, the dialog button and
     * onStop, so it may run more than once for the same request.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }
}
