/*
 * Drives the daily-collection screen: it pulls a loan from the server, either the next one on the
 * collector's route or one picked through a search screen, and fills the form with amounts, dates
 * and days ahead or behind. From that form it posts payments, skipped payments, refinancing,
 * discounts and added days back to the server. Every server call follows one pattern: it builds a
 * blocking progress dialog, posts a VolleyRequest tagged "REQUEST" to Index.requestQueue, sets
 * requestActiva and starts CONTROL_REQUEST's one-second ticker, and its handlers call
 * CONTROL_REQUEST_CANCEL first and then dismiss the dialog. Loaded values live only in the
 * TextViews, and later actions parse them back from there, so a loan must be loaded before saving,
 * refinancing, discounting or adding days. Opening the screen first makes sure today's cash box is
 * closed, using a cached date and collector name or a server query, before any client is loaded.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.BuscarClientesPagoDiario;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.activitys.ListarPrestamos;
import co.com.nordalia.inversiones.activitys.ModificarPagoDiario;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fragment_PagoDiario extends Fragment {
    /**
     * Starts as the class name but is overwritten with the running method's name by
     * cargarClienteBuscado, isCajaCerrada, cargarSiguienteCliente, rqGuardarPago,
     * rqRefinanciarPrestamo and diasExcedentesAgregar, so a log line carries the name of whichever
     * of those ran last, not necessarily the one that logged.
     */
    private String TAG                              = getClass().getSimpleName();
    /**
     * Sent to the server only as the "extra" field in getParamsRP. It becomes "Refinanciar" when
     * refinancing, "Descuento" after a discount and "Dias muertos" when adding days, and goes back
     * to "Pago Diario" after a refinance succeeds. A "Descuento" or "Dias muertos" value therefore
     * only leaves the device if a refinance follows before it is reset.
     */
    private String tagExtra                         = "Pago Diario";
    /**
     * Captured in onCreateView and used as the Context for every dialog, toast, intent and system
     * service in this class; it is assigned only when inflation returned a view.
     */
    private Activity ACTIVITY;
    private SharedPreferences sharedPreferences;
    private ImageView ivSaltar;
    /**
     * Holds the client returned by BuscarClientesPagoDiario; getParamsCCS reads its id and
     * account, so cargarClienteBuscado can only run after onActivityResult has filled this field.
     */
    private BuscarDato dato;
    /**
     * One field shared by every request: each request method replaces it with a new dialog, and
     * both the Volley handlers and the CONTROL_REQUEST ticker act on whatever dialog it points to
     * at that moment.
     */
    private MaterialDialog dialogProgress;
    /**
     * True while a request is in flight. CONTROL_REQUEST keeps counting seconds while it stays
     * true and cancels its own Timer on the first tick after CONTROL_REQUEST_CANCEL sets it to
     * false.
     */
    private Boolean requestActiva                   =false;
    /**
     * Seconds elapsed for the current request, starting at 1. Whenever CONTROL_REQUEST brings it
     * to a multiple of 10 a slow-connection toast appears, and CONTROL_REQUEST_CANCEL puts it back
     * to 1.
     */
    private int requestSeg                          = 1;
    /**
     * Turns the numeric "tipocuotas" sent by the server into its label by position in
     * R.array.tipoCobro, so value 0 shows the first entry of that array, 1 the second, and so on.
     */
    private ArrayAdapter<CharSequence> adapterCobro;
    //Componentes UI .xml
    private EditText txtId, txtMonto;
    /**
     * The plain views (tv_montocancelado, tv_montorestante, tv_montoprestado, tv_montofinal,
     * tv_diasplazo, tv_intereses and others) keep raw numbers that later steps parse back with
     * Float.valueOf or Double.valueOf, while the views ending in 2 show the same amounts through
     * Variable.formatoDinero and are only displayed. Writing formatted text into a plain view
     * would make those later parses throw.
     */
    private TextView
            tv_nombre, tv_gpd_telefono, tv_gpd_direccion, tv_id, tv_cuenta,tv_renovacion,
            tv_montocancelado, tv_montorestante, tv_montocancelado2, tv_montorestante2,
            tv_diasplazo, tv_cuotascanceladas, tv_diasadelantados, tv_diasatrasados,tv_diasrestantes,
            tv_fechainicial, tv_fechafinal, tv_diasexcedentes,
            tv_montoprestado, tv_montofinal, tv_cuotasdiarias,tv_montoprestado2, tv_montofinal2,tv_cuotasdiarias2,
            tv_gpd_abonadohoy, tv_intereses, tv_gpd_cuotastotales, tv_gpd_tipocobro, tv_gpd_id_prestamo, tv_gpd_tipocobro_id;
    private float MontoPagar, MontoRestante;
    /**
     * Balance after the payment, sent as "nuevo_saldo" by getparamsRgp. Each new attempt resets it
     * to "999", so resumenPago or confirmarSaltar must set it before rqGuardarPago builds its
     * parameters.
     */
    String nuevo_saldo = "999";
    /**
     * Pull-to-refresh container; cargarSiguienteCliente stops its animation on success, on error
     * and when the user cancels the progress dialog.
     */
    private MaterialRefreshLayout materialRefreshLayout;
    // *********************************************************************************************************************************************
    // ***************************************************************  INICIO  ********************************************************************
    // *********************************************************************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment state (ACTIVITY, preferences and all views) is built here, before
        // onViewCreated reads the preferences and may start a request.
        View view = inflater.inflate(R.layout.fragment_pagodiario, container, false);
        if (view != null) {
            ACTIVITY                    = getActivity();
            // The private "sharedPreferences" file keeps "ultimaFechaCierre" and
            // "ultimoCobradorCerrado", written after a successful cash-box close and read in
            // onViewCreated to skip the server check.
            sharedPreferences           = getActivity().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
        }
        // Binds every view field; it must run before onViewCreated or any request handler writes
        // to the TextViews.
        iniCreateView(view);
        // Hides the soft keyboard so the form opens without it covering the loan data.
        ocultarTeclado(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag Android does not call onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment, and every action in the menu would be unreachable.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen as the current one on every resume, including when returning from
        // the search, list or modify activities.
        Variable.fragmentActual = "Fragment_PagoDiario";
    }

    private void ocultarTeclado(View view) {
        // Uses the given view's window token to ask the input method service to close the
        // keyboard; the flag 0 means no special hide options.
        InputMethodManager imm=(InputMethodManager)ACTIVITY.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skips the server check when the box was already closed today by the same collector. For
        // example, if the stored date equals today's Funciones.fechaCorta() and the stored name
        // equals Variable.usuarioNombre, the screen goes straight to loading; on a new day or with
        // another user logged in on this device, isCajaCerrada asks the server.
        String ultimaFechaCierre = sharedPreferences.getString("ultimaFechaCierre", "2000-01-01");
        String fecha_hoy = String.valueOf(Funciones.fechaCorta());
        String ultimoCobradorCerrado = sharedPreferences.getString("ultimoCobradorCerrado", "000");
        if(ultimaFechaCierre.equals(fecha_hoy) && ultimoCobradorCerrado.equals(Variable.usuarioNombre)){

            // One-shot flag: the first opening with the box already closed offers to load the next
            // client, and later openings only show a hint to pull down and refresh. The refresh
            // listener also clears this flag.
            if(Variable.pagodiadioArranque){
                Variable.pagodiadioArranque = false;
                confirmarCargarSiguienteCliente();
            }else{
                Mensaje.snackBar(Index.contenedor, "Actualice para cargar siguiente");
            }

        }else{
            // Asks the server whether today's box is closed; its response either offers to close
            // the box or caches the close and loads the next client.
            isCajaCerrada();
        }

        // Variable.renovacionActiva equal to "1" reveals the renewal label, otherwise it keeps its
        // layout visibility.
        if(Variable.renovacionActiva.equals("1")){
            tv_renovacion.setVisibility(View.VISIBLE);
            // Appends the renewal close date to whatever text the label already has, as "<label>:
            // <Variable.renovacionFechacierre>"; because it appends, running this twice on the
            // same view would repeat the date.
            tv_renovacion.setText(String.format("%s: %s", tv_renovacion.getText(), Variable.renovacionFechacierre));
        }
    }

    private void confirmarCargarSiguienteCliente(){
        // Clears any balance left from a previous payment before a new client can be loaded; the
        // negative button closes the dialog without doing anything.
        nuevo_saldo = "999";
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Cargar el siguiente cliente en la ruta de cobro?")
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> cargarSiguienteCliente())
                .onNegative((dialog, which) -> {})
                .show();
    }

    private void showRol(){
        // Only logs which role number Variable.usuarioRol holds (1, 2, 3, or anything else as an
        // error); a value that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        switch (Integer.parseInt(Variable.usuarioRol))
        {
            case 1:
            {
                /*Cobrador*/
                Log.d("Rol Cobrador"," -> "+Integer.parseInt(Variable.usuarioRol));
            }break;
            case 2:
            {
                /*Administrador*/
                Log.d("Rol Administrador"," -> "+Integer.parseInt(Variable.usuarioRol));
            }break;
            case 3:
            {
                /*Developert*/
                Log.d("Rol Desarrollador"," -> "+Integer.parseInt(Variable.usuarioRol));
            }break;
            default:{
                Log.e("Default <Error>","ROL del Usuario");
            }break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates menu_pagodiario, whose item ids are the cases handled in onOptionsItemSelected.
        inflater.inflate(R.menu.menu_pagodiario, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu id maps to one action; several of them read the loaded loan from the
        // TextViews, so they expect cargarSiguienteCliente or cargarClienteBuscado to have filled
        // the form.
        switch (item.getItemId()) {
            case R.id.action_prestamo_listarprestamos: {
                itemListar();
            }
            break;
            case R.id.action_prestamo_pagointeres: {
                pagarInteres();
            }
            break;
            case R.id.action_pagodiario_actualizarvista: {
                // Reloads the first pending client on the route from the server, discarding what
                // the form shows now.
                cargarSiguienteCliente();
            }
            break;
            case R.id.action_pagodiario_buscar: {
                itemBuscar();
            }
            break;
            case R.id.action_pagodiario_descuento: {
                // When Variable.pagoDiarioDescuento is "0" the user must first type the current
                // dynamic key; any other value goes straight to the discount confirmation.
                if(Variable.pagoDiarioDescuento.equals("0")){
                    validarClaveDinamicaPagoDiarioDescuento();
                }else{
                    preDescuento();
                }
            }
            break;
            case R.id.action_pagodiario_refinanciar: {
                // Refinancing is allowed only when the formatted amount paid today reads exactly
                // "$0", that is nothing has been paid on this loan today; otherwise a dialog
                // explains why it is blocked. Past that check the same dynamic-key gate applies,
                // controlled by Variable.pagoDiarioRefinanciar.
                if(tv_gpd_abonadohoy.getText().toString().equals("$0")){
                    if(Variable.pagoDiarioRefinanciar.equals("0")){
                        validarClaveDinamicaPagoDiarioRefinanciar();
                    }else{
                        preRefinanciar();
                    }
                }else{
                    preRefinanciarDesactivado();
                }
            }
            break;
            case R.id.action_pagodiario_modificar: {
                itemModificar();
            }
            break;
            case R.id.action_pagodiario_guardar: {
                // validarRequeridos returns the literal "positivo" when the id and amount are
                // filled and the amount is not negative; any other return value is the message to
                // show.
                String estado = validarRequeridos();
                // Clears the previous balance so that only resumenPago, reached below, sets the
                // value that will be sent.
                nuevo_saldo = "999";
                if(estado.equals("positivo")){
                    Float MontoPagar = null;
                    // An empty amount leaves MontoPagar null, which leads to the "DATOS NULOS"
                    // message instead of a comparison.
                    if(!txtMonto.getText().toString().trim().equals("")){
                        MontoPagar = Float.valueOf(txtMonto.getText().toString());
                    }
                    Float MontoRestante = Float.valueOf(tv_montorestante.getText().toString());
                    if(MontoPagar != null){
                        // Paying more than the remaining balance only shows a warning and sends
                        // nothing. For example, with 20000 remaining, an amount of 25000 opens
                        // dialogoSuperPago, while 20000 or less goes on to ultimoPago, which may
                        // warn that this is the last payment.
                        if(MontoPagar > MontoRestante){
                            dialogoSuperPago();
                        }else{
                            ultimoPago();
                        }
                    }else{
                        // The alert sound plays only when the "cb_conf_sonido" preference is on;
                        // the same check guards every sound in this class.
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(getView(), "DATOS NULOS: identificación ó monto a pagar.");
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, estado);
                }
            }
            break;
            case R.id.action_pagodiario_dias_muertos: {
                // Opens the input dialog that pushes the loan's final date forward by a number of
                // days.
                diasExcedentes();
            }
            break;
        }
        // The base result is returned for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }

    private void pagarInteres(){
        // An empty identification field means no client is loaded, so the interest screen is not
        // opened.
        if(txtId.getText().toString().trim().equals("")){
            Mensaje.snackBar(Index.contenedor, "Primero seleccione un cliente");
        }else{
            // Replaces whatever is in content_frame with a new Fragment_PagoInteres, passing no
            // arguments and not adding the transaction to the back stack.
            Fragment_PagoInteres fr = new Fragment_PagoInteres();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.content_frame, fr);
            ft.commit();
            // Keeps Variable.fragmentActual in step with the fragment just shown, and unchecks the
            // daily-payments drawer entry because this screen is no longer displayed.
            Variable.fragmentActual = fr.getClass().getSimpleName();
            Index.navigationView.getMenu().findItem(R.id.action_drawer_pagosdiarios).setChecked(false);

        }
    }

    // *********************************************************************************************************************************************
    // ********************************************************* DIAS EXCEDENTES ******************************************************************
    // *********************************************************************************************************************************************
    private void itemListar() {
        // Opens ListarPrestamos with a plain startActivity, so no result comes back to this
        // fragment.
        Intent intent = new Intent(ACTIVITY, ListarPrestamos.class);
        startActivity(intent);
    }

    private void diasExcedentes(){
        // Without a loaded client there is no final date or term to extend, so only a toast is
        // shown.
        if (txtId.getText().toString().trim().equals("")) { //CLIENTE NO SELECCIONADO
            Toast.makeText(ACTIVITY, "Seleccionar un cliente primero", Toast.LENGTH_SHORT).show();
        } else { //LOGICA PARA AGREGAR DIAS EXCEDENTES
            // The term and final date are read from the views before the dialog opens; the
            // callback below uses these copies even if the form changes while the dialog is up.
            int diasplazo = Integer.parseInt(tv_diasplazo.getText().toString());
            String fechafinal = tv_fechafinal.getText().toString();
            new MaterialDialog.Builder(ACTIVITY)
                    .title("Agregar días muertos")
                    .content("Ingrese la cantidad de dias a sumar a la fecha final del prestamo.")
                    .inputType(InputType.TYPE_CLASS_PHONE)
                    .inputRange(1, 2)
                    .positiveText(R.string.agregar)
                    .input("Días", null, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            String dias = input.toString();
                            int diasint;
                            // Input such as "*" or "#" fails to parse and becomes 0, which the
                            // check below rejects.
                            try { diasint=Integer.parseInt(dias); } catch (NumberFormatException e) { diasint=0; } //simbolos del teclado telefonico: cantidad inválida
                            if(diasint>0){
                                // Adds the days to the current final date and term. For example,
                                // with a term of 30 and 5 days entered, the new term is "35" and
                                // the new final date is the old one plus 5 days. The excess value
                                // sent is only the 5 typed now, not added to the value shown in
                                // tv_diasexcedentes.
                                Date nuevafecha = Funciones.sumarFechasDias(Funciones.deStringToDate(fechafinal), diasint);
                                String nueva_fechafinal = String.valueOf(nuevafecha);
                                String nueva_diasplazo = String.valueOf(diasplazo + diasint);
                                String nueva_dias_excedente = String.valueOf(diasint);
                                diasExcedentesAgregar(nueva_fechafinal, nueva_diasplazo, nueva_dias_excedente);
                            }else{
                                // Zero, negative or unparsable input sends nothing to the server.
                                Toast.makeText(ACTIVITY,"Cantidad inválida", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).show();
        }
    }

    // *********************************************************************************************************************************************
    // ********************************************************* METODOS INICIALES ****************************************************************
    // *********************************************************************************************************************************************
    private String validarRequeridos() { //VALIDAR INTRODUCCIÓN DE DATOS REQUERIDOS
        // Checks run in order and each later failure overwrites the earlier message. For example,
        // an empty id with an amount of "-5" returns the invalid-amount text, not the id message.
        String estado = txtId.getText().toString().trim().equals("") ? "Requerido: No. identificación.": "positivo";
        estado = txtMonto.getText().toString().trim().equals("") ? "Requerido: monto abonar.": estado;
        if(!txtMonto.getText().toString().trim().equals("")){
            // Double.valueOf throws NumberFormatException on text that is not a number, such as
            // "1,5"; nothing here catches it.
            Double valor = Double.valueOf(txtMonto.getText().toString());
            if(valor < 0){
                estado = getString(R.string.invalido_montoprestar);
            }
        }
        return estado;
    }

    // *********************************************************************************************************************************************
    // ***************************************************************  INICIALIZAR  ***************************************************************
    // *********************************************************************************************************************************************
    private void iniCreateView(View view) {

        // Uses R.array.tipoCobro so that positions match the numeric "tipocuotas" values from the
        // server.
        adapterCobro = ArrayAdapter.createFromResource(ACTIVITY, R.array.tipoCobro, R.layout.view_item_spinner);

        //findViewById
        txtId                           = view.findViewById(R.id.txt_gpd_identificacion);
        txtMonto                        = view.findViewById(R.id.txt_gpd_monto);
        TextView tvFechaHoy             = view.findViewById(R.id.tv_gpd_fechahoy);

        tv_nombre                       = view.findViewById(R.id.tv_gpd_cliente);
        tv_gpd_telefono                 = view.findViewById(R.id.tv_gpd_telefono);
        tv_gpd_direccion                = view.findViewById(R.id.tv_gpd_direccion);
        tv_id                           = view.findViewById(R.id.tv_gpd_id);
        tv_cuenta                       = view.findViewById(R.id.tv_gpd_cuenta);

        tv_renovacion                        = view.findViewById(R.id.tv_renovacion);

        tv_montocancelado               = view.findViewById(R.id.tv_gpd_montocancelado);
        tv_montorestante                = view.findViewById(R.id.tv_gpd_montorestante);
        tv_montocancelado2              = view.findViewById(R.id.tv_gpd_montocancelado2);
        tv_montorestante2               = view.findViewById(R.id.tv_gpd_montorestante2);

        tv_diasplazo                    = view.findViewById(R.id.tv_gpd_diasplazo);
        tv_cuotascanceladas             = view.findViewById(R.id.tv_gpd_diascancelados);
        tv_diasadelantados              = view.findViewById(R.id.tv_gpd_diasadelantados);
        tv_diasatrasados                = view.findViewById(R.id.tv_gpd_diasatrasados);
        tv_diasrestantes                = view.findViewById(R.id.tv_gpd_diasrestantes);

        tv_fechainicial                 = view.findViewById(R.id.tv_gpd_fechainicial);
        tv_fechafinal                   = view.findViewById(R.id.tv_gpd_fechafinal);
        tv_diasexcedentes               = view.findViewById(R.id.tv_gpd_diasexcedente);

        tv_montoprestado                = view.findViewById(R.id.tv_gpd_montoprestado);
        tv_montofinal                   = view.findViewById(R.id.tv_gpd_montorecuperar);
        tv_cuotasdiarias                = view.findViewById(R.id.tv_gpd_cuotasdiarias);

        tv_montoprestado2               = view.findViewById(R.id.tv_gpd_montoprestado2);
        tv_montofinal2                  = view.findViewById(R.id.tv_gpd_montorecuperar2);
        tv_cuotasdiarias2               = view.findViewById(R.id.tv_gpd_cuotasdiarias2);

        tv_gpd_abonadohoy               = view.findViewById(R.id.tv_gpd_abonadohoy);

        tv_intereses                    = view.findViewById(R.id.tv_gpd_intereses);
        tv_gpd_cuotastotales            = view.findViewById(R.id.tv_gpd_cuotastotales);
        tv_gpd_tipocobro                = view.findViewById(R.id.tv_gpd_tipocobro);
        tv_gpd_id_prestamo              = view.findViewById(R.id.tv_gpd_id_prestamo);
        tv_gpd_tipocobro_id             = view.findViewById(R.id.tv_gpd_tipocobro_id);

        //SETTER's
        tvFechaHoy.setText(String.valueOf(Funciones.fechaCorta()));

        // [i] CLICK'S ////////////////////////////////////////////////////////
        ivSaltar = view.findViewById(R.id.ivSaltar);
        // The skip icon records a zero payment for the loaded client after a confirmation.
        ivSaltar.setOnClickListener(view1 -> {
            confirmarSaltar();
        });

        // Shorter or empty numbers show an error; at least 10 characters are required before the
        // dialer opens.
        tv_gpd_telefono.setOnClickListener(view1 -> {
            //Dialogo Para la llamada salida
            if (!tv_gpd_telefono.getText().toString().trim().equals("") && tv_gpd_telefono.getText().length() >= 10) {
                // ACTION_DIAL only fills the dialer with the number, so the user still has to
                // place the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + tv_gpd_telefono.getText().toString()));
                startActivity(callIntent);
            } else {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorNoTelefonico));
            }
        });

        // Resets the extra tag each time the view is built, so a tag left by a previous visit is
        // not sent.
        tagExtra                        = "Pago Diario";
        materialRefreshLayout           = view.findViewById(R.id.refresh);
        materialRefreshLayout.setWaveColor(0x90000000);
        materialRefreshLayout.setIsOverLay(true);
        materialRefreshLayout.setWaveShow(true);
        // Pull-to-refresh always loads the next client on the route and also clears the
        // first-start flag, so a later onViewCreated will not offer to load again.
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(final MaterialRefreshLayout materialRefreshLayout) {
                Variable.pagodiadioArranque=false;
                cargarSiguienteCliente();
            }

            @Override
            public void onfinish() {
                // Runs when the refresh animation ends and only confirms with a toast.
                Toast.makeText(ACTIVITY,getString(R.string.actualizado),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout) {}
        });

    }
    // *********************************************************************************************************************************************
    // **************************************************************  DIALOGOS  *******************************************************************
    // *********************************************************************************************************************************************
    //PAGO MAYOR A LO RESTANTE
    private void dialogoSuperPago(){
        // Only warns; the payment is not saved and the amount stays as typed so it can be
        // corrected.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        // Html.FROM_HTML_MODE_LEGACY is only available from Android N; older versions use the
        // one-argument fromHtml. Every dialog with formatted text in this class repeats this
        // choice.
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_superpago), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_superpago));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.aceptar)
                .onPositive((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // ***************************************************************  LIMPIAR VISTA  *************************************************************
    // *********************************************************************************************************************************************
    private void limpiarVista() {
        // Clears every field, including the hidden loan id and payment-type id, so after a failed
        // load the later actions find empty text instead of the previous client's data.
        txtId.setText("");
        tv_id.setText("");
        tv_cuenta.setText("");
        txtMonto.setText("");

        tv_nombre.setText("");
        tv_gpd_telefono.setText("");
        tv_gpd_direccion.setText("");
        tv_montocancelado.setText("");
        tv_montorestante.setText("");
        tv_montocancelado2.setText("");
        tv_montorestante2.setText("");
        tv_diasplazo.setText("");
        tv_cuotascanceladas.setText("");
        tv_diasadelantados.setText("");
        tv_diasatrasados.setText("");
        tv_diasrestantes.setText("");
        tv_fechainicial.setText("");
        tv_fechafinal.setText("");
        tv_diasexcedentes.setText("");
        tv_montoprestado.setText("");
        tv_montofinal.setText("");
        tv_cuotasdiarias.setText("");
        tv_montoprestado2.setText("");
        tv_montofinal2.setText("");
        tv_cuotasdiarias2.setText("");
        tv_gpd_abonadohoy.setText("");
        tv_intereses.setText("");
        tv_gpd_cuotastotales.setText("");
        tv_gpd_tipocobro.setText("");
        tv_gpd_id_prestamo.setText("");
        tv_gpd_tipocobro_id.setText("");
    }

    // *********************************************************************************************************************************************
    // ******************************************************** CLAVE DINAMICA REFINANCIAR *********************************************************
    // *********************************************************************************************************************************************
    private void validarClaveDinamicaPagoDiarioRefinanciar() {
        // A new key is generated and stored in Variable.claveDinamica each time the dialog opens;
        // the typed text must match it exactly as a string.
        Variable.claveDinamica = Funciones.getClaveDinamica();
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String claveDinamica = input.toString();
                        // Only an exact match opens the refinance confirmation; a mismatch shows a
                        // toast and leaves everything unchanged.
                        if (claveDinamica.equals(Variable.claveDinamica)) {
                            preRefinanciar();
                        } else {
                            Toast.makeText(ACTIVITY, "Nada, esta no es... :(", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    // *********************************************************************************************************************************************
    // ******************************************************** CLAVE DINAMICA DESCUENTO ***********************************************************
    // *********************************************************************************************************************************************
    private void validarClaveDinamicaPagoDiarioDescuento() {
        // Same key flow as refinancing: a key is generated and stored when the dialog opens, and a
        // match leads to the discount confirmation.
        Variable.claveDinamica = Funciones.getClaveDinamica();
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String claveDinamica = input.toString();
                        if (claveDinamica.equals(Variable.claveDinamica)) {
                            preDescuento();
                        } else {
                            Toast.makeText(ACTIVITY, "Nada, esta no es... :(", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    // *********************************************************************************************************************************************
    // ********************************************************** BUSCAR CLIENTE *******************************************************************
    // *********************************************************************************************************************************************
    private void itemBuscar() {
        Intent intent = new Intent(ACTIVITY, BuscarClientesPagoDiario.class);
        // Request code 1000 is the one onActivityResult checks before reading the chosen client.
        startActivityForResult(intent, 1000);
    }

    // *********************************************************************************************************************************************
    // ********************************************************* MODIFICAR CLIENTES ****************************************************************
    // *********************************************************************************************************************************************
    private void itemModificar() {
        // When Variable.pagoDiarioModificar is "0" the dynamic key is required first; otherwise
        // ModificarPagoDiario opens directly.
        if(Variable.pagoDiarioModificar.equals("0")){
            validarClaveDinamicaModificarPagoDiario();
        }else{
            Intent intent = new Intent(ACTIVITY, ModificarPagoDiario.class);
            // Code 1001 is not handled in onActivityResult, so coming back from the modify screen
            // does not reload this form by itself.
            startActivityForResult(intent, 1001);
        }
    }

    // *********************************************************************************************************************************************
    // ******************************************************** CLAVE DINAMICA MODIFICAR PAGO ******************************************************
    // *********************************************************************************************************************************************
    private void validarClaveDinamicaModificarPagoDiario() {
        // Same key check as the other actions; a match opens ModificarPagoDiario with request code
        // 1001.
        Variable.claveDinamica = Funciones.getClaveDinamica();
        new MaterialDialog.Builder(ACTIVITY)
                .title("Clave dinámica")
                .content("Ingrese la clave dinámica, si no la conoce, consulte con un administrador.")
                .inputType(InputType.TYPE_CLASS_PHONE)
                .inputRange(4, 6)
                .positiveText(R.string.agregar)
                .input("Clave dinámica", null, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String claveDinamica = input.toString();
                        if (claveDinamica.equals(Variable.claveDinamica)) {
                            Intent intent = new Intent(ACTIVITY, ModificarPagoDiario.class);
                            startActivityForResult(intent, 1001);
                        } else {
                            Toast.makeText(ACTIVITY, "Nada, esta no es... :(", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    // *********************************************************************************************************************************************
    // *************************************************************** ON_ACTIVITY_RESULT **********************************************************
    // *********************************************************************************************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen is handled; a cancelled search or any
        // other request code leaves the form as it was.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            Bundle bund = data.getExtras();
            // The chosen client arrives as the serializable extra "Dato" and is kept in dato for
            // getParamsCCS.
            dato = (BuscarDato) bund.getSerializable("Dato");
            // These values are shown at once, but cargarClienteBuscado clears the form when it
            // starts, so they come back only if the server returns the loan.
            try {
                txtId.setText(dato.getIdCliente());
                tv_id.setText(dato.getIdCliente());
                tv_nombre.setText(dato.getNombreCliente());
                tv_cuenta.setText(dato.getCuenta());
            } catch (Exception e) {e.printStackTrace();}
            cargarClienteBuscado();
        }
    }

    // *********************************************************************************************************************************************
    // ************************************************************* CARGAR CLIENTE BUSCADO ********************************************************
    // *********************************************************************************************************************************************
    private void cargarClienteBuscado() {
        // Reads the running method's name through an anonymous class so that TAG names this method
        // in the logs below.
        Method nameMethod                           = new Object() {}.getClass().getEnclosingMethod();
        TAG                                         = nameMethod.getName(); //Creo un nombre del metodo.
        limpiarVista();
        // The dialog cannot be dismissed by back or outside taps; its only button cancels the
        // request through CONTROL_REQUEST_CANCEL.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.cargando_sig_cliente)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();

        // Asks the loans service for this client's active loan using dato's id and account.
        VolleyRequest REQUEST = new VolleyRequest(Request.Method.POST,Index.variable.getServiciosPrestamos(),getParamsCCS(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stops the ticker and resets the counters before anything else, so the
                // slow-connection toasts end even if the parsing below throws.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {
                    dialogProgress.dismiss();
                }
                try {
                    JSONArray array = response.getJSONArray("data");
                    if(array.length()>0){
                        JSONObject oResponser = array.getJSONObject(0);
                        // An "id_usuario" of "-1" in the first row means the server has no loan to
                        // return, and the form stays empty.
                        if(oResponser.getString("id_usuario").equals("-1")){
                            Log.w("cargarSiguienteCliente ", "........TRUE");
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                            Mensaje.snackBar(Index.contenedor, "Ruta de cobro completa ó vacia.");
                        }else{
                            // Index.dataPrestamo keeps the whole row for use outside this
                            // fragment.
                            Index.dataPrestamo = oResponser;
                            txtId.setText(oResponser.getString("id_cliente"));
                            tv_id.setText(oResponser.getString("id_cliente"));
                            tv_cuenta.setText(oResponser.getString("cuenta"));
                            txtMonto.setText(oResponser.getString("cuotadiaria"));

                            tv_nombre.setText(oResponser.getString("nombre"));
                            tv_gpd_telefono.setText(oResponser.getString("telefono"));
                            tv_gpd_direccion.setText(oResponser.getString("direccion"));

                            // The total paid is cut to a whole number before any difference is
                            // taken.
                            double x =Truncar(Double.parseDouble(oResponser.getString("totalcancelado")),0);
                            double montofinal =Double.parseDouble(oResponser.getString("montofinal"));

                            double totalcancelado = x;
                            // x pasa a ser el monto restante
                            x =Truncar(montofinal-x,0);

                            double cuotadiaria = Double.parseDouble(oResponser.getString("cuotadiaria"));
                            // The date difference is used here without negation, so diasplazo -
                            // jActivas*-1 equals diasplazo + jActivas. For example, with a term of
                            // 30 and a difference of -10, which tv_diasrestantes shows as 10 days
                            // left, 20 days are expected to be paid.
                            int jActivas = Funciones.diferenciasDeFechasString(oResponser.getString("fechafinal"), Funciones.fechaCorta());
                            double multicoutasdiarias = Double.parseDouble(oResponser.getString("diasplazo"))-jActivas*-1;

                            // Expected payment so far is the expected days times the daily
                            // installment, cut to a whole number; for example, 20 days at 5000
                            // gives 100000.
                            int esperado = Truncar(multicoutasdiarias*cuotadiaria,0);
                            double diferencia = esperado - totalcancelado;
                            diferencia=Truncar(diferencia,0);
                            double adelantados;
                            double atrasados;
                            // A negative difference means more was paid than expected, and it
                            // counts as days ahead. For example, 100000 expected against 110000
                            // paid gives -10000, which at 5000 per day is -2 and becomes 2 days
                            // ahead after Math.abs below. A positive difference counts as days
                            // behind in the same way.
                            if(diferencia < 0){
                                adelantados = diferencia / cuotadiaria;
                                adelantados=Truncar(adelantados,0);
                                atrasados = 0;

                            }else {
                                atrasados = diferencia / cuotadiaria;
                                atrasados=Truncar(atrasados,0);
                                adelantados = 0;
                            }

                            // Both counts are shown as positive numbers.
                            if(adelantados < 0){
                                adelantados = Math.abs(adelantados);
                            }
                            if(atrasados < 0){
                                atrasados = Math.abs(atrasados);
                            }
                            // The plain views get raw numbers because the save, discount and
                            // refinance steps parse them back; the formatted copies are only for
                            // display.
                            tv_montocancelado.setText(String.valueOf(totalcancelado));
                            tv_montorestante.setText(String.valueOf(x));
                            //
                            tv_montocancelado2.setText(Variable.formatoDinero.format(totalcancelado));
                            tv_montorestante2.setText(Variable.formatoDinero.format(x));
                            //
                            tv_diasplazo.setText(oResponser.getString("diasplazo"));
                            tv_cuotascanceladas.setText(oResponser.getString("totaldiascancelados"));
                            tv_diasadelantados.setText(String.valueOf(adelantados));
                            tv_diasatrasados.setText(String.valueOf(atrasados));
                            // Days left are shown as the negated date difference, 10 in the
                            // example above.
                            tv_diasrestantes.setText(String.valueOf(jActivas*-1));

                            tv_fechainicial.setText(oResponser.getString("fechainicial"));
                            tv_fechafinal.setText(oResponser.getString("fechafinal"));
                            tv_diasexcedentes.setText(oResponser.getString("diasexcedente"));

                            tv_montoprestado.setText(oResponser.getString("montoinicial"));
                            tv_montofinal.setText(oResponser.getString("montofinal"));
                            tv_cuotasdiarias.setText(oResponser.getString("cuotadiaria"));
                            //
                            tv_montoprestado2.setText(Variable.formatoDinero.format(oResponser.getLong("montoinicial")));
                            tv_montofinal2.setText(Variable.formatoDinero.format(oResponser.getLong("montofinal")));
                            tv_cuotasdiarias2.setText(Variable.formatoDinero.format(oResponser.getLong("cuotadiaria")));

                            tv_gpd_abonadohoy.setText(Variable.formatoDinero.format(oResponser.getLong("totalcanceladohoy")));

                            tv_intereses.setText(oResponser.getString("interes"));
                            tv_gpd_cuotastotales.setText(oResponser.getString("cuotastotales"));
                            // The numeric payment type is used as a position in adapterCobro to
                            // show its label, and its raw value is kept in the hidden view for
                            // saving and refinancing. Unlike cargarSiguienteCliente, this path
                            // does not show the expired-term alert.
                            tv_gpd_tipocobro.setText(String.valueOf(adapterCobro.getItem(Integer.parseInt(oResponser.getString("tipocuotas")))));
                            tv_gpd_tipocobro_id.setText(oResponser.getString("tipocuotas"));
                            tv_gpd_id_prestamo.setText(oResponser.getString("id"));
                        }
                    }else{
                        // An empty "data" array is reported with the same message as malformed
                        // JSON.
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e(TAG, "DATA:NULL || DATA < 0");
                    }
                } catch (JSONException e) {
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                    Log.e(TAG, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error also stops the ticker first and dismisses the dialog
                // before reporting.
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                VolleyLog.e(TAG, error.getMessage());
                try {
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                } catch (Exception e) {
                    Log.e(TAG,""+e.getMessage());
                }
            }
        });
        // The timeout in milliseconds is Variable.REQUEST_TIEMPO_ESPERA times 2500, with zero
        // retries, so a timed-out POST is never sent a second time by Volley.
        REQUEST.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The "REQUEST" tag is what CONTROL_REQUEST_CANCEL uses to cancel this call.
        REQUEST.setTag("REQUEST");
        Index.requestQueue.add(REQUEST);
        // requestActiva is set before the ticker starts, so its first tick already counts this
        // request.
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsCCS() {
        Map<String, String> params = new HashMap<>();
        // TAG_CASE tells the loans service which operation to run; "activo" set to "1" asks for
        // the active loan of this client and account.
        params.put("TAG_CASE", "TAG_CargarPrestamoCliente");
        params.put("id_usuario", Variable.usuarioId);
        // Reads dato, so this method relies on onActivityResult having stored the chosen client
        // first.
        params.put("id_cliente", String.valueOf(dato.getIdCliente()));
        params.put("cuenta", String.valueOf(dato.getCuenta()));
        params.put("activo", "1");
        return params;
    }

    // *********************************************************************************************************************************************
    // ****************************************************************  CAJA CERRADA **************************************************************
    // *********************************************************************************************************************************************
    private void isCajaCerrada() {
        Method nameMethod           = new Object() {}.getClass().getEnclosingMethod();
        // Unlike some other methods, this TAG keeps the class name before the method name.
        TAG                         = getClass().getSimpleName()+"->"+nameMethod.getName(); //Creo un nombre del metodo.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.verificando_cierre_caja)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        // The check goes to the users service, not the loans service.
        VolleyRequest request = new VolleyRequest(Request.Method.POST,Index.variable.getServicioUsuarios(),getParamsIsCC(), response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length() > 0){
                    JSONObject oResponse = array.getJSONObject(0);
                    // An "id_usuario" of "-1" means no close is recorded for today, so the user is
                    // asked to close the box; any other value means it is closed.
                    if(oResponse.getString("id_usuario").equals("-1")){//FALSE
                        Log.e("Cierre de Caja ", "........FALSE");
                        confirmacionCerrarCaja();
                    }else{//TRUE
                        Mensaje.snackBar(Index.contenedor, "Caja cerrada y preparada.");
                        // Caching today's date and this collector lets the next onViewCreated skip
                        // this server check; apply updates the in-memory preferences at once and
                        // writes to disk in the background.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("ultimaFechaCierre", String.valueOf(Funciones.fechaCorta()));
                        editor.putString("ultimoCobradorCerrado", Variable.usuarioNombre);
                        editor.apply();
                        // Loading the next client only after the box is confirmed closed keeps
                        // collecting behind the daily close.
                        cargarSiguienteCliente();
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.e(TAG,"DATA:NULL || DATA < 0");
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG,e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e(TAG+" - onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e(TAG,""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsIsCC() {
        Map<String, String> params = new HashMap<>();
        // The server gets the user and today's short date to look up a close record.
        params.put("TAG_CASE", "TAG_CargarCierreCaja");
        params.put("id_usuario", Variable.usuarioId);
        params.put("fecha_hoy", String.valueOf(Funciones.fechaCorta()));
        return params;
    }

    // *********************************************************************************************************************************************
    // ******************************************************************  CERRAR CAJA **************************************************************
    // *********************************************************************************************************************************************
    private void cerrarCaja() {
        // Runs only after the user confirms in confirmacionCerrarCaja.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.cerrando_caja)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        VolleyRequest request = new VolleyRequest(Request.Method.POST,Index.variable.getServicioUsuarios(),getParamsCC(), response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length() > 0){
                    JSONObject oResponse = array.getJSONObject(0);
                    // A "response" of "-1" means the close failed; nothing is cached, so the next
                    // opening will ask again.
                    if (oResponse.getString("response").equals("-1")) {//FALSE
                        Log.e(" Caja Cerrada ", "........FALSE");
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, "ERROR: al cerrar caja.");
                    } else {//TRUE
                        Mensaje.snackBar(Index.contenedor, "Caja cerrada y preparada.");
                        // Same caching as in isCajaCerrada, then the first route client is loaded.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("ultimaFechaCierre", String.valueOf(Funciones.fechaCorta()));
                        editor.putString("ultimoCobradorCerrado", Variable.usuarioNombre);
                        editor.apply();
                        cargarSiguienteCliente();
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e("ERROR [3]",e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e("onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e("Exception TRY",""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsCC() {
        Map<String, String> params = new HashMap<>();
        // The close is recorded with the user id and name, app version, today's date and the
        // device id from Funciones.getImei.
        params.put("TAG_CASE","TAG_CerrarCajaDiario");
        params.put("id_usuario",Variable.usuarioId);
        params.put("nombre_usuario",Variable.usuarioNombre);
        params.put("app_version",Variable.versionApp);
        params.put("fecha_cierre",String.valueOf(Funciones.fechaCorta()));
        params.put("activo","1");
        params.put("id_imei",String.valueOf(Funciones.getImei(getActivity())));
        return params;
    }

    // *********************************************************************************************************************************************
    // ************************************************************** CONFIRMACION CERRAR CAJA *****************************************************
    // *********************************************************************************************************************************************
    private void confirmacionCerrarCaja() {
        // Shown when the server has no close for today; the positive button starts cerrarCaja and
        // the negative one leaves the screen without a loaded client.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_cerrarcaja), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_cerrarcaja));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_cerrarcaja)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> cerrarCaja())
                .onNegative((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // *********************************************************** CARGAR SIGUIENTE CLIENTE ********************************************************
    // *********************************************************************************************************************************************
    private void cargarSiguienteCliente() {
        // Loads the first pending loan on the collector's route; it also backs pull-to-refresh and
        // the "next client" buttons after a save, a refinance or added days.
        Method nameMethod       = new Object() {}.getClass().getEnclosingMethod();
        TAG                     = nameMethod.getName(); //Creo un nombre del metodo.
        // Clears the form first, so a failed or cancelled load leaves no stale client behind.
        limpiarVista();
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.cargando_sig_cliente)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> { CONTROL_REQUEST_CANCEL(); materialRefreshLayout.finishRefresh(); })
                .build();
        dialogProgress.show();
        // Asks the routes service for the first pending item for this user.
        VolleyRequest request = new VolleyRequest(Request.Method.POST,Index.variable.getServiciosRutas(),getParamsIsCSC(), response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            // Ends the pull-to-refresh animation whether or not the data parses.
            materialRefreshLayout.finishRefresh();

            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length()>0){
                    JSONObject oResponser = array.getJSONObject(0);
                    // A "response" of "-1" means the route is finished or empty, and the form
                    // stays empty.
                    if (oResponser.getString("response").equals("-1")) {
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, "Ruta de cobro completa ó vacia.");
                    } else {//TRUE
                        Index.dataPrestamo = oResponser;
                        txtId.setText(oResponser.getString("id_cliente"));
                        tv_id.setText(oResponser.getString("id_cliente"));
                        tv_cuenta.setText(oResponser.getString("cuenta"));
                        txtMonto.setText(oResponser.getString("cuotadiaria"));

                        tv_nombre.setText(oResponser.getString("nombre"));
                        tv_gpd_telefono.setText(oResponser.getString("telefono"));
                        tv_gpd_direccion.setText(oResponser.getString("direccion"));
                        // Index.DATO_GLOBAL receives the client's name, id, address and phone for
                        // use outside this fragment.
                        Index.DATO_GLOBAL.setNombreCliente(oResponser.getString("nombre"));
                        Index.DATO_GLOBAL.setIdCliente(oResponser.getString("id_cliente"));
                        Index.DATO_GLOBAL.setDireccion(oResponser.getString("direccion"));
                        Index.DATO_GLOBAL.setTelefono(oResponser.getString("telefono"));

                        // Paid total cut to whole units, then remaining balance = final amount -
                        // paid, also cut; for example, 120000 - 50000 = 70000.
                        double montocancelado = Truncar(Double.valueOf(oResponser.getString("totalcancelado")),0);
                        double montofinal = Double.valueOf(oResponser.getString("montofinal"));
                        double montorestante = Truncar(montofinal - montocancelado, 0);

                        double cuotadiaria = Double.valueOf(oResponser.getString("cuotadiaria"));
                        // Here the difference is negated right away, so jActivas is already the
                        // number of days left, for example 10. Expected days are then diasplazo -
                        // jActivas, 30 - 10 = 20, the same result cargarClienteBuscado reaches
                        // with the opposite sign.
                        int jActivas = Funciones.diferenciasDeFechasString(oResponser.getString("fechafinal"), Funciones.fechaCorta()) * -1;
                        double diasesperado = Double.valueOf(oResponser.getString("diasplazo")) - jActivas;

                        // Expected payment and the difference from the amount paid are both cut to
                        // int. For example, 20 days at 5000 gives 100000, and with 90000 paid the
                        // difference is 10000.
                        int montoesperado = Truncar(diasesperado * cuotadiaria,0);
                        int diferencia = Truncar(montoesperado - montocancelado,0);
                        double adelantados;
                        double atrasados;
                        // A negative difference counts as days ahead and a positive one as days
                        // behind. In the example, 10000 / 5000 gives 2 days behind; a difference
                        // of -10000 would give 2 days ahead after Math.abs.
                        if(diferencia < 0){
                            adelantados = diferencia / cuotadiaria;
                            adelantados=Truncar(adelantados,0);
                            atrasados = 0;
                        }else {
                            atrasados = diferencia / cuotadiaria;
                            atrasados=Truncar(atrasados,0);
                            adelantados = 0;
                        }

                        if(adelantados < 0){ adelantados = Math.abs(adelantados); }
                        if(atrasados < 0){ atrasados = Math.abs(atrasados); }

                        // Raw numbers go into the plain views for later parsing and formatted ones
                        // into the display copies.
                        tv_montocancelado.setText(String.valueOf(Truncar(montocancelado, 0)));
                        tv_montorestante.setText(String.valueOf(Truncar(montorestante, 0)));
                        tv_montocancelado2.setText(Variable.formatoDinero.format(montocancelado));
                        tv_montorestante2.setText(Variable.formatoDinero.format(montorestante));
                        tv_diasplazo.setText(oResponser.getString("diasplazo"));
                        tv_cuotascanceladas.setText(oResponser.getString("totaldiascancelados"));
                        tv_diasadelantados.setText(String.valueOf(adelantados));
                        tv_diasatrasados.setText(String.valueOf(atrasados));
                        tv_diasrestantes.setText(String.valueOf(jActivas));
                        tv_fechainicial.setText(oResponser.getString("fechainicial"));
                        tv_fechafinal.setText(oResponser.getString("fechafinal"));
                        tv_diasexcedentes.setText(oResponser.getString("diasexcedente"));
                        // Locale.US forces a dot as the decimal separator, so realizarDescuento
                        // can parse these values back with Double.valueOf on any device locale;
                        // for example, 100000 becomes "100000.00".
                        tv_montoprestado.setText(String.format(Locale.US, "%.2f", Double.valueOf(oResponser.getString("montoinicial"))));
                        tv_montofinal.setText(String.format(Locale.US, "%.2f", Double.valueOf(oResponser.getString("montofinal"))));
                        tv_cuotasdiarias.setText(String.valueOf(oResponser.getString("cuotadiaria")));
                        tv_montoprestado2.setText(Variable.formatoDinero.format(oResponser.getLong("montoinicial")));
                        tv_montofinal2.setText(Variable.formatoDinero.format(oResponser.getLong("montofinal")));
                        tv_cuotasdiarias2.setText(Variable.formatoDinero.format(oResponser.getLong("cuotadiaria")));
                        tv_gpd_abonadohoy.setText(Variable.formatoDinero.format(oResponser.getLong("totalcanceladohoy")));
                        tv_intereses.setText(oResponser.getString("interes"));
                        tv_gpd_cuotastotales.setText(oResponser.getString("cuotastotales"));
                        // The payment type picks its label by position in adapterCobro; a value
                        // outside the array's range would throw from getItem.
                        tv_gpd_tipocobro.setText(String.valueOf(adapterCobro.getItem(Integer.valueOf(oResponser.getString("tipocuotas")))));
                        tv_gpd_tipocobro_id.setText(oResponser.getString("tipocuotas"));
                        tv_gpd_id_prestamo.setText(oResponser.getString("id"));

                        // Zero or fewer days left means the final date has been reached or passed,
                        // so refinancing is offered right away.
                        if(jActivas <= 0){
                            alertaPlazoVencido();
                        }

                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.e("cargarSiguienteCliente", "DATA:NULL");
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e("cargarSiguienteCliente",e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}

            materialRefreshLayout.finishRefresh();
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e("onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));

            } catch (Exception e) {
                Log.e("Exception TRY",""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsIsCSC() {
        Map<String, String> params = new HashMap<>();
        // TAG_CASE selects the routes operation that returns the first pending client; "activo"
        // set to "1" limits it to active items.
        params.put("TAG_CASE", "TAG_CargarPrimeroRutas");
        params.put("id_usuario", Variable.usuarioId);
        params.put("activo", "1");
        return params;
    }

    // *********************************************************************************************************************************************
    // *********************************************************************** SALTAR **************************************************************
    // *********************************************************************************************************************************************
    private void confirmarSaltar(){
        // Plays the confirmation sound, not the alert, because skipping is a normal action.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.ok(); }
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(R.string.contenido_saltar_pago)
                .positiveText(R.string.guardar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> {
                    //saltar
                    txtMonto.setText("0");
                    String estado = validarRequeridos();
                    if(estado.equals("positivo")){
                        // The balance stays as it is, only passed through Float; for example, a
                        // remaining "70000" is sent as "70000.0".
                        nuevo_saldo = String.valueOf(Float.valueOf(tv_montorestante.getText().toString())); //saltar no cambia el saldo
                        // A skip goes straight to the save, without the summary or last-payment
                        // dialogs.
                        rqGuardarPago();
                    }else{
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, estado);
                    }
                })
                .onNegative((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // *************************************************************** RESUMEN PAGO ****************************************************************
    // *********************************************************************************************************************************************
    private void resumenPago() {
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.ok(); }
        // All three values are parsed back from the views, so a client must be loaded and the
        // plain views must hold raw numbers.
        Float pagarMonto     = Float.valueOf(txtMonto.getText().toString());
        Float montorestante = Float.valueOf(tv_montorestante.getText().toString());
        Float montototal     = Float.valueOf(tv_montocancelado.getText().toString());
        Float nuevo_montorestante = montorestante - pagarMonto;
        // Sets the balance that the save will send. For example, with 70000 remaining and 5000
        // paid, both the dialog and nuevo_saldo show 65000.0.
        nuevo_saldo = String.valueOf(nuevo_montorestante);
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("Total Cancelado: "+montototal+
                        "\nSaldo Restante: "+montorestante+
                        "\nAbonar: "+pagarMonto+"\n\n"+
                        "Nuevo Saldo: "+nuevo_montorestante+"\n")
                .positiveText(R.string.str_btn_resumenpago)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> rqGuardarPago())
                .onNegative((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // ***************************************************************** ULTIMO PAGO ***************************************************************
    // *********************************************************************************************************************************************
    private void ultimoPago() {
        // The error sound plays before every payment confirmation, even when this is not the last
        // payment.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.error(); }
        Float pagarMonto     = Float.valueOf(txtMonto.getText().toString());
        Float montorestante = Float.valueOf(tv_montorestante.getText().toString());
        Float montototal     = Float.valueOf(tv_montocancelado.getText().toString());
        Float nuevo_montorestante = montorestante - pagarMonto;
        // A balance of zero or less after paying gets an extra warning that the payment cannot be
        // changed later; either way resumenPago computes and shows the summary again.
        if(nuevo_montorestante <= 0){
            new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .title(R.string.app_name)
                    .content("PRECAUCIÓN: Este parece ser el ultimo pago, monto restante despues del pago: "+nuevo_montorestante+"\n\n"+
                            "Si continua y guarda el pago, no podra modificarlo despues. \n")
                    .positiveText(R.string.continuar)
                    .positiveColorRes(R.color.Green)
                    .negativeText(R.string.cancelar)
                    .onPositive((dialog, which) -> resumenPago())
                    .onNegative((dialog, which) -> {})
                    .show();
        }else{
            resumenPago();
        }
    }

    // *********************************************************************************************************************************************
    // **************************************************************** GUARAR PAGO ****************************************************************
    // *********************************************************************************************************************************************
    private void rqGuardarPago() {
        Method nameMethod       = new Object() {}.getClass().getEnclosingMethod();
        TAG                     = nameMethod.getName(); //Creo un nombre del metodo.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.registrando_pago_diario)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        // Posts the payment to the daily-payments service with the values gathered by
        // getparamsRgp.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPagosDiarios(), getparamsRgp(), response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length() > 0){
                    JSONObject oResponse = array.getJSONObject(0);
                    // A "response" of "-1" reports that the payment failed and keeps the form as
                    // it is so it can be retried after a refresh.
                    if (oResponse.getString("response").equals("-1")) {//FALSE
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, "ERROR: al registrar el pago, por favor, actualice e intentelo nuevamente.");
                    } else {//TRUE
                        // On success the user is offered to load the next client; the form still
                        // shows the old balance until then.
                        postGuardarPagoDiario();
                    }
                }else {
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) {Index.fx.alert();}
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.e(TAG, "DATA:NULL || DATA < 0");
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG,e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e(TAG+" - DATA ERROR ::> ", error.getMessage());
            String responseBody;
            // If the server sent an error body it is decoded as UTF-8 and logged; without one an
            // empty string is logged.
            NetworkResponse response = error.networkResponse;
            if (response != null && response.data != null) {
                try {
                    responseBody = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    responseBody = "";
                }
            } else {
                responseBody = "";}
            Log.e(":::Error::::", responseBody);
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e(TAG,""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getparamsRgp() {
        // Logs every value sent with the payment at the wtf level before building the map.
        Log.wtf("GuardarPagoDiario", "id_usuario: "+Variable.usuarioId+", id_cliente: "+tv_id.getText().toString()+
                ", nombre: "+tv_nombre.getText().toString()+", cuenta: "+tv_cuenta.getText().toString()+
                ", monto_pagar: "+txtMonto.getText().toString()+", monto_restante: "+tv_montorestante.getText().toString()+", nuevo_saldo: "+nuevo_saldo+
                ", fecha_hoy: "+Funciones.fechaCorta());
        Map<String, String> params = new HashMap<>();
        params.put("TAG_CASE","TAG_GuardarPagoDiario");
        params.put("id_usuario",Variable.usuarioId);
        params.put("id_cliente",tv_id.getText().toString());
        params.put("nombre",tv_nombre.getText().toString());
        params.put("cuenta",tv_cuenta.getText().toString());
        // The amount is sent exactly as typed, without trimming or formatting.
        params.put("monto_pagar",txtMonto.getText().toString());
        params.put("monto_restante",tv_montorestante.getText().toString());
        // Sends whatever resumenPago or confirmarSaltar stored; a save reached some other way
        // sends the "999" reset value.
        params.put("nuevo_saldo",nuevo_saldo);
        params.put("fecha_hoy",Funciones.fechaCorta());

        // The installment count, loan id and payment type come from the hidden views filled when
        // the loan was loaded.
        params.put("cuotastotales",tv_gpd_cuotastotales.getText().toString());
        params.put("id_prestamo",tv_gpd_id_prestamo.getText().toString());
        params.put("tipocuotas",tv_gpd_tipocobro_id.getText().toString());
        return params;
    }

    private void postGuardarPagoDiario() {
        // Confirms the saved payment and offers to load the next route client; closing the dialog
        // keeps the old client's data on screen.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.ok(); }
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_postguardarpagodiario), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_postguardarpagodiario));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_postrefinanciarprestamo)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> cargarSiguienteCliente())
                .onNegative((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // *********************************************************** ALERTAR PLAZO VENCIDO ***********************************************************
    // *********************************************************************************************************************************************
    private void alertaPlazoVencido(){
        // Shown by cargarSiguienteCliente when no days are left on the term.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_plazovencido), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_plazovencido));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_refinanciar)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> {
                    // This path refinances straight away, without the "$0 paid today" check or the
                    // dynamic key used by the menu action.
                    tagExtra = "Refinanciar";
                    rqRefinanciarPrestamo();
                })
                .onNegative((dialog, which) -> {})
                .show();
    }

    // *********************************************************************************************************************************************
    // ********************************************************************** REFINANCIAR **********************************************************
    // *********************************************************************************************************************************************
    private void preRefinanciarDesactivado() {
        // Shown when something has already been paid today; it only informs and sends nothing.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content("No se puede REFINANCIAR este prestamo, porque ya ingreso la cuota del día de hoy.")
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Red)
                .onPositive((dialog, which) -> {})
                .show();
    }

    /**
     * Final confirmation before refinancing; only the positive button reaches
     * rqRefinanciarPrestamo.
     */
    private void preRefinanciar() {
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_prerefinanciar), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_prerefinanciar));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_refinanciar)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> {
                    rqRefinanciarPrestamo();
                })
                .onNegative((dialog, which) -> {})
                .show();
    }

    private void rqRefinanciarPrestamo() {
        Method nameMethod       = new Object() {}.getClass().getEnclosingMethod();
        TAG                     = getClass().getSimpleName()+"->"+nameMethod.getName(); //Creo un nombre del metodo.
        // Sets the tag again here, so every refinance sends "Refinanciar" whichever dialog started
        // it.
        tagExtra = "Refinanciar";
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.refinanciando_prestamo)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        // Posts the new loan terms built by getParamsRP to the loans service.
        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), getParamsRP(), response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}

            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length()>0){
                    JSONObject oResponse = array.getJSONObject(0);
                    // On failure the server's "data_message" is logged and the user sees a generic
                    // error; the form is left as it was.
                    if (oResponse.getString("response").equals("-1")) { //FALSE
                        Log.e(TAG, ""+oResponse.getString("data_message"));
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, "ERROR: al refinanciar prestamo.");
                    } else { //TRUE
                        // On success the tag is reset and the user can load the next client.
                        postRefinanciarPrestamo();
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.i(TAG,"DATA:NULL || DATA < 0");
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG,e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e(TAG+" - onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e(TAG,""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }

    private Map<String, String> getParamsRP() {
        Map<String, String> params = new HashMap<>();
        // The new loan starts from the remaining balance. For example, with 70000 left and 20
        // percent interest, montofinal = 0.2 * 70000 + 70000 = 84000.
        Float montorestante = Float.valueOf(tv_montorestante.getText().toString());
        int diasplazo = Integer.valueOf(tv_diasplazo.getText().toString());
        Float intereses = (Float.valueOf(tv_intereses.getText().toString())/100);
        Float montofinal = (intereses*montorestante) + montorestante;
        String fecha_inicial = Funciones.fechaCorta();
        // The new term keeps the old number of days and starts today, so the final date is today
        // plus diasplazo.
        Date fecha_final = Funciones.sumarFechasDias(Funciones.deStringToDate(fecha_inicial), diasplazo);
        int tipocuotas = Integer.valueOf(tv_gpd_tipocobro_id.getText().toString());
        Integer diasCobro;
        // Maps the payment type to days between installments: 0 is 1, 1 is 7, 2 is 15, 3 is 30,
        // and any other value falls back to 1.
        switch (tipocuotas){
            case 0: diasCobro = 1;//Diario
                break;
            case 1: diasCobro = 7;//Semanal
                break;
            case 2: diasCobro = 15;//Quincenal
                break;
            case 3: diasCobro = 30;//Mensual
                break;
            default:diasCobro = 1;
                break;
        }
        // Installments and installment amount are rounded up. For example, a term of 30 days paid
        // weekly gives ceil(30 / 7) = 5 installments, and 84000 / 5 = 16800 per installment.
        double cuotastotales = Math.ceil((double) diasplazo / diasCobro);
        double cuotadiaria = Math.ceil(montofinal / cuotastotales);
        params.put("TAG_CASE", "TAG_RefinanciarPrestamo");
        params.put("id_cliente", tv_id.getText().toString());
        params.put("nombre", tv_nombre.getText().toString());
        params.put("cuenta", tv_cuenta.getText().toString());
        params.put("fechainicial", fecha_inicial);
        params.put("fechafinal", String.valueOf(fecha_final));
        params.put("diasplazo", String.valueOf(diasplazo));
        // The excess days start again at "0" for the new loan.
        params.put("diasexcedente", "0");
        // Float values are sent through String.valueOf, so 70000 goes out as "70000.0";
        // cuotastotales, a double, is sent as "5.0".
        params.put("montoinicial", String.valueOf(montorestante));
        params.put("montofinal", String.valueOf(montofinal));
        params.put("cuotadiaria", String.valueOf(cuotadiaria));
        params.put("interes", tv_intereses.getText().toString());
        params.put("activo", "1");
        params.put("extra", tagExtra);
        params.put("id_usuario", Variable.usuarioId);
        params.put("tipocuotas", tv_gpd_tipocobro_id.getText().toString());
        params.put("id_prestamo",tv_gpd_id_prestamo.getText().toString());
        params.put("cuotastotales", String.valueOf(cuotastotales));
        return params;
    }

    private void postRefinanciarPrestamo() {
        // Puts the tag back to its default once the refinance has been saved.
        tagExtra = "Pago Diario";
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_postrefinanciarprestamo), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_postrefinanciarprestamo));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_postrefinanciarprestamo)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> {
                    cargarSiguienteCliente();
                })
                .onNegative((dialog, which) -> {
                })
                .show();
    }

    // *********************************************************************************************************************************************
    // ********************************************************************** DESCUENTO ************************************************************
    // *********************************************************************************************************************************************
    private void preDescuento() {
        // Confirms before realizarDescuento changes the balance on the form.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
        Spanned spanned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(ACTIVITY.getString(R.string.str_predescuento), Html.FROM_HTML_MODE_LEGACY) :
                Html.fromHtml(ACTIVITY.getString(R.string.str_predescuento));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(spanned)
                .positiveText(R.string.str_btn_descuento)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> realizarDescuento())
                .onNegative((dialog, which) -> {})
                .show();
    }

    private void realizarDescuento() {
        // Half of the loan's profit is removed from the balance still owed. For example, 100000
        // lent, 120000 final and 50000 paid gives a profit of 20000, a reduction of 10000 and a
        // new balance of 120000 - 50000 - 10000 = 60000.
        double montoinicial = Double.valueOf (tv_montoprestado.getText().toString()); //Monto inicial del prestamo
        double montocancelado = Double.valueOf (tv_montocancelado.getText().toString()); //abonos realizados
        double montofinal = Double.valueOf (tv_montofinal.getText().toString()); //Monto final normal del prestamo
        double ganancia_rebajada = (montofinal-montoinicial)/2;
        double montorebajado = montofinal - montocancelado - ganancia_rebajada; //Saldo con la mitad de la ganancia descontada

        tagExtra = "Descuento";
        // The discounted balance becomes both the amount to pay and the remaining balance, so
        // saving then leads ultimoPago to a new balance of 0 and its last-payment warning. Only
        // the form changes here; nothing is sent until the user saves.
        txtMonto.setText(String.valueOf(montorebajado));
        tv_montorestante.setText(String.valueOf(montorebajado));
        // The display copy receives the raw number, not the formatDinero text used when loading.
        tv_montorestante2.setText(String.valueOf(montorebajado));

        Mensaje.snackBar(Index.contenedor, "Descuento aplicado, puede guardar el pago ahora.");
    }

    // *********************************************************************************************************************************************
    // ******************************************************************** DIAS EXCEDENTES ********************************************************
    // *********************************************************************************************************************************************
    private void diasExcedentesAgregar(String nueva_fechafinal, String nueva_diasplazo, String nueva_dias_excedente) {
        // Sets the tag to "Dias muertos", which reaches the server only if a refinance follows
        // before the tag is reset.
        tagExtra = "Dias muertos";
        Method nameMethod                           = new Object() {}.getClass().getEnclosingMethod();
        TAG                                         = getClass().getSimpleName()+"->"+nameMethod.getName(); //Creo un nombre del metodo.
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.porFavorEspereCargando)
                .progress(true, 0)
                .cancelable(false)
                .onPositive((dialog, which) -> CONTROL_REQUEST_CANCEL())
                .build();
        dialogProgress.show();
        // The new final date, the new term and the days entered are sent together with the ids of
        // the loaded loan.
        Map<String, String> params = new HashMap<>();
        params.put("TAG_CASE", "TAG_RegistrarDiasExcedentes");
        params.put("id_usuario",Variable.usuarioId);
        params.put("id_cliente",tv_id.getText().toString());
        params.put("fechafinal",nueva_fechafinal);
        params.put("diasplazo",nueva_diasplazo);
        params.put("cuenta",tv_cuenta.getText().toString());
        params.put("id_prestamo",tv_gpd_id_prestamo.getText().toString());
        params.put("diasexcedente",nueva_dias_excedente);

        VolleyRequest request = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), params, response -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            try {
                JSONArray array = response.getJSONArray("data");
                if(array != null && array.length()>0){
                    JSONObject oResponse = array.getJSONObject(0);
                    // A "response" of "-1" logs the server's "data_message" and leaves the loan
                    // unchanged on the form.
                    if (oResponse.getString("response").equals("-1")) { //FALSE
                        Log.e(TAG, ""+oResponse.getString("data_message"));
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                        Mensaje.snackBar(Index.contenedor, "ERROR: al registrar días muertos");
                    } else {//TRUE
                        // On success the form reloads through cargarSiguienteCliente, which asks
                        // for the route's first pending client rather than reloading this loan by
                        // its id.
                        cargarSiguienteCliente();
                    }
                }else{
                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                    Log.i(TAG,"DATA:NULL || DATA < 0");
                }
            } catch (JSONException e) {
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                Log.e(TAG,e.getMessage());
            }
        }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){ Index.fx.alert(); }
            VolleyLog.e(TAG+" - onErrorResponse", error.getMessage());
            try {
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            } catch (Exception e) {
                Log.e(TAG,""+e.getMessage());
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA*2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag("REQUEST");
        Index.requestQueue.add(request);
        requestActiva = true;
        CONTROL_REQUEST();
    }


    private void CONTROL_REQUEST(){
        // The Handler is created on the calling main thread, so work posted from the Timer's
        // background thread runs on the UI thread, where dialogs and toasts may be touched.
        final Handler handler = new Handler();
        final Timer timer = new Timer();
        // The first tick runs at once and then every 1000 ms until the timer cancels itself.
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                handler.post(new Runnable(){
                    public void run() {
                        try {
                            // While a request is active the count grows by one per tick; once it
                            // is inactive this tick cancels the timer, but the rest of this run
                            // still executes once more.
                            if (requestActiva) { requestSeg++; } else { timer.cancel(); }
                            // Advances the progress of whichever dialog dialogProgress points to
                            // now.
                            dialogProgress.incrementProgress(1);
                            // A toast appears each time the count reaches a multiple of 10, for
                            // example at 10 and 20 seconds.
                            if (requestSeg % 10 == 0) {
                                Toast.makeText(ACTIVITY, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception e){ Log.e("CONTROL_REQUEST", ""+ e.getMessage()); }
                    }
                });
            }
        }, 0, 1000);
    }

    private void CONTROL_REQUEST_CANCEL(){
        // Resets the shared counters and cancels every request in the queue tagged "REQUEST";
        // Volley does not deliver responses for cancelled requests.
        requestActiva = false;
        requestSeg = 1;
        Index.requestQueue.cancelAll("REQUEST");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen stops the ticker and cancels pending requests, so their handlers
        // never write to views that are no longer on screen.
        CONTROL_REQUEST_CANCEL();
    }

    /**
     * Casts to int, which cuts toward zero: 2.9 becomes 2 and -2.9 becomes -2, and values beyond
     * the int range are clamped to Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    private int Truncar(double number, int digitos){
        return (int) (number);
    }
}
