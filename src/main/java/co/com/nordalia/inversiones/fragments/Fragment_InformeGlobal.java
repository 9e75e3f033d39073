/*
 * Builds an on-screen report of per-user loan and budget figures plus a combined summary, fetched
 * in one POST request. Access depends on Variable.verGlobal: "0" shows only the no-permission
 * panel, and "1" prompts on view creation before cargarInformeGlobal runs. cargarInformeGlobal
 * shows a progress dialog, queues a Volley request tagged "REQUEST" and starts CONTROL_REQUEST, a
 * one-second ticker that shares _REQUEST_ACTIVA and _REQUEST_SEG with CONTROL_REQUEST_CANCEL. On a
 * good response, prepararTablaInforme must run first to clear the table and zero the T_ totals.
 * Then cargarTablaCuerpo adds one block per user and adds to those totals, and cargarTablaPie
 * appends the summary read from them.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.graphics.Typeface.BOLD;

public class Fragment_InformeGlobal extends Fragment {

    /**
     * Assigned in onCreateView and used as the Context for every dialog, TableRow, TextView and
     * Toast built here, so none of those builders can run before onCreateView.
     */
    private Activity ACTIVITY;
    /**
     * Starts as the simple class name; cargarInformeGlobal overwrites it with "class->method", and
     * later log calls in this fragment keep that longer tag.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * True from the moment the request is queued until CONTROL_REQUEST_CANCEL runs; each timer
     * tick reads it to decide whether to keep counting or stop its Timer.
     */
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Tick counter that starts at 1, grows by one per tick while a request is active and goes back
     * to 1 on cancel; its multiples of 10 trigger the slow-connection toast.
     */
    private int _REQUEST_SEG = 1;

    /**
     * Rebuilt on every cargarInformeGlobal call; the response listener, the error listener and the
     * timer ticks all reach this field, so they act on the most recent dialog.
     */
    private MaterialDialog dialogProgress;
    private LinearLayout llInfo;
    private LinearLayout llSinPermiso;
    /**
     * Receives every row this fragment builds; prepararTablaInforme and cargarMarco are the two
     * places that clear it.
     */
    private TableLayout tablaInforme;

    boolean SW_BUSCANDO = false;

    /**
     * Running sums over the user rows of one response: zeroed in prepararTablaInforme, increased
     * in cargarTablaCuerpo, printed in cargarTablaPie. T_PRESTAMOS is a double even though it sums
     * ints, so the footer casts it back to int for display.
     */
    double T_PRESTAMOS = 0,
            T_MONTO_UTILIDAD = 0,
            T_MONTO_TOTAL = 0,
            T_PRESUPUESTO_DISPONIBLE = 0,
            T_RMONTO_PRESTADO = 0,
            T_PRESUPUESTO_TOTAL = 0;
    /**
     * Counts cargarTablaCuerpo calls since the last reset, which is the number of users shown in
     * the footer.
     */
    int T_USUARIOS = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching (false), leaving attachment to the framework since this view
        // is returned.
        View view = inflater.inflate(R.layout.fragment_informeglobal, container, false);
        ACTIVITY = getActivity();

        // Runs after ACTIVITY is set and before the view is returned, so the panel and table
        // fields are ready when onViewCreated and menu callbacks use them.
        iniCreateView(view);

        return view;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not invoke onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment, so the refresh item would not exist.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the exact value "1" offers the load prompt. Any other value except "0" still leaves
        // the info panel visible from iniCreateView, but no prompt appears, so the user must use
        // the menu item to load.
        if(Variable.verGlobal.equals("1")){
            new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.app_name)
                    .content("Cargar informe global de usuarios")
                    .positiveText(R.string.aceptar)
                    .positiveColorRes(R.color.Green)
                    .negativeText(R.string.cerrar)
                    .onPositive((dialog, which) -> cargarInformeGlobal())
                    .onNegative((dialog, which) -> {})
                    .show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Calls super first, then inflates this fragment's menu resource into the shared menu.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_informeglobal, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled; any other item falls through to the super call below.
        if (item.getItemId() == R.id.action_informeglobal_actualizarvista) {
            // Re-checks permission on every tap rather than relying on the state set at view
            // creation. With "0" it shows a message and switches to the no-permission panel, so no
            // request is sent.
            if (Variable.verGlobal.equals("0")) {
                Mensaje.snackBar(Index.contenedor, "No tiene permisos de esta sesi\u00f3n");
                llInfo.setVisibility(View.GONE);
                llSinPermiso.setVisibility(View.VISIBLE);
            } else {
                cargarInformeGlobal();
            }
        }

        // Returns the super result even when the refresh item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a numeric-keypad input dialog that accepts 4 to 6 characters and compares the entry
     * with Variable.claveDinamica. A match reveals the table through mostrarControles, and
     * anything else only shows a snackbar.
     */
    private void validarClaveDinamica() {
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave din\u00e1mica")
                .content("Ingrese la clave din\u00e1mica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave din\u00e1mica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The comparison is exact string equality, so leading zeros or extra
                        // spaces make the key fail.
                        if (input.toString().equals(Variable.claveDinamica)) {
                            mostrarControles();
                        } else {
                            Mensaje.snackBar(Index.contenedor, "Nada, esta no es... :(");
                        }
                    }
                }).show();
    }

    /**
     * Looks up the two panels and the table, then chooses which panel is visible from
     * Variable.verGlobal.
     */
    private void iniCreateView(View view) {
        llSinPermiso = view.findViewById(R.id.llSinPermiso);
        llInfo = view.findViewById(R.id.ll_info);
        tablaInforme = view.findViewById(R.id.tl_informeCliente);

        // Logs the permission value under a fixed tag at verbose level.
        Log.v("Variable.verGlobal", Variable.verGlobal);

        // Only "0" hides the info panel; every other value, including unexpected ones, shows it
        // and hides the no-permission panel.
        if (Variable.verGlobal.equals("0")) {
            llInfo.setVisibility(View.GONE);
            llSinPermiso.setVisibility(View.VISIBLE);
        } else {
            llInfo.setVisibility(View.VISIBLE);
            llSinPermiso.setVisibility(View.GONE);
        }
    }

    /**
     * Switches to the no-permission state, the same visibility pair used for "0" in iniCreateView
     * and onOptionsItemSelected.
     */
    private void ocultarControles() {
        llInfo.setVisibility(View.GONE);
        llSinPermiso.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the no-permission panel and shows the table, but leaves llInfo in whatever state it
     * already had.
     */
    private void mostrarControles() {
        llSinPermiso.setVisibility(View.GONE);
        tablaInforme.setVisibility(View.VISIBLE);
    }

    /**
     * Must run before the first cargarTablaCuerpo of a response. Without it, rows from an earlier
     * load would stay in the table and the T_ totals would keep adding to the old sums.
     */
    private void prepararTablaInforme() {
        llInfo.setVisibility(View.GONE);
        llSinPermiso.setVisibility(View.GONE);
        tablaInforme.setVisibility(View.VISIBLE);
        // Removes every row, including any header row added by cargarMarco.
        tablaInforme.removeAllViews();

        T_USUARIOS = 0;
        // A chained assignment, so all six double totals are set to 0 in one statement.
        T_PRESUPUESTO_TOTAL = T_RMONTO_PRESTADO = T_PRESUPUESTO_DISPONIBLE = T_MONTO_TOTAL = T_MONTO_UTILIDAD = T_PRESTAMOS = 0;
    }

    private void cargarInformeGlobal() {
        // The anonymous subclass's getEnclosingMethod returns this method, so TAG becomes the
        // class name followed by "->cargarInformeGlobal".
        TAG = this.getClass().getSimpleName() + "->" + new Object() {
        }.getClass().getEnclosingMethod().getName();
        SW_BUSCANDO = false;

        // The dialog cannot be dismissed by back or an outside tap. Its single button, labeled
        // cancel, is the user's way to stop the wait, and it calls CONTROL_REQUEST_CANCEL to drop
        // the queued request and stop the ticker.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.preparando_informe_global)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        // Shown before the request is queued, so it is on screen by the time either listener
        // checks isShowing.
        dialogProgress.show();

        // Sends the parameters from getParamsCID to the report URL. The next two lambdas are the
        // success listener, which gets a JSON object, and the error listener.
        VolleyRequest volleyRequest = new VolleyRequest(Request.Method.POST, Index.variable.getInformeGlobal(),
                getParamsCID(),
                response -> {
                    // Clears the active flag and cancels anything still tagged "REQUEST". The
                    // ticker then stops on its next tick instead of running on after the answer.
                    CONTROL_REQUEST_CANCEL();

                    // The isShowing check prevents dismissing a dialog that is already closed, for
                    // example after the cancel button.
                    if (dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }

                    try {
                        // The reply must have a "data" array; if it is missing, getJSONArray
                        // throws and the catch below shows the JSON error message.
                        JSONArray JAR_RESPONSE = response.getJSONArray("data");

                        // An empty array is treated as a server error, handled in the else branch,
                        // and the current table is left untouched.
                        if (JAR_RESPONSE.length() > 0) {
                            JSONObject objeto = JAR_RESPONSE.getJSONObject(0);

                            // Only the first element is checked for the error marker. When its id
                            // is "-1", the server's data_message is shown and the previous table
                            // stays on screen.
                            if (objeto.getString("id").equals("-1")) {
                                Log.e(TAG, "........FALSE");

                                String data_message = objeto.getString("data_message");

                                // The alert sound plays only when the "cb_conf_sonido" preference
                                // is on; it defaults to off when the key has never been set.
                                if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                    Index.fx.alert();
                                }

                                Mensaje.snackBar(Index.contenedor, data_message);

                                Log.e("ERROR SQL", "" + objeto.getString("data_message"));
                            } else {
                                // Clears the table and totals only after the reply is known to
                                // hold data, so an error reply never wipes an earlier report.
                                prepararTablaInforme();

                                // Each element becomes one user block. If a field is missing or
                                // has the wrong type partway through, the JSONException ends the
                                // loop, blocks already added stay, and the footer is not drawn.
                                for (int i = 0; i < JAR_RESPONSE.length(); i++) {
                                    objeto = JAR_RESPONSE.getJSONObject(i);

                                    Log.i("item " + i, objeto.getString("id") + " : " + objeto.getString("usuario"));

                                    // Arguments are passed in the parameter order
                                    // cargarTablaCuerpo declares; total_prestamos is read as an
                                    // int and the rest as doubles.
                                    cargarTablaCuerpo(
                                            objeto.getString("usuario"),
                                            objeto.getDouble("presupuesto_disponible"),
                                            objeto.getDouble("monto_prestado"),
                                            objeto.getDouble("presupuesto_total"),
                                            objeto.getInt("total_prestamos"),
                                            objeto.getDouble("monto_utilidad"),
                                            objeto.getDouble("monto_total")
                                    );

                                }

                                // Runs once after every user has been added, so the totals it
                                // prints include every element of the array.
                                cargarTablaPie();

                            }
                        } else {
                            // Empty data array: logs it, optionally plays the alert, and shows the
                            // generic server-error text.
                            Log.i(TAG, "DATA:NULL");

                            if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                                Index.fx.alert();
                            }

                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                        }

                    } catch (JSONException e) {
                        // Malformed or incomplete JSON shows a distinct message, separate from
                        // both the empty-array case and the network-error case.
                        if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                            Index.fx.alert();
                        }

                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));

                        Log.e(TAG, e.getMessage());
                    }
                },
                e -> {
                    // Same cleanup order as on success: stop the ticker state and cancel the
                    // tagged requests first, then close the dialog.
                    CONTROL_REQUEST_CANCEL();

                    if (dialogProgress.isShowing()) {
                        dialogProgress.dismiss();
                    }

                    if (Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {
                        Index.fx.alert();
                    }

                    VolleyLog.e(TAG, e.getMessage());

                    // getString needs the fragment to be attached. Any exception from building or
                    // showing the message is only logged, so a late error callback does not
                    // propagate further.
                    try {
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                    } catch (Exception er) {
                        Log.e("Exception TRY", "" + er.getMessage());
                    }
                });

        // The timeout in milliseconds is REQUEST_TIEMPO_ESPERA × 2500, for example 4 gives 10000
        // ms. Zero retries means one attempt only, so the backoff multiplier never applies.
        volleyRequest.setRetryPolicy(
                new DefaultRetryPolicy(
                        Variable.REQUEST_TIEMPO_ESPERA * 2500,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );
        // The tag ties this request to CONTROL_REQUEST_CANCEL, which cancels by the same "REQUEST"
        // string, including any other request in the shared queue with that tag.
        volleyRequest.setTag("REQUEST");
        Index.requestQueue.add(volleyRequest);
        // Set after queueing and before the ticker starts, so the first tick already sees an
        // active request and starts counting.
        _REQUEST_ACTIVA = true;

        // Starts a new Timer on every load; each Timer stops itself once it sees the flag cleared.
        CONTROL_REQUEST();
    }

    /**
     * The request body has a single field, id_usuario, taken from Variable.usuarioId when the
     * request is built.
     */
    private Map<String, String> getParamsCID() {
        Map<String, String> parametros = new HashMap<>();

        parametros.put("id_usuario", Variable.usuarioId);

        return parametros;

    }

    /**
     * Cuts a value toward zero at the given number of decimals instead of rounding it: 12.3456
     * with 2 gives floor(1234.56)/100 = 12.34.
     */
    private double Truncar(double monto, int numero_decimal) {
        if (monto > 0) {
            // Positive amounts use floor, which moves toward zero for values above zero.
            return (Math.floor(monto * Math.pow(10, numero_decimal)) / Math.pow(10, numero_decimal));
        } else {
            // Zero and negative amounts use ceil, which also moves toward zero: -12.3456 with 2
            // gives ceil(-1234.56)/100 = -12.34, and 0 stays 0.
            return (Math.ceil(monto * Math.pow(10, numero_decimal)) / Math.pow(10, numero_decimal));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen clears the active flag, resets the counter and cancels the tagged
        // request, so the listeners do not run for a request dropped here.
        CONTROL_REQUEST_CANCEL();
    }

    // Cada segundo avanza el progreso y, cada 10 segundos, avisa de conexión lenta
    private void CONTROL_REQUEST() {
        // The no-argument Handler binds to the calling thread's Looper. Here that is the UI thread
        // of the dialog and menu callbacks, so the posted work can touch the dialog and show
        // toasts.
        final Handler handler = new Handler();
        // A fresh Timer per call; it runs its tasks on its own background thread, which is why
        // each tick is posted to the handler.
        final Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                // Moves each tick from the Timer thread to the handler's thread, so the dialog and
                // Toast calls run on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // While active the counter grows. Once inactive, the Timer is
                            // cancelled, but this last tick still finishes the lines below.
                            if (_REQUEST_ACTIVA) {
                                _REQUEST_SEG++;
                            } else {
                                // Cancelling inside a tick stops later runs; ticks already posted
                                // to the handler may still execute once.
                                timer.cancel();
                            }

                            // Runs on every tick, including the final one after cancellation.
                            dialogProgress.incrementProgress(1);

                            // Counter values: the first tick at 0 s makes it 2, so it first
                            // reaches 10 on the ninth tick (about 8 s) and then every ten ticks.
                            // After a cancel it is back at 1, so the final tick shows no toast.
                            if (_REQUEST_SEG % 10 == 0) {
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Any failure inside a tick is logged so it does not escape the posted
                            // Runnable.
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        };
        // Zero initial delay and a 1000 ms period, so the first tick comes at once and later ones
        // one second apart.
        timer.schedule(doAsynchronousTask, 0, 1000);
    }

    /**
     * Shared by the cancel button, both listeners and onStop, and safe to call repeatedly: it only
     * resets the two fields and cancels by tag.
     */
    private void CONTROL_REQUEST_CANCEL() {
        _REQUEST_ACTIVA = false;
        _REQUEST_SEG = 1;

        // Cancels every request in the shared queue tagged "REQUEST", not only the one started by
        // this fragment.
        Index.requestQueue.cancelAll("REQUEST");
    }

    /**
     * Clears the table and adds one bold grey header row holding CTA, client name, abono and
     * cancelado cells, in that order.
     */
    private void cargarMarco() {
        tablaInforme.removeAllViews();
        TextView tv_cta = new TextView(ACTIVITY);
        TextView tv_nombre = new TextView(ACTIVITY);
        TextView tv_abono = new TextView(ACTIVITY);
        TextView tv_cancelado = new TextView(ACTIVITY);
        TextView tv_prestado = new TextView(ACTIVITY);
        TextView tv_resta = new TextView(ACTIVITY);

        tv_cta.setText("CTA");
        tv_cta.setTextColor(Color.BLACK);
        tv_cta.setBackgroundColor(Color.LTGRAY);
        tv_cta.setTypeface(null, BOLD);

        tv_nombre.setText(getString(R.string.nombre_del_cliente).toUpperCase());
        tv_nombre.setTextColor(Color.BLACK);
        tv_nombre.setBackgroundColor(Color.LTGRAY);
        tv_nombre.setTypeface(null, BOLD);

        tv_abono.setText(getString(R.string.tab_abono));
        tv_abono.setTextColor(Color.BLACK);
        tv_abono.setBackgroundColor(Color.LTGRAY);
        tv_abono.setTypeface(null, BOLD);

        tv_cancelado.setText(getString(R.string.tab_cancelado));
        tv_cancelado.setTextColor(Color.BLACK);
        tv_cancelado.setBackgroundColor(Color.LTGRAY);
        tv_cancelado.setTypeface(null, BOLD);

        tv_prestado.setText(getString(R.string.tab_prestado));
        tv_prestado.setTextColor(Color.BLACK);
        tv_prestado.setBackgroundColor(Color.LTGRAY);
        tv_prestado.setTypeface(null, BOLD);

        tv_resta.setText(getString(R.string.tab_resta));
        tv_resta.setTextColor(Color.BLACK);
        tv_resta.setBackgroundColor(Color.LTGRAY);
        tv_resta.setTypeface(null, BOLD);

        // MATCH_PARENT on both axes is set here and again in addView below; the params passed to
        // addView are the ones the table keeps.
        TableRow tableRow = new TableRow(ACTIVITY);
        tableRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow.setPadding(0, 5, 0, 5);
        // Cells fill left to right in addView order, which sets the column order of the header.
        tableRow.addView(tv_cta);
        tableRow.addView(tv_nombre);
        tableRow.addView(tv_abono);
        tableRow.addView(tv_cancelado);

        tablaInforme.addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Adds one user's figures to the running totals, then appends a seven-row block: a name row
     * followed by six label/value rows. It depends on prepararTablaInforme having reset the totals
     * for the current response.
     */
    private void cargarTablaCuerpo(final String usuario,
                                   double monto_presupuesto_disponible,
                                   double monto_prestado,
                                   double presupuesto_total,
                                   int total_prestamos,
                                   double monto_utilidad,
                                   double monto_total
    ) {
        // Totals are updated before any view is built, so each call adds to the footer sums once,
        // whether or not the rows render.
        T_PRESTAMOS += total_prestamos;
        T_MONTO_UTILIDAD += monto_utilidad;
        T_MONTO_TOTAL += monto_total;
        T_PRESUPUESTO_DISPONIBLE += monto_presupuesto_disponible;
        T_RMONTO_PRESTADO += monto_prestado;
        T_PRESUPUESTO_TOTAL += presupuesto_total;
        // One increment per call, so the footer user count equals the number of array elements
        // processed.
        T_USUARIOS++;

        // White background with extra vertical padding sets the name row apart from the tighter
        // detail rows below it.
        TableRow tableRow_usuario = new TableRow(ACTIVITY);
        tableRow_usuario.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_usuario.setBackgroundColor(Color.WHITE);
        tableRow_usuario.setPadding(0, 20, 0, 20);

        TextView tv_usuario = new TextView(ACTIVITY);
        tv_usuario.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_usuario.setTextColor(Color.BLACK);
        tv_usuario.setBackgroundColor(Color.LTGRAY);
        tv_usuario.setTypeface(null, BOLD);
        tv_usuario.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_usuario.setPadding(5, 5, 5, 5);
        // String.valueOf turns a null name into the text "null" before upper-casing, instead of
        // failing.
        tv_usuario.setText(String.valueOf(usuario).toUpperCase());

        // The cast works only because TableRow.LayoutParams were set just above; without that call
        // getLayoutParams would return null here.
        TableRow.LayoutParams params_usuario = (TableRow.LayoutParams) tv_usuario.getLayoutParams();
        // A span of 2 lets the name cover both the label and the value column of the two-cell
        // detail rows below.
        params_usuario.span = 2;
        tv_usuario.setLayoutParams(params_usuario);

        tableRow_usuario.addView(tv_usuario);

        //PRESTAMOS ACTIVOS
        TableRow tableRow_prestamos_activos = new TableRow(ACTIVITY);
        tableRow_prestamos_activos.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_prestamos_activos.setBackgroundColor(Color.WHITE);
        tableRow_prestamos_activos.setPadding(0, 2, 0, 2);

        TextView tv_detalle_prestamos_activos = new TextView(ACTIVITY);
        tv_detalle_prestamos_activos.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_prestamos_activos
                .setText("Prestamos activos");
        tv_detalle_prestamos_activos.setPadding(10, 5, 0, 5);

        TextView tv_respuesta_prestamos_activos = new TextView(ACTIVITY);
        tv_respuesta_prestamos_activos.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_prestamos_activos
                .setText(String.valueOf(total_prestamos));
        // Value cells are right-aligned and bold with 20 px right padding, so numbers line up
        // against the table's right edge.
        tv_respuesta_prestamos_activos.setGravity(Gravity.END);
        tv_respuesta_prestamos_activos.setTypeface(null, BOLD);
        tv_respuesta_prestamos_activos.setPadding(10, 5, 20, 5);

        tableRow_prestamos_activos.addView(tv_detalle_prestamos_activos);
        tableRow_prestamos_activos.addView(tv_respuesta_prestamos_activos);

        //PRESUPUESTO_DISPONIBLE
        TableRow tableRow_presupuesto_disponible = new TableRow(ACTIVITY);
        tableRow_presupuesto_disponible.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_presupuesto_disponible.setBackgroundColor(Color.WHITE);
        tableRow_presupuesto_disponible.setPadding(0, 2, 0, 2);

        TextView tv_detalle_presupuesto_disponible = new TextView(ACTIVITY);
        tv_detalle_presupuesto_disponible.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_presupuesto_disponible
                .setText("Presupuesto disponible");
        tv_detalle_presupuesto_disponible.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_presupuesto_disponible = new TextView(ACTIVITY);
        tv_respuesta_presupuesto_disponible.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        // Money values go through the shared formatter in Variable; only the loan count is plain
        // integer text.
        tv_respuesta_presupuesto_disponible
                .setText(Variable.formatoDinero.format(monto_presupuesto_disponible));
        tv_respuesta_presupuesto_disponible.setGravity(Gravity.END);
        tv_respuesta_presupuesto_disponible.setTypeface(null, BOLD);
        tv_respuesta_presupuesto_disponible.setPadding(10, 2, 20, 2);

        tableRow_presupuesto_disponible.addView(tv_detalle_presupuesto_disponible);
        tableRow_presupuesto_disponible.addView(tv_respuesta_presupuesto_disponible);

        //PRESUPUESTO_PRESTADO
        TableRow tableRow_presupuesto_prestado = new TableRow(ACTIVITY);
        tableRow_presupuesto_prestado.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_presupuesto_prestado.setBackgroundColor(Color.WHITE);
        tableRow_presupuesto_prestado.setPadding(0, 2, 0, 2);

        TextView tv_detalle_presupuesto_prestado = new TextView(ACTIVITY);
        tv_detalle_presupuesto_prestado.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_presupuesto_prestado
                .setText("Monto prestado");
        tv_detalle_presupuesto_prestado.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_presupuesto_prestado = new TextView(ACTIVITY);
        tv_respuesta_presupuesto_prestado.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_presupuesto_prestado
                .setText(Variable.formatoDinero.format(monto_prestado));
        tv_respuesta_presupuesto_prestado.setGravity(Gravity.END);
        tv_respuesta_presupuesto_prestado.setTypeface(null, BOLD);
        tv_respuesta_presupuesto_prestado.setPadding(10, 2, 20, 2);

        tableRow_presupuesto_prestado.addView(tv_detalle_presupuesto_prestado);
        tableRow_presupuesto_prestado.addView(tv_respuesta_presupuesto_prestado);

        //MONTO UTILIDAD
        TableRow tableRow_monto_utilidad = new TableRow(ACTIVITY);
        tableRow_monto_utilidad.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_monto_utilidad.setBackgroundColor(Color.WHITE);
        tableRow_monto_utilidad.setPadding(0, 2, 0, 2);

        TextView tv_detalle_monto_utilidad = new TextView(ACTIVITY);
        tv_detalle_monto_utilidad.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_monto_utilidad
                .setText("Utilidad (intereses)");
        tv_detalle_monto_utilidad.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_monto_utilidad = new TextView(ACTIVITY);
        tv_respuesta_monto_utilidad.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_monto_utilidad
                .setText(Variable.formatoDinero.format(monto_utilidad));
        tv_respuesta_monto_utilidad.setGravity(Gravity.END);
        tv_respuesta_monto_utilidad.setTypeface(null, BOLD);
        tv_respuesta_monto_utilidad.setPadding(10, 2, 20, 2);

        tableRow_monto_utilidad.addView(tv_detalle_monto_utilidad);
        tableRow_monto_utilidad.addView(tv_respuesta_monto_utilidad);

        //MONTO TOTAL
        TableRow tableRow_monto_total = new TableRow(ACTIVITY);
        tableRow_monto_total.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_monto_total.setBackgroundColor(Color.WHITE);
        tableRow_monto_total.setPadding(0, 2, 0, 2);

        TextView tv_detalle_monto_total = new TextView(ACTIVITY);
        tv_detalle_monto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_monto_total
                .setText("Monto prestado + utilidad");
        tv_detalle_monto_total.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_monto_total = new TextView(ACTIVITY);
        tv_respuesta_monto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_monto_total
                .setText(Variable.formatoDinero.format(monto_total));
        tv_respuesta_monto_total.setGravity(Gravity.END);
        tv_respuesta_monto_total.setTypeface(null, BOLD);
        tv_respuesta_monto_total.setPadding(10, 2, 20, 2);

        tableRow_monto_total.addView(tv_detalle_monto_total);
        tableRow_monto_total.addView(tv_respuesta_monto_total);

        //PRESUPUESTO TOTAL
        TableRow tableRow_presupuesto_total = new TableRow(ACTIVITY);
        tableRow_presupuesto_total.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_presupuesto_total.setBackgroundColor(Color.WHITE);
        tableRow_presupuesto_total.setPadding(0, 2, 0, 2);

        TextView tv_detalle_presupuesto_total = new TextView(ACTIVITY);
        tv_detalle_presupuesto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_presupuesto_total
                .setText("Presupuesto total");
        tv_detalle_presupuesto_total.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_presupuesto_total = new TextView(ACTIVITY);
        tv_respuesta_presupuesto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_presupuesto_total
                .setText(Variable.formatoDinero.format(presupuesto_total));
        tv_respuesta_presupuesto_total.setGravity(Gravity.END);
        tv_respuesta_presupuesto_total.setTypeface(null, BOLD);
        tv_respuesta_presupuesto_total.setPadding(10, 2, 20, 2);

        tableRow_presupuesto_total.addView(tv_detalle_presupuesto_total);
        tableRow_presupuesto_total.addView(tv_respuesta_presupuesto_total);

        //AGREGANDO USUARIO
        tablaInforme.addView(tableRow_usuario, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

        //AGREGANDO DETALLE
        tablaInforme.addView(tableRow_prestamos_activos, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        // Rows are added in a fixed order, so each user's block reads: name, active loans,
        // available budget, lent amount, profit, lent plus profit, total budget.
        tablaInforme.addView(tableRow_presupuesto_disponible, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_presupuesto_prestado, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_monto_utilidad, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_monto_total, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_presupuesto_total, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Appends the summary block after all user blocks, using the T_ totals collected during this
     * response. If no user rows were added since the last reset, it prints zeros.
     */
    private void cargarTablaPie() {

        //RESUMEN TOTAL
        TableRow tableRow_resumen_total = new TableRow(ACTIVITY);
        tableRow_resumen_total.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_resumen_total.setBackgroundColor(Color.WHITE);
        tableRow_resumen_total.setPadding(0, 20, 0, 20);

        TextView tv_lbl_resumen_total = new TextView(ACTIVITY);
        tv_lbl_resumen_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_lbl_resumen_total.setTextColor(Color.WHITE);
        tv_lbl_resumen_total.setBackgroundColor(Color.BLACK);
        tv_lbl_resumen_total.setTypeface(null, BOLD);
        tv_lbl_resumen_total.setGravity(Gravity.CENTER_HORIZONTAL);
        tv_lbl_resumen_total.setPadding(5, 20, 10, 20);
        // The literal is already upper case, so toUpperCase leaves it unchanged.
        tv_lbl_resumen_total.setText("RESUMEN TOTAL".toUpperCase());

        // The same span-2 pattern as the user name row, so the black title bar covers both
        // columns.
        TableRow.LayoutParams params_resumen_total = (TableRow.LayoutParams) tv_lbl_resumen_total.getLayoutParams();
        params_resumen_total.span = 2;
        tv_lbl_resumen_total.setLayoutParams(params_resumen_total);

        tableRow_resumen_total.addView(tv_lbl_resumen_total);

        //USUARIOS
        TableRow tableRow_usuarios = new TableRow(ACTIVITY);
        tableRow_usuarios.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_usuarios.setBackgroundColor(Color.LTGRAY);
        // The 30 px top padding on the first grey row, with the 30 px bottom padding on the last,
        // frames the summary as one block.
        tableRow_usuarios.setPadding(0, 30, 0, 2);

        TextView tv_detalle_usuarios = new TextView(ACTIVITY);
        tv_detalle_usuarios.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_usuarios
                .setText("Usuarios/Cobradores");
        tv_detalle_usuarios.setPadding(10, 5, 0, 5);

        TextView tv_respuesta_usuarios = new TextView(ACTIVITY);
        tv_respuesta_usuarios.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_usuarios
                .setText(String.valueOf(T_USUARIOS));
        tv_respuesta_usuarios.setGravity(Gravity.END);
        tv_respuesta_usuarios.setTypeface(null, BOLD);
        tv_respuesta_usuarios.setPadding(10, 5, 20, 5);

        tableRow_usuarios.addView(tv_detalle_usuarios);
        tableRow_usuarios.addView(tv_respuesta_usuarios);

        //PRESTAMOS ACTIVOS
        TableRow tableRow_prestamos_activos = new TableRow(ACTIVITY);
        tableRow_prestamos_activos.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_prestamos_activos.setBackgroundColor(Color.LTGRAY);
        tableRow_prestamos_activos.setPadding(0, 2, 0, 2);

        TextView tv_detalle_prestamos_activos = new TextView(ACTIVITY);
        tv_detalle_prestamos_activos.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_prestamos_activos
                .setText("Prestamos activos");
        tv_detalle_prestamos_activos.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_prestamos_activos = new TextView(ACTIVITY);
        tv_respuesta_prestamos_activos.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        // The (int) cast drops the ".0" a double would print, so sums of 3 and 5 display as "8"
        // rather than "8.0".
        tv_respuesta_prestamos_activos
                .setText(String.valueOf((int) T_PRESTAMOS));
        tv_respuesta_prestamos_activos.setGravity(Gravity.END);
        tv_respuesta_prestamos_activos.setTypeface(null, BOLD);
        tv_respuesta_prestamos_activos.setPadding(10, 2, 20, 2);

        tableRow_prestamos_activos.addView(tv_detalle_prestamos_activos);
        tableRow_prestamos_activos.addView(tv_respuesta_prestamos_activos);

        //PRESUPUESTO_DISPONIBLE
        TableRow tableRow_presupuesto_disponible = new TableRow(ACTIVITY);
        tableRow_presupuesto_disponible.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_presupuesto_disponible.setBackgroundColor(Color.LTGRAY);
        tableRow_presupuesto_disponible.setPadding(0, 2, 0, 2);

        TextView tv_detalle_presupuesto_disponible = new TextView(ACTIVITY);
        tv_detalle_presupuesto_disponible.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_presupuesto_disponible
                .setText("Presupuesto disponible");
        tv_detalle_presupuesto_disponible.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_presupuesto_disponible = new TextView(ACTIVITY);
        tv_respuesta_presupuesto_disponible.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_presupuesto_disponible
                .setText(Variable.formatoDinero.format(T_PRESUPUESTO_DISPONIBLE));
        tv_respuesta_presupuesto_disponible.setGravity(Gravity.END);
        tv_respuesta_presupuesto_disponible.setTypeface(null, BOLD);
        tv_respuesta_presupuesto_disponible.setPadding(10, 2, 20, 2);

        tableRow_presupuesto_disponible.addView(tv_detalle_presupuesto_disponible);
        tableRow_presupuesto_disponible.addView(tv_respuesta_presupuesto_disponible);

        //MONTO TOTAL
        TableRow tableRow_monto_total = new TableRow(ACTIVITY);
        tableRow_monto_total.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_monto_total.setBackgroundColor(Color.LTGRAY);
        tableRow_monto_total.setPadding(0, 2, 0, 2);

        TextView tv_detalle_monto_total = new TextView(ACTIVITY);
        tv_detalle_monto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_monto_total
                .setText("Monto prestado + utilidad");
        tv_detalle_monto_total.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_monto_total = new TextView(ACTIVITY);
        tv_respuesta_monto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_monto_total
                .setText(Variable.formatoDinero.format(T_MONTO_TOTAL));
        tv_respuesta_monto_total.setGravity(Gravity.END);
        tv_respuesta_monto_total.setTypeface(null, BOLD);
        tv_respuesta_monto_total.setPadding(10, 2, 20, 2);

        tableRow_monto_total.addView(tv_detalle_monto_total);
        tableRow_monto_total.addView(tv_respuesta_monto_total);

        //PRESUPUESTO TOTAL
        TableRow tableRow_presupuesto_total = new TableRow(ACTIVITY);
        tableRow_presupuesto_total.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tableRow_presupuesto_total.setBackgroundColor(Color.LTGRAY);
        // Larger bottom padding closes the grey summary block.
        tableRow_presupuesto_total.setPadding(0, 2, 0, 30);

        TextView tv_detalle_presupuesto_total = new TextView(ACTIVITY);
        tv_detalle_presupuesto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_detalle_presupuesto_total
                .setText("Presupuesto total");
        tv_detalle_presupuesto_total.setPadding(10, 2, 0, 2);

        TextView tv_respuesta_presupuesto_total = new TextView(ACTIVITY);
        tv_respuesta_presupuesto_total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT));
        tv_respuesta_presupuesto_total
                .setText(Variable.formatoDinero.format(T_PRESUPUESTO_TOTAL));
        tv_respuesta_presupuesto_total.setGravity(Gravity.END);
        tv_respuesta_presupuesto_total.setTypeface(null, BOLD);
        tv_respuesta_presupuesto_total.setPadding(10, 2, 20, 2);

        tableRow_presupuesto_total.addView(tv_detalle_presupuesto_total);
        tableRow_presupuesto_total.addView(tv_respuesta_presupuesto_total);

        // The footer shows the title, user count, active loans, available budget, lent plus profit
        // and total budget; these rows go after every user block already in the table.
        tablaInforme.addView(tableRow_resumen_total, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_usuarios, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_prestamos_activos, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_presupuesto_disponible, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_monto_total, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        tablaInforme.addView(tableRow_presupuesto_total, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

    }

}
