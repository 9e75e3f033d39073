/*
 * Shows one collector's route as a list of client rows, lets the user reorder or delete them, and
 * saves the order to the server. Each row is a HashMap of strings shown through SimpleAdapter.
 * Rows are loaded in one of three ways: from the server as the current route (cargarRutaActual),
 * from the server as a clean route of active loans (cargarRutaLimpia), or from the local database
 * when the fragment resumes (tareaCargaRutaActual). A tap opens a QuickAction menu that works on
 * itemRuta, a copy of the last tapped row. A long press deletes the row locally and then on the
 * server. Saving runs tareaRutaordenada, which turns the list into REGISTROS_RUTA, and then
 * guardarRutaOrdenada posts that string. Every server call shares dialogProgress, the tag
 * "REQUEST" and the _REQUEST_ACTIVA/_REQUEST_SEG counters, which CONTROL_REQUEST advances and
 * CONTROL_REQUEST_CANCEL resets.
 */
package co.com.nordalia.inversiones.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.activitys.BuscarClientesEnRutar;
import co.com.nordalia.inversiones.activitys.CambiarEstadoRuta;
import co.com.nordalia.inversiones.activitys.Index;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.ListaRuta;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.Rutas;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;
import co.com.nordalia.inversiones.widget.ActionItem;
import co.com.nordalia.inversiones.widget.QuickAction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written on the main thread through listeners, dialog callbacks and Handler
 * posts. The one exception is listaItem_Rutas, which tareaRutaordenada reads inside
 * doInBackground.
 */
public class Fragment_Ruta extends Fragment{

    /**Constantes*/
    private static final int ID_AGREGAR = 1;
    /**
     * The four action ids are only compared with actionId in the quick action listener, so they
     * just need to be distinct. ID_MOVER is the one action that does not first put back a held
     * row, because its second tap is the one that places it.
     */
    private static final int ID_MOVER = 2;
    private static final int ID_PRIMERO= 3;
    private static final int ID_ULTIMO = 4;

    /**Identificador propio*/
    private String TAG = this.getClass().getSimpleName();

    /**request con Volley*/
    private MaterialDialog dialogProgress;

    /**acciones rapidas*/
    private QuickAction quickAction;

    /**controles*/
    private ListView lv_listaRutas;

    /**mapas e items*/
    private HashMap<String, String> map = new HashMap<>();
    /**
     * Holds the row picked up by the first Mover a tap until the second tap inserts it, or until
     * reponerMovido puts it back at posMover, the place it was taken from.
     */
    private HashMap<String, String> mapTemp = new HashMap<>();
    /**
     * Index in listaItem_Rutas that the held row had before the first Mover a tap removed it. It
     * has meaning only while itemRuta.isMoviendo() is true, and reponerMovido inserts mapTemp back
     * at this index.
     */
    private int posMover = 0;

    /**objets*/
    private ListaRuta itemRuta = new ListaRuta();
    /**
     * Local database helper. Agregar uses it to insert a row into the temporary route, and
     * tareaCargaRutaActual uses it to read the stored current route as a list of row maps.
     */
    private Rutas rutas = new Rutas();

    /**Adaptadores y listas*/
    private ArrayAdapter<CharSequence> adapterCobro;
    /**
     * Backing list for every SimpleAdapter built in this class. Each row map uses the keys txt_id,
     * txt_nombre, txt_cuenta, txt_activo, img_activo, txt_tipocuotas, txt_idprestamo and
     * txt_tipocobroid. After iniCreateView creates it, the object is only cleared and refilled, so
     * adapters built earlier still point at the current rows.
     */
    private ArrayList<HashMap<String, String>> listaItem_Rutas;
    /**
     * Adapter set up in iniCreateView. It binds seven keys and leaves out img_activo, while the
     * adapters built by the quick actions, the delete dialog and refrescarLista also bind
     * img_activo to R.id.img_foto_contacto_ruta.
     */
    private SimpleAdapter itemadapter;

    /**
     * Route string written by tareaRutaordenada and read by getParams_gRO when the save request is
     * built. Records are joined by "-" and fields by ",". It holds "" until the first save.
     */
    private String REGISTROS_RUTA="";

    /**hilo Handler*/
    private Handler handle = new Handler();

    /**contexto*/
    private Activity ACTIVITY;
    /**
     * CONTEXT is the activity's base context and is used only to load the four action item
     * drawables. ACTIVITY is used for dialogs, adapters, toasts and database calls.
     */
    private Context CONTEXT;

    /**------------------------------request------------------------------*/
    private Boolean _REQUEST_ACTIVA = false;
    /**
     * Set by the save dialog just before tareaRutaordenada starts, and read in its doInBackground
     * to decide whether each client's shown state is kept. posGuardarRuta sets it back to false
     * when the final dialog is accepted.
     */
    private Boolean mantenerActivo=false;
    /**
     * Tick counter for the running request. It starts at 1, CONTROL_REQUEST raises it once a
     * second while _REQUEST_ACTIVA is true, and CONTROL_REQUEST_CANCEL resets it to 1. Each
     * multiple of 10 shows a slow-connection toast.
     */
    private int _REQUEST_SEG = 1;
    /**------------------------------request------------------------------*/

    /**------------------------------------------------------------------
     * ciclo de vida del fragment
     *-------------------------------------------------------------------*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ruta, container, false);
        // ACTIVITY and CONTEXT must be set before iniCreateView runs, because that method uses
        // both to build the QuickAction, the adapters and the drawables.
        ACTIVITY = getActivity();
        CONTEXT = getActivity().getBaseContext();
        iniCreateView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Asks on every view creation whether to download the route, and Aceptar starts
        // cargarRutaActual. onResume may load the local route at about the same time. Both loads
        // clear and refill the same list, so whichever finishes last decides the rows shown.
        confirmarCargarRutaActual();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**habilitar el menu en este fragment*/
        setHasOptionsMenu(true);
    }

    /**
     * esto se usa para indicar el menu referente a este fragment
     * dado que varios fragment
     * del nav_drawer tienen elementos del menu diferentes
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the route menu items. Each item id is handled by the switch in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_ruta, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each route menu item starts one flow, and other ids fall through untouched. The method
        // always returns the superclass result, including for items handled here.
        switch (item.getItemId()){
            case R.id.action_ruta_enrutar:
                enRutar();
                break;
            case R.id.action_ruta_reiniciarruta:
                preReiniciarRuta();
                break;
            case R.id.action_ruta_mofificaractual:
                preCargarRutaActual();
                break;
            case R.id.action_ruta_guardar:
                estadoGuardarAtivo();
                break;
            case R.id.action_ruta_cambiar:
                cambiarEstado();
                break;
            case R.id.action_ruta_reparar:
                confirmarRepararRuta();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**------------------------------------------------------------------
     * inicializar variables y objetos
     *-------------------------------------------------------------------*/
    private void iniCreateView(View rootView){
        quickAction = new QuickAction(ACTIVITY, LinearLayout.HORIZONTAL);
        // Labels of the payment types from R.array.tipoCobro. Both server loads turn the numeric
        // tipocuotas into a label by using it as an index into this adapter. tareaRutaordenada
        // later maps the labels back to codes by comparing them with four fixed strings.
        adapterCobro = ArrayAdapter.createFromResource(ACTIVITY, R.array.tipoCobro,R.layout.view_item_spinner);

        lv_listaRutas = rootView.findViewById(R.id.lv_lista_rutas); //vinculando listview

        // Created once here. Every adapter made afterwards wraps this same list object, so editing
        // the list and calling notifyDataSetChanged is enough to redraw.
        listaItem_Rutas=new ArrayList<>();
        // from[] and to[] are matched by index, so txt_nombre goes to txt_vistaRutas_nombre,
        // txt_cuenta to txt_vistaRutas_cuenta, and so on. The id and loan fields need bound views
        // too, because the click listeners read every value back from the row's TextViews, not
        // from the list.
        itemadapter = new SimpleAdapter(
                      ACTIVITY,
                      listaItem_Rutas,
                      R.layout.view_vista_rutas,
                      new String[]{"txt_nombre","txt_cuenta","txt_id","txt_activo","txt_tipocuotas","txt_idprestamo","txt_tipocobroid"},
                      new int[]{R.id.txt_vistaRutas_nombre,R.id.txt_vistaRutas_cuenta,R.id.txt_vistaRutas_id,R.id.txt_vistaRutas_activo,R.id.txt_tipocuotas,R.id.txt_idprestamo,R.id.txt_tipocobroid});
        lv_listaRutas.setAdapter(itemadapter);
        itemadapter.notifyDataSetChanged();

        // A tap copies the row from its TextViews into itemRuta, so each value is the text as
        // shown. position equals the index in listaItem_Rutas because every adapter wraps that
        // list directly with no headers.
        lv_listaRutas.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id){
                TextView txtNombre = view.findViewById(R.id.txt_vistaRutas_nombre);
                TextView txtId = view.findViewById(R.id.txt_vistaRutas_id);
                TextView txtCuenta = view.findViewById(R.id.txt_vistaRutas_cuenta);
                TextView txtActivo = view.findViewById(R.id.txt_vistaRutas_activo);
                TextView txtTipoCuotas = view.findViewById(R.id.txt_tipocuotas);
                TextView txtIdPrestamo = view.findViewById(R.id.txt_idprestamo);
                TextView txtTipoCobroId = view.findViewById(R.id.txt_tipocobroid);

                itemRuta.setPosicion(position);
                itemRuta.setItemId(txtId.getText().toString());
                itemRuta.setItemNombre(txtNombre.getText().toString());
                itemRuta.setItemCuenta(txtCuenta.getText().toString());
                itemRuta.setItemActivo(txtActivo.getText().toString());
                itemRuta.setItemCuotasTipo(txtTipoCuotas.getText().toString());
                itemRuta.setItemIdPrestamo(txtIdPrestamo.getText().toString());
                itemRuta.setItemCuotasTipoId(txtTipoCobroId.getText().toString());

                // The popup is anchored to the tapped row. Whichever action is then chosen works
                // on the values just stored in itemRuta.
                quickAction.show(view);
            }
        });

        // A long press fills itemRuta exactly as a tap does, then asks for confirmation before
        // removing the row. getParams_cER later sends the id, account and loan id taken from
        // itemRuta, so these values must describe the row being deleted.
        lv_listaRutas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id){
                TextView txtNombre = view.findViewById(R.id.txt_vistaRutas_nombre);
                TextView txtId    = view.findViewById(R.id.txt_vistaRutas_id);
                TextView txtCuenta= view.findViewById(R.id.txt_vistaRutas_cuenta);
                TextView txtActivo= view.findViewById(R.id.txt_vistaRutas_activo);
                TextView txtTipoCuotas = view.findViewById(R.id.txt_tipocuotas);
                TextView txtIdPrestamo = view.findViewById(R.id.txt_idprestamo);
                TextView txtTipoCobroId = view.findViewById(R.id.txt_tipocobroid);

                // Name and id are captured as final locals only to build the confirmation text
                // inside the dialog builder.
                final String strNombre= txtNombre.getText().toString();
                final String strId= txtId.getText().toString();

                itemRuta.setPosicion(position);
                itemRuta.setItemId(txtId.getText().toString());
                itemRuta.setItemNombre(txtNombre.getText().toString());
                itemRuta.setItemCuenta(txtCuenta.getText().toString());
                itemRuta.setItemActivo(txtActivo.getText().toString());
                itemRuta.setItemCuotasTipo(txtTipoCuotas.getText().toString());
                itemRuta.setItemIdPrestamo(txtIdPrestamo.getText().toString());
                itemRuta.setItemCuotasTipoId(txtTipoCobroId.getText().toString());

                // Cancelar does nothing, so the row and any pending move stay as they are.
                new MaterialDialog.Builder(ACTIVITY)
                        .iconRes(R.mipmap.ic_launcher)
                        .title(R.string.app_name)
                        .content(
                                "¿Seguro que desea ELIMINAR el Cliente ["+strNombre+"]["+strId+"] de la Ruta?"
                                        )
                        .positiveText(R.string.eliminar)
                        .positiveColorRes(R.color.Red)
                        .negativeText(R.string.cancelar)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The row is removed from the local list before the server
                                // answers. The list is not restored if EliminarClienteRuta reports
                                // an error. A row held by an unfinished move goes back first.
                                reponerMovido();
                                // The index used is itemRuta's position after reponerMovido has
                                // run, and that method shifts it when a held row goes back above
                                // it. This keeps the removed row the same client that was
                                // long-pressed.
                                listaItem_Rutas.remove(itemRuta.getPosicion());
                                // A fresh eight-key adapter is bound to the same list, so the
                                // removal shows at once.
                                SimpleAdapter simpleadapter = new SimpleAdapter(
                                        ACTIVITY,
                                        listaItem_Rutas,
                                        R.layout.view_vista_rutas,
                                        new String[]{"txt_nombre","txt_cuenta","txt_id","txt_activo","img_activo","txt_tipocuotas","txt_idprestamo","txt_tipocobroid"},
                                        new int[]{R.id.txt_vistaRutas_nombre,R.id.txt_vistaRutas_cuenta,R.id.txt_vistaRutas_id,R.id.txt_vistaRutas_activo,R.id.img_foto_contacto_ruta,R.id.txt_tipocuotas,R.id.txt_idprestamo,R.id.txt_tipocobroid});
                                lv_listaRutas.setAdapter(simpleadapter);
                                simpleadapter.notifyDataSetChanged();
                                // Runs after the local removal. Its parameters are read from
                                // itemRuta, which still holds the deleted row's values because
                                // nothing has changed it since the long press.
                                EliminarClienteRuta();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        })
                        .show();

                // Returning true consumes the long press, so the tap does not also open the quick
                // actions.
                return true;
            }
        });

        // Each id passed here comes back as actionId in the listener below. The title of the item
        // is shown only by the default branch.
        ActionItem _ID_agregar= new ActionItem(ID_AGREGAR, "Agregar", ContextCompat.getDrawable(CONTEXT, R.mipmap.ic_mini_agregar));
        ActionItem _ID_mover= new ActionItem(ID_MOVER, "Mover a", ContextCompat.getDrawable(CONTEXT, R.mipmap.ic_mini_mover));
        ActionItem _ID_primero= new ActionItem(ID_PRIMERO, "Primero", ContextCompat.getDrawable(CONTEXT, R.mipmap.ic_mini_primero));
        ActionItem _ID_ultimo= new ActionItem(ID_ULTIMO, "Ultimo", ContextCompat.getDrawable(CONTEXT, R.mipmap.ic_mini_ultimo));

        // The order of adding sets the order in the popup and the index that getActionItem(pos)
        // looks up.
        quickAction.addActionItem(_ID_agregar);
        quickAction.addActionItem(_ID_mover);
        quickAction.addActionItem(_ID_primero);
        quickAction.addActionItem(_ID_ultimo);

        // Every quick action reads the row from itemRuta, the row tapped last, not from the pos
        // argument. pos is only the index of the chosen action item. Any action other than Mover a
        // first puts back the row held by an unfinished move.
        quickAction.setOnActionItemClickListener((source, pos, actionId) ->{
            if(actionId!=ID_MOVER){reponerMovido();}
            // get action item from adapter
            ActionItem actionItem = quickAction.getActionItem(pos);
            // Built before the switch so that each branch can bind it after changing the list. It
            // wraps listaItem_Rutas itself, not a copy.
            SimpleAdapter simpleadapter = new SimpleAdapter(
                    ACTIVITY,
                    listaItem_Rutas,
                    R.layout.view_vista_rutas,
                    new String[]{"txt_nombre", "txt_cuenta", "txt_id", "txt_activo", "img_activo","txt_tipocuotas","txt_idprestamo","txt_tipocobroid"},
                    new int[]{R.id.txt_vistaRutas_nombre, R.id.txt_vistaRutas_cuenta, R.id.txt_vistaRutas_id, R.id.txt_vistaRutas_activo, R.id.img_foto_contacto_ruta,R.id.txt_tipocuotas,R.id.txt_idprestamo,R.id.txt_tipocobroid});

            switch (actionId){
                case ID_AGREGAR: //REMOVE SELECT en la lista actual e insertar en BD TEMPORAL
                    // Agregar takes the row off the route on screen and stores it, with all its
                    // values from itemRuta, in the local temporary table. No server request is
                    // made here.
                    listaItem_Rutas.remove(itemRuta.getPosicion());
                    rutas.dbInsertaRutaTemporal(ACTIVITY, itemRuta.getItemId(), itemRuta.getItemNombre(), itemRuta.getItemCuenta(), itemRuta.getItemActivo(), itemRuta.getItemCuotasTipo(), itemRuta.getItemIdPrestamo(), itemRuta.getItemCuotasTipoId());
                    lv_listaRutas.setAdapter(simpleadapter);
                    simpleadapter.notifyDataSetChanged();
                    Mensaje.snackBar(Index.contenedor, "Agregado a Vista Previa");
                    break;
                case ID_MOVER:
                    // Second Mover a tap: the held row is inserted at the tapped row's index in
                    // the shortened list, so it lands before that row. With A,B,C,D, Mover on B
                    // (index 1) leaves A,C,D, then Mover on D (index 2) gives A,C,B,D, and the
                    // snackbar reports place 3.
                    if(itemRuta.isMoviendo()){
                        listaItem_Rutas.add(itemRuta.getPosicion(),mapTemp);
                        itemRuta.setMoviendo(false);
                        Mensaje.snackBar(Index.contenedor, "Colocado en el puesto "+(itemRuta.getPosicion()+1));
                        lv_listaRutas.setAdapter(simpleadapter);
                        simpleadapter.notifyDataSetChanged();
                    }else{
                        // First Mover a tap: the row is rebuilt into a fresh mapTemp with the
                        // default icon and then removed. posMover keeps its old index so
                        // reponerMovido can put it back if another action comes first.
                        mapTemp = new HashMap<>();
                        mapTemp.put("txt_id",       itemRuta.getItemId());
                        mapTemp.put("txt_nombre",   itemRuta.getItemNombre());
                        mapTemp.put("txt_cuenta",   itemRuta.getItemCuenta());
                        mapTemp.put("txt_activo",   itemRuta.getItemActivo());
                        mapTemp.put("txt_tipocuotas",itemRuta.getItemCuotasTipo());
                        mapTemp.put("txt_idprestamo",itemRuta.getItemIdPrestamo());
                        mapTemp.put("txt_tipocobroid",itemRuta.getItemCuotasTipoId());
                        mapTemp.put("img_activo",   String.valueOf(R.mipmap.m_usuario_ico));
                        posMover=itemRuta.getPosicion();
                        listaItem_Rutas.remove(itemRuta.getPosicion());

                        itemRuta.setMoviendo(true);
                        Mensaje.snackBar(Index.contenedor, "¿Colocar antes de?");
                        lv_listaRutas.setAdapter(simpleadapter);
                        simpleadapter.notifyDataSetChanged();
                    }
                    break;
                case ID_PRIMERO:
                    // Primero rebuilds the row from itemRuta into a fresh map and sets img_activo
                    // to the default icon. The row is removed before add(0, ...), so the removal
                    // index still points to the tapped row.
                    map = new HashMap<>();
                    listaItem_Rutas.remove(itemRuta.getPosicion());
                    map.put("txt_id",       itemRuta.getItemId());
                    map.put("txt_nombre",   itemRuta.getItemNombre());
                    map.put("txt_cuenta",   itemRuta.getItemCuenta());
                    map.put("txt_activo",   itemRuta.getItemActivo());
                    map.put("txt_tipocuotas",itemRuta.getItemCuotasTipo());
                    map.put("txt_idprestamo",itemRuta.getItemIdPrestamo());
                    map.put("txt_tipocobroid",itemRuta.getItemCuotasTipoId());
                    map.put("img_activo",   String.valueOf(R.mipmap.m_usuario_ico));
                    listaItem_Rutas.add(0, map);
                    Mensaje.snackBar(Index.contenedor, "Colocado al principio de la ruta.");
                    lv_listaRutas.setAdapter(simpleadapter);
                    simpleadapter.notifyDataSetChanged();
                    break;
                case ID_ULTIMO:
                    // Ultimo appends after the removal because add(size()) inserts at the end. In
                    // a one-row list, remove empties it and the same row is added back at index 0.
                    map = new HashMap<>();
                    listaItem_Rutas.remove(itemRuta.getPosicion());
                    map.put("txt_id",       itemRuta.getItemId());
                    map.put("txt_nombre",   itemRuta.getItemNombre());
                    map.put("txt_cuenta",   itemRuta.getItemCuenta());
                    map.put("txt_activo",   itemRuta.getItemActivo());
                    map.put("txt_tipocuotas",itemRuta.getItemCuotasTipo());
                    map.put("txt_idprestamo",itemRuta.getItemIdPrestamo());
                    map.put("txt_tipocobroid",itemRuta.getItemCuotasTipoId());
                    map.put("img_activo",   String.valueOf(R.mipmap.m_usuario_ico));
                    listaItem_Rutas.add(listaItem_Rutas.size(),map);
                    Mensaje.snackBar(Index.contenedor, "Colocado al final de la ruta.");
                    lv_listaRutas.setAdapter(simpleadapter);
                    simpleadapter.notifyDataSetChanged();
                    break;
                default:
                    // Reached only for an action id other than the four registered above.
                    Mensaje.snackBar(Index.contenedor, actionItem.getTitle() + ", desconocido!");
                    break;
            }
        });
        // set listnener for on dismiss event
        quickAction.setOnDismissListener((QuickAction.OnDismissListener) () -> {
        });
    }


    /******************************************************************************
     * buscar clientes y agregarlos a la ruta
     ****************************************************************************/
    private void enRutar(){
        // Opens the client search screen with request code 100.
        Intent buscarClientes_enRutar = new Intent(ACTIVITY, BuscarClientesEnRutar.class);
        startActivityForResult(buscarClientes_enRutar, 100);
    }

    private void cambiarEstado(){
        // Opens the route status screen with request code 101.
        Intent camaniarEstado = new Intent(ACTIVITY, CambiarEstadoRuta.class);
        startActivityForResult(camaniarEstado, 101);
    }

    /**
     * recargar la ruta limpia con los datos activos del backend
     */
    private void preReiniciarRuta(){
        // The alert sound plays only when the cb_conf_sonido preference is true, which defaults to
        // false. Every alert in this class uses the same check.
        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }
        //<br> es un salto de linea
        Spanned ms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ACTIVITY.getString(R.string.str_prereiniciarruta),Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(ACTIVITY.getString(R.string.str_prereiniciarruta));

        // Html.fromHtml with a flags argument exists from API 24 (N), so older devices use the
        // one-argument form. The HTML string becomes styled dialog text either way. Only the red
        // confirm button starts the clean reload.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        ms
                        )
                .positiveText(R.string.str_btn_prereiniciarruta)
                .positiveColorRes(R.color.Red)
                .negativeText(R.string.cancelar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        cargarRutaLimpia();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();

    }

    /**
     * Downloads the user's active loans (case TAG_RutasOrigen) and replaces the rows shown. The
     * progress dialog cannot be dismissed by touch, and its Cancelar button runs
     * CONTROL_REQUEST_CANCEL, which cancels every request tagged "REQUEST".
     */
    private void cargarRutaLimpia(){
        //mostrar progressDialog
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.descargando_clientes_prest_activos)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // Posts getParams_cRL to the routes service. The listener expects a JSON object holding a
        // "data" array.
        VolleyRequest sRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_cRL(),
                response -> {

                    // Clearing _REQUEST_ACTIVA first makes the running timer cancel itself on its
                    // next tick. Resetting _REQUEST_SEG to 1 keeps that last tick from showing the
                    // slow-connection toast.
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss();}

                    try {
                        // A missing "data" key makes getJSONArray throw, which ends in the
                        // JSONException catch. An empty array goes to the errorServidor branch
                        // instead.
                        JSONArray jsonArray = response.getJSONArray("data");
                        if(jsonArray!=null && jsonArray.length()>0)
                        {
                            // The first element doubles as a status. id_cliente "-1" means the
                            // server sent an error whose text is in data_message, and any other
                            // value means every element is a route row.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            //Resultados
                            if(jsonObject.getString("id_cliente").equals("-1")){
                                Log.e("cargar RutaLimpia", "........FALSE");
                                String mensajeAMostrar= jsonObject.getString("data_message");
                                //mostrar mensaje de retorno a traves de Snackbar
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, mensajeAMostrar);
                            }else{  //resultado OK
                                Log.i("cargarRutaLimpia ->", "DATA:OK");
                                // The clean route replaces the rows shown, as in cargarRutaActual.
                                // This endpoint returns the loan id under "id" and the names are
                                // upper-cased.
                                listaItem_Rutas.clear();
                                // Any unfinished move is dropped here: the held row is not put
                                // back because the whole list is replaced.
                                itemRuta.setMoviendo(false);
                                for(int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<>();
                                    String strEstadoTemp = object.getString("activo"); //estado temporal
                                    map.put("txt_id", object.getString("id_cliente"));
                                    map.put("txt_nombre", object.getString("nombre").toUpperCase());
                                    map.put("txt_cuenta", object.getString("cuenta"));
                                    map.put("txt_activo", object.getString("activo"));
                                    map.put("img_activo", String.valueOf(R.mipmap.m_usuario_ico));

                                    // Turns the state code into a label: "1" is Debe, "2" is
                                    // Aplazado, and any other value is Pago. The raw code put into
                                    // txt_activo just above is always overwritten.
                                    // tareaRutaordenada reverses this mapping when mantenerActivo
                                    // is true.
                                    switch(strEstadoTemp){
                                        case "1":
                                            map.put("txt_activo", "Debe");
                                            break;
                                        case "2":
                                            map.put("txt_activo", "Aplazado");
                                            break;
                                        default:
                                            map.put("txt_activo", "Pago");
                                            break;
                                    }
                                    // tipocuotas must be a whole number within the range of
                                    // R.array.tipoCobro, because it is parsed and used as an
                                    // index. For example, "1" shows the second label of that
                                    // array.
                                    map.put("txt_tipocuotas",String.valueOf(adapterCobro.getItem(Integer.valueOf(object.getString("tipocuotas")).intValue())));
                                    map.put("txt_idprestamo",object.getString("id"));
                                    // The raw payment-type code is stored too, in txt_tipocobroid,
                                    // next to its label.
                                    map.put("txt_tipocobroid",object.getString("tipocuotas"));
                                    listaItem_Rutas.add(map);
                                    Log.i("Nombre: "+object.getString("nombre").toUpperCase(),"Cuenta: "+object.getString("cuenta"));
                                }
                                Log.i("Total rutas limpia",""+jsonArray.length());
                                lv_listaRutas.setAdapter(itemadapter); //la lista pudo quedar con otro adaptador tras una accion rapida
                                itemadapter.notifyDataSetChanged();
                            }
                        }else{
                            //mostrar mensaje de retorno a traves de Snackbar
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.i("cargarRutaLimpia", "DATA:NULL");
                        }
                    } catch (JSONException e) {
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e("cargarRutaLimpia", e.getMessage());
                    }
                }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)) {
                Index.fx.alert();
            }
            VolleyLog.e("onErrorResponse", error.getMessage());
            try{
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            }
            catch (Exception e){
                Log.e("Exception TRY", ""+e.getMessage());
            }
        });
        //tiempo de espera, sin reintentos
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Every request in this class uses the tag "REQUEST". A response, the Cancelar button or
        // onStop therefore cancels all of them through CONTROL_REQUEST_CANCEL.
        sRequest.setTag("REQUEST");
        Index.requestQueue.add(sRequest);
        // The flag is set after the request is queued, and CONTROL_REQUEST then ticks once a
        // second until a listener or a cancel clears the flag.
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }

    /**
     * Sends only the case tag and the user id.
     */
    private Map<String, String> getParams_cRL(){
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE","TAG_RutasOrigen");
        parametros.put("id_usuario",Variable.usuarioId);

        return parametros;
    }

    /**carga la ruta actual desde el servidor*/
    private void preCargarRutaActual(){
        // TAG is replaced with this method's name, found through an anonymous class's enclosing
        // method. Later logs that use TAG carry that name until EliminarClienteRuta replaces it
        // again.
        TAG = new Object(){}.getClass().getEnclosingMethod().getName();
        Log.w(TAG, "preCargarRutaActual");

        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }
        //<br> es un salto de linea
        Spanned ms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ACTIVITY.getString(R.string.str_precargarrutaactual),Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(ACTIVITY.getString(R.string.str_precargarrutaactual));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        ms
                )
                .positiveText(R.string.str_btn_precargarrutaactual)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .onPositive((dialog, which) -> {
                    cargarRutaActual();

                })
                .onNegative((dialog, which) -> {
                    Log.w(TAG, "TEST onNegative: 0.03");
                })
                .show();


    }

    /**
     * Plain-text prompt shown from onViewCreated. Cerrar leaves the list as it is.
     */
    private void confirmarCargarRutaActual(){
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        "Cargar mi ruta de cobro?"
                )
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cerrar)
                .onPositive((dialog, which) -> {
                    cargarRutaActual();
                })
                .onNegative((dialog, which) -> {

                })
                .show();
    }

    /**
     * Same flow as cargarRutaLimpia, but with case TAG_CargarRutasTodosXUsuario. Names are kept as
     * sent, and the loan id is read from "id_prestamo".
     */
    private void cargarRutaActual(){
        //mostrar progressDialog
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.descargando_clientes_prest_activos)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        VolleyRequest sRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_cRA(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CONTROL_REQUEST_CANCEL();
                        if(dialogProgress.isShowing()){dialogProgress.dismiss();}
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray!=null && jsonArray.length()>0)
                            {

                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                //Resultados
                                if(jsonObject.getString("id_cliente").equals("-1")){
                                    Log.e("cargar RutaActual", "........FALSE");
                                    String mensajeAMostrar= jsonObject.getString("data_message");
                                    //mostrar mensaje de retorno a traves de Snackbar
                                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, mensajeAMostrar);
                                }else{
                                    //resultado OK
                                    Log.i("cargarRutaActual ->", "DATA:OK");
                                    // The list is cleared before parsing. If a JSONException
                                    // occurs partway, the list keeps only the rows parsed so far,
                                    // and the adapter is not re-bound or notified.
                                    listaItem_Rutas.clear();
                                    itemRuta.setMoviendo(false);
                                    for(int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        HashMap<String, String> map = new HashMap<>();
                                        String strEstadoTemp = object.getString("activo"); //estado actual
                                        //Guardar
                                        map.put("txt_id", object.getString("id_cliente"));
                                        map.put("txt_nombre", object.getString("nombre"));
                                        map.put("txt_cuenta", object.getString("cuenta"));
                                        map.put("txt_activo", object.getString("activo"));
                                        map.put("img_activo", String.valueOf(R.mipmap.m_usuario_ico));
                                        switch(strEstadoTemp){
                                            case "1":
                                                map.put("txt_activo", "Debe");
                                                break;
                                            case "2":
                                                map.put("txt_activo", "Aplazado");
                                                break;
                                            default:
                                                map.put("txt_activo", "Pago");
                                                break;
                                        }
                                        map.put("txt_tipocuotas", String.valueOf(adapterCobro.getItem(Integer.valueOf(object.getString("tipocuotas")).intValue())));
                                        map.put("txt_idprestamo", object.getString("id_prestamo"));
                                        map.put("txt_tipocobroid", object.getString("tipocuotas"));
                                        listaItem_Rutas.add(map);
                                    }
                                    Log.i("Total rutas actual",""+jsonArray.length());
                                    lv_listaRutas.setAdapter(itemadapter); //la lista pudo quedar con otro adaptador tras una accion rapida
                                    itemadapter.notifyDataSetChanged();
                                }
                            }else{
                                //mostrar mensaje de retorno a traves de Snackbar
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));

                                Log.i("cargarRutaActual", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("cargarRutaActual", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)) {
                    Index.fx.alert();
                }
                VolleyLog.e("onErrorResponse", error.getMessage());
                try{
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                }
                catch (Exception e){
                    Log.e("Exception TRY", ""+e.getMessage());
                }
            }
        });
        //tiempo de espera, sin reintentos
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        sRequest.setTag("REQUEST");
        Index.requestQueue.add(sRequest);
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }

    /**
     * Sends only the case tag and the user id.
     */
    private Map<String, String> getParams_cRA(){
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE","TAG_CargarRutasTodosXUsuario");
        parametros.put("id_usuario",Variable.usuarioId);
        return parametros;
    }

    /**
     * estado del cliente se deja igual o inactivo al guardar la ruta
     */
    private void estadoGuardarAtivo(){
        // A held row goes back first, so it counts in the empty check below and is serialised in
        // its old place.
        reponerMovido();
        //validamos que al menos no se este guardando una ruta vacía
        if (listaItem_Rutas.size()<=0) {
            Mensaje.snackBar(Index.contenedor, "ERROR: al guardar la ruta vacia.");
            return;
        }

        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
            Index.fx.alert();
        }
        //<br> es un salto de linea
        String strGuardar="<b>Guardar ruta</b><br>Mantener estados guarda a cada cliente con su estado actual. Reiniciar estados los deja a todos en Debe.";
        Spanned ms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(strGuardar,Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(strGuardar);
        // The green button keeps each client's current state (mantenerActivo true), and the red
        // one sends every client as Debe. Both start the same task. Closing the dialog any other
        // way runs neither callback.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(ms)
                .positiveText(R.string.str_btn_estadoguardaractivo_pos)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.str_btn_estadoguardaractivo_neg)
                .negativeColorRes(R.color.Red)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mantenerActivo=true;
                        // execute() runs doInBackground off the main thread, and
                        // guardarRutaOrdenada follows from onPostExecute on the main thread.
                        new tareaRutaordenada().execute();
                    }

                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mantenerActivo=false;
                        new tareaRutaordenada().execute();
                    }
                })
                .show();

    }

    /*preguntar si se desea reparar la ruta*/
    private void confirmarRepararRuta(){
        // Plain-text prompt. Only Aceptar runs repararRuta.
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(
                        "Reparar la ruta de cobro marcará los pagos realizados hoy en la ruta, el resto quedará como pendiente."
                )
                .positiveText(R.string.aceptar)
                .positiveColorRes(R.color.Green)
                .negativeText(R.string.cancelar)
                .negativeColorRes(R.color.Red)
                .onPositive((dialog, which) -> repararRuta())
                .onNegative((dialog, which) -> {

                })
                .show();
    }

    /*reparar la ruta con los pagos realizados hoy*/
    private void repararRuta(){
        //mostrar progressDialog
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.guardando_ruta_ordenada)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // fecha_hoy is today's date as formatted by Funciones.fechaCorta. The rows on screen are
        // not reloaded after a successful repair.
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE","TAG_RepararRuta");
        parametros.put("id_usuario",Variable.usuarioId);
        parametros.put("fecha_hoy",Funciones.fechaCorta());

        VolleyRequest sRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), parametros,
                response -> {
                    CONTROL_REQUEST_CANCEL();
                    if(dialogProgress.isShowing()){dialogProgress.dismiss();}
                    try {
                        JSONArray jsonArray = response.getJSONArray("data");
                        if(jsonArray!=null && jsonArray.length()>0)
                        {
                            // The status here comes from "response", not "id_cliente". "-1" means
                            // failure, and any other value means success.
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            //Resultados
                            if(jsonObject.getString("response").equals("-1")){
                                //mostrar mensaje de retorno a traves de Snackbar
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, "Error al reparar la ruta.");
                            }else{  //resultado OK
                                Mensaje.snackBar(Index.contenedor, "Ruta de cobro reparada con los pagos de hoy.");
                                Log.i("repararRuta", "OK");
                            }
                        }else{
                            //mostrar mensaje de retorno a traves de Snackbar
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                            Log.i("repararRuta", "DATA:NULL");
                        }
                    } catch (JSONException e) {
                        if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                            Index.fx.alert();
                        }
                        Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                        Log.e("repararRuta", e.getMessage());
                    }
                }, error -> {
            CONTROL_REQUEST_CANCEL();
            if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)) {
                Index.fx.alert();
            }
            VolleyLog.e("onErrorResponse", error.getMessage());
            try{
                Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
            }
            catch (Exception e){
                Log.e("Exception TRY", ""+e.getMessage());
            }
        });
        //tiempo de espera, sin reintentos
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sRequest.setTag("REQUEST");
        Index.requestQueue.add(sRequest);
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }

    /**
     * Serialises listaItem_Rutas in list order, so the order the server saves is the order on
     * screen. The result goes into the field REGISTROS_RUTA, not into the task's result.
     */
    private class tareaRutaordenada extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Reset on each run, so a second save does not add to the string from the first.
            REGISTROS_RUTA="";
            // Declared outside the loop. A row whose label matches none of the four cases takes
            // the previous row's code, or "0" when it is the first row.
            String strTipoCobro="0";
            for(int i=0;i<listaItem_Rutas.size();i++){

                String strIdCliente=listaItem_Rutas.get(i).get("txt_id");
                String strNombreCliente=listaItem_Rutas.get(i).get("txt_nombre");
                String strEstadoCliente=listaItem_Rutas.get(i).get("txt_activo");
                String strNumeroCuenta=listaItem_Rutas.get(i).get("txt_cuenta");
                String strTipoCuotas=listaItem_Rutas.get(i).get("txt_tipocuotas");
                String strIdPrestamo=listaItem_Rutas.get(i).get("txt_idprestamo");

                // Turns the payment-type label back into its code. Only these four label texts are
                // recognised.
                switch (strTipoCuotas){
                    case "Pago Diario":
                        strTipoCobro="0";
                        break;
                    case "Pago Semanal":
                        strTipoCobro="1";
                        break;
                    case "Pago Quincenal":
                        strTipoCobro="2";
                        break;
                    case "Pago Mensual":
                        strTipoCobro="3";
                        break;
                }

                // mantenerActivo comes from the save dialog. When it is false every client is sent
                // with estado "1". When it is true the label shown in txt_activo is turned back into
                // its code: Pago 0, Debe 1, Aplazado 2.
                if(!mantenerActivo){ //si require dejar en estado 1 omitir el activo que esta en ese momento
                    strEstadoCliente="1";
                }else{
                    // With mantenerActivo true, a label other than the three listed here is sent
                    // as its text.
                    switch (strEstadoCliente){
                        case "Pago":
                            strEstadoCliente="0";
                            break;
                        case "Debe":
                            strEstadoCliente="1";
                            break;
                        case "Aplazado":
                            strEstadoCliente="2";
                            break;
                    }
                }

                //id_cliente,nombre,cuenta,estado,tipo_cobro,id_prestamo
                String strRegistroRuta=strIdCliente+","+strNombreCliente+","+strNumeroCuenta+","+strEstadoCliente+","+strTipoCobro+","+strIdPrestamo;
                // Records are joined with "-" and no trailing separator. For example, rows
                // (7,A,100,Debe,Pago Diario,55) and (9,B,101,Pago,Pago Semanal,56) with
                // mantenerActivo true give "7,A,100,1,0,55-9,B,101,0,1,56". Commas or hyphens
                // inside a name are sent as they are.
                if(REGISTROS_RUTA.equals("")){
                    REGISTROS_RUTA=strRegistroRuta;
                }else{
                    REGISTROS_RUTA=REGISTROS_RUTA+"-"+strRegistroRuta;
                }
            }
            Log.i("cadenaRequest ",""+REGISTROS_RUTA);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs only after doInBackground has finished the string, so getParams_gRO reads the
            // complete value.
            guardarRutaOrdenada();
        }
    }

    /**
     * GUARDAR EL ESTADO DE LOS CLIENTES ACTUALES EN LA RUTA
     */
    private void guardarRutaOrdenada(){
        //mostrar progressDialog
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.guardando_ruta_ordenada)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // Must run after tareaRutaordenada, because getParams_gRO reads REGISTROS_RUTA at this
        // moment. onPostExecute guarantees that order.
        VolleyRequest sRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_gRO(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CONTROL_REQUEST_CANCEL();
                        if(dialogProgress.isShowing()){dialogProgress.dismiss();}
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray!=null && jsonArray.length()>0)
                            {
                                // Status "-1" in "response" means failure. On success the rows on
                                // screen are kept as they are, and posGuardarRuta shows the
                                // closing dialog.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                //Resultados
                                if(jsonObject.getString("response").equals("-1")){
                                    //mostrar mensaje de retorno a traves de Snackbar
                                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, "Varios errores al tratar de guardar la ruta.");
                                }else{  //resultado OK
                                    posGuardarRuta();
                                    Log.i("guardarRutaOrdenada", "OK");
                                }
                            }else{
                                //mostrar mensaje de retorno a traves de Snackbar
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.i("guardarRutaOrdenada", "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e("guardarRutaOrdenada", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)) {
                    Index.fx.alert();
                }
                VolleyLog.e("onErrorResponse", error.getMessage());
                try{
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                }
                catch (Exception e){
                    Log.e("Exception TRY", ""+e.getMessage());
                }
            }
        });
        //tiempo de espera, sin reintentos
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        sRequest.setTag("REQUEST");
        Index.requestQueue.add(sRequest);
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }
    /**
     * REGISTROS_RUTA is read once, when the request is built, so later changes to the list do not
     * affect a save already sent.
     */
    private Map<String, String> getParams_gRO(){
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE","TAG_GuardarRutas");
        parametros.put("id_usuario",Variable.usuarioId);
        //registros separados por "-": id_cliente,nombre,cuenta,estado,tipo_cobro,id_prestamo
        parametros.put("registros_ruta",REGISTROS_RUTA);
        return parametros;
    }
    /**
     * Only Aceptar resets mantenerActivo. The next save sets it again from its own dialog in
     * either case.
     */
    private void posGuardarRuta(){
        //<br> es un salto de linea
        Spanned ms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(ACTIVITY.getString(R.string.str_postguardarruta),Html.FROM_HTML_MODE_LEGACY):Html.fromHtml(ACTIVITY.getString(R.string.str_postguardarruta));
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(ms)
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mantenerActivo=false;
                    }
                })
                .show();
    }

    /**------------------------------------------------------------------
     * ciclo de vida de la activity
     *-------------------------------------------------------------------*/
    @Override
    public void onResume() {
        // Unless Index.RUTA_ARRANQUE is true, every resume reloads the route from the local
        // database. That includes coming back from the search or status screens, and it replaces
        // any unsaved order on screen.
        if(!Index.RUTA_ARRANQUE){
            new tareaCargaRutaActual().execute();   //carga la ruta actual desde la Bd local (SQLite)
        }
        super.onResume();
    }

    private class tareaCargaRutaActual extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // cancelable(true) lets the user close this dialog, and the read goes on regardless.
            dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                    .iconRes(R.mipmap.ic_launcher)
                    .content(R.string.cargando_ruta)
                    .progress(true, 0)
                    .cancelable(true)
                    .build();
            dialogProgress.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // The rows are read here, but they are put into the same listaItem_Rutas object on the
            // UI thread, so itemadapter and the other adapters bound to it keep showing its data.
            try {
                // Any exception from the local read is logged and swallowed. In that case the list
                // stays as it was and refrescarLista is not run.
                final ArrayList<HashMap<String, String>> filas = rutas.dbRutasCargarActual(ACTIVITY);
                // handle was created when the fragment was constructed on the main thread, so the
                // list and refrescarLista are touched on the UI thread. Neither the list nor the
                // ListView may be touched from doInBackground.
                handle.post(() -> {
                    listaItem_Rutas.clear();
                    listaItem_Rutas.addAll(filas);
                    // A pending move is dropped along with the old rows, so the held row is not
                    // put back.
                    itemRuta.setMoviendo(false);
                    // Called directly, because this runnable already runs on the main thread.
                    refrescarLista.run();
                });
            }catch (Exception e){
                Log.e("tareaCargaRutaActual", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed whether the local read worked or not.
            if(dialogProgress.isShowing()){dialogProgress.dismiss();}
        }
    }

    /**
     * Binds a new eight-key adapter to the same list and reports the count. For example, 12 rows
     * give "Total 12 clientes.".
     */
    private Runnable refrescarLista = new Runnable(){
        @Override
        public void run(){
            SimpleAdapter adapter = new SimpleAdapter(
                    ACTIVITY,
                    listaItem_Rutas,
                    R.layout.view_vista_rutas,
                    new String[]{"txt_nombre","txt_cuenta","txt_id","txt_activo","img_activo","txt_tipocuotas","txt_idprestamo","txt_tipocobroid"},
                    new int[]{R.id.txt_vistaRutas_nombre,R.id.txt_vistaRutas_cuenta,R.id.txt_vistaRutas_id,R.id.txt_vistaRutas_activo,R.id.img_foto_contacto_ruta,R.id.txt_tipocuotas,R.id.txt_idprestamo,R.id.txt_tipocobroid});
            Mensaje.snackBar(Index.contenedor, "Total "+listaItem_Rutas.size()+" clientes.");
            lv_listaRutas.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Puts the row held in mapTemp by an unfinished Mover a back at posMover, before another
     * action, a delete or a save. A row tapped after the first Mover a tap at or below that place
     * moves one down with it, so itemRuta's position follows.
     */
    private void reponerMovido(){
        // Does nothing unless a Mover a is pending.
        if(itemRuta.isMoviendo()){
            listaItem_Rutas.add(posMover, mapTemp);
            itemRuta.setMoviendo(false);
            // Keeps itemRuta on the same client. With A..G, Mover on C (index 2) leaves
            // A,B,D,E,F,G. A long press on F (index 4) puts C back at 2, and the position becomes
            // 5, which is F again.
            if(itemRuta.getPosicion()>=posMover){itemRuta.setPosicion(itemRuta.getPosicion()+1);}
            ((SimpleAdapter) lv_listaRutas.getAdapter()).notifyDataSetChanged();
        }
    }
    /**
     * Leaving the screen clears the request flag and cancels every request tagged "REQUEST".
     */
    @Override
    public void onStop() {
        super.onStop();
        CONTROL_REQUEST_CANCEL();
    }
    /**
     * Starts a Timer that ticks every 1000 ms from now. Each tick goes through a Handler created
     * on the calling thread, which is the main thread for every caller here. With _REQUEST_SEG
     * starting at 1, the first tick makes it 2, and the first toast comes on the ninth tick, about
     * 8 s in, then every 10 s.
     */
    private  void CONTROL_REQUEST(){
        final Handler handler = new Handler();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exceptions from the dialog or the toast are caught and logged, so a tick
                        // cannot break the main thread.
                        try{
                            if(_REQUEST_ACTIVA){
                                _REQUEST_SEG++;
                            }
                            else
                            {
                                // The timer is cancelled only here, on the first tick after the
                                // flag goes false. That last tick still runs the progress and
                                // toast lines below.
                                timer.cancel();
                            }
                            //mostrar progressbar
                            dialogProgress.incrementProgress(1);
                            if(_REQUEST_SEG % 10 == 0){
                                Toast.makeText(ACTIVITY,R.string.conexion_lenta,Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Log.e("CONTROL_REQUEST", "" + e.getMessage());
                        }
                    }
                });
            }
        }, 0, 1000);
    }
    /**
     * Resets both counters and cancels every request in Index.requestQueue that carries the tag
     * "REQUEST".
     */
    private void CONTROL_REQUEST_CANCEL(){
        _REQUEST_ACTIVA=false;
        _REQUEST_SEG=1;
        Index.requestQueue.cancelAll("REQUEST");
    }

    /**
     * Eliminar un cliente de la ruta
     * */
    private void EliminarClienteRuta(){
        // TAG becomes "EliminarClienteRuta" for the logs in the listeners below.
        TAG = new Object(){}.getClass().getEnclosingMethod().getName();
        //mostrar progressDialog
        dialogProgress = new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .positiveText(R.string.cancelar)
                .content(R.string.eliminando_cliente)
                .progress(true, 0)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        CONTROL_REQUEST_CANCEL();
                    }
                })
                .build();
        dialogProgress.show();

        // Removes the client on the server. The row was already taken off the local list before
        // this call, and the listeners do not change the list again.
        VolleyRequest sRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_cER(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        CONTROL_REQUEST_CANCEL();
                        if(dialogProgress.isShowing()){dialogProgress.dismiss();}
                        //recibir respuesta del servidor web
                        try {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray!=null && jsonArray.length()>0)
                            {
                                // Status "-1" in "response" means failure, with the text in
                                // data_message. The local list stays without the row in every
                                // branch.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                //Resultados
                                if(jsonObject.getString("response").equals("-1")){
                                    Log.e(TAG, "........FALSE");
                                    String mensajeAMostrar= jsonObject.getString("data_message");
                                    //mostrar mensaje de retorno a traves de Snackbar
                                    if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                        Index.fx.alert();
                                    }
                                    Mensaje.snackBar(Index.contenedor, mensajeAMostrar);
                                }else{
                                    //REQUEST OK
                                    Log.i(TAG, "DATA:OK");
                                    posEliminarCliente();
                                }
                            }else{
                                //mostrar mensaje de retorno a traves de Snackbar
                                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                    Index.fx.alert();
                                }
                                Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
                                Log.i(TAG, "DATA:NULL");
                            }
                        } catch (JSONException e) {
                            if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)){
                                Index.fx.alert();
                            }
                            Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
                            Log.e(TAG, e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CONTROL_REQUEST_CANCEL();
                if (dialogProgress.isShowing()) {dialogProgress.dismiss();}
                if(Index.sharedPreferences.getBoolean("cb_conf_sonido",false)) {
                    Index.fx.alert();
                }
                VolleyLog.e(TAG, error.getMessage());
                try{
                    Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
                }
                catch (Exception e){
                    Log.e(TAG, ""+e.getMessage());
                }
            }
        });
        //tiempo de espera, sin reintentos
        sRequest.setRetryPolicy(new DefaultRetryPolicy(
                Variable.REQUEST_TIEMPO_ESPERA * 2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        sRequest.setTag("REQUEST");
        Index.requestQueue.add(sRequest);
        _REQUEST_ACTIVA=true;
        CONTROL_REQUEST();
    }
    /**
     * Values come from itemRuta, which still describes the deleted row, because this is built
     * right after the delete confirmation with no other tap in between.
     */
    private Map<String, String> getParams_cER(){
        Map<String, String> parametros = new HashMap<>();
        parametros.put("TAG_CASE","TAG_QuitarClienteRuta");
        parametros.put("id_usuario",Variable.usuarioId);
        parametros.put("id_cliente",itemRuta.getItemId());
        parametros.put("cuenta",itemRuta.getItemCuenta());
        parametros.put("id_prestamo",itemRuta.getItemIdPrestamo());
        return parametros;
    }

    /**
     * Only informs the user. Aceptar does nothing else.
     */
    private void posEliminarCliente(){
        new MaterialDialog.Builder(ACTIVITY)
                .iconRes(R.mipmap.ic_launcher)
                .title(R.string.app_name)
                .content(R.string.cliente_eliminado_ruta)
                .positiveText(R.string.aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback(){
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                })
                .show();
    }

}
