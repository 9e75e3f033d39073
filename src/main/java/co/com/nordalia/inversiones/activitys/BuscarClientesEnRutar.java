/*
 * Loads a list of loans from the server for the current user, lets the user narrow it by typing,
 * and, after a confirmation, posts a tapped loan to the routes service. Loading starts from
 * onPostCreate or the reload menu item and goes through cargarBuscarClientes, which fills
 * listaItem_Clientes, the list behind the SimpleAdapter. A tap fills dato and POSITEM, then
 * preEnrutar, requestEnrutar and postEnRutar run in that order, and postEnRutar ends by reloading.
 * Both requests share one progress dialog field, the "REQUEST" tag and the
 * _REQUEST_ACTIVA/_REQUEST_SEG pair, which a one-second timer reads to advance the dialog and warn
 * of a slow connection.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.Mensaje;
import co.com.nordalia.inversiones.objets.VolleyRequest;
import co.com.nordalia.inversiones.util.Variable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscarClientesEnRutar extends AppCompatActivity {

	/**
	 * Reassigned to ":cargarBuscarClientes" on the first load, so log lines written after that use
	 * that label.
	 */
	private String TAG = getClass().getSimpleName();
	private ListView lv_listaClientes;
	/**
	 * Rows shown by the list, each a map keyed by the names in iniAdapter's from-array; the
	 * adapter reads this same list object, so adding or removing rows here changes what it shows.
	 */
	private ArrayList<HashMap<String, String>> listaItem_Clientes;
	private SimpleAdapter itemadapter;
	/**
	 * Holds the loan chosen by the last tap; getParams_rGP reads it when the routes request is
	 * built.
	 */
	private BuscarDato dato;
	private MaterialDialog dialogProgress;
	private RequestQueue requestQueue;
	private Activity activity;
	/**
	 * Written by the request methods and CONTROL_REQUEST_CANCEL and read by the timer posted in
	 * CONTROL_REQUEST; both run on the main thread.
	 */
	private Boolean _REQUEST_ACTIVA = false;
	private int _REQUEST_SEG = 1;
	private int POSITEM = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buscarclientes);
		activity = this;
		requestQueue = Volley.newRequestQueue(this);

		// ********** ToolBar ***********
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.mipmap.ic_menu_back);
			actionBar.setTitle("");
		}

		// ********** Obtener datos ListViewItem **********
		lv_listaClientes = findViewById(R.id.lv_lista_clientes);
		listaItem_Clientes = new ArrayList<>();
		dato = new BuscarDato();
		iniAdapter();
		// Values are read from the tapped row's views rather than from listaItem_Clientes, so the
		// chosen loan matches what is on screen even while a filter is active.
		lv_listaClientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				TextView id = view.findViewById(R.id.txt_vistaCliente_id);
				TextView nombre = view.findViewById(R.id.txt_vistaCliente_nombre);
				TextView cuenta = view.findViewById(R.id.txt_vistaRutas_cuenta);
				TextView idPrestamo = view.findViewById(R.id.txt_vistaRutas_idprestamo);
				dato = new BuscarDato();
				dato.setIdCliente(id.getText().toString());
				dato.setNombreCliente(nombre.getText().toString());
				dato.setCuenta(cuenta.getText().toString());
				dato.setId(idPrestamo.getText().toString());
				dato.setBuscando(true);
				// This position indexes the adapter's rows, which a typed filter may narrow.
				// postEnRutar takes the row there and removes it from listaItem_Clientes after a
				// successful update.
				POSITEM = i;
				preEnrutar();
			}
		});
		// ********** FILTRAR LISTA **********
		final EditText et = findViewById(R.id.txt_filtro_buscarclientes);
		// The watcher reads the itemadapter field on each keystroke, so it keeps working after
		// iniAdapter swaps in a new adapter.
		et.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				itemadapter.getFilter().filter(s.toString());
			}
		});
	}

	// ***** RELOAD LISTA *****
	private void recargar(){
		// itemadapter is set in onCreate, so this check passes on every reload triggered from the
		// menu or from postEnRutar.
		if(itemadapter != null) {
			try {
				listaItem_Clientes.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The new adapter starts unfiltered even if the filter box still holds text; the filter
		// applies again only on the next keystroke.
		iniAdapter();
		cargarBuscarClientes();
	}

	private void iniAdapter(){
		// Maps each row key to a view in item_buscarcliente_pagodiario; the click listener reads
		// back the id, name, account and loan id views that this mapping fills.
		itemadapter = new SimpleAdapter(
				getBaseContext(), listaItem_Clientes, R.layout.item_buscarcliente_pagodiario,
				new String[]{"txt_nombre", "txt_cuenta", "txt_id", "txt_activo", "txt_idprestamo"},
				new int[]{R.id.txt_vistaCliente_nombre, R.id.txt_vistaRutas_cuenta, R.id.txt_vistaCliente_id, R.id.txt_vistaRutas_no, R.id.txt_vistaRutas_idprestamo});
		lv_listaClientes.setAdapter(itemadapter);
		itemadapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after onCreate, so the list view, list and adapter used by the load already exist.
		cargarBuscarClientes();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_buscar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id){
			case android.R.id.home:
				this.finish();
				break;
			case R.id.action_buscar_recargar:
				recargar();
				break;
		}
		// The superclass result is returned even for the two handled items.
		return super.onOptionsItemSelected(item);
	}

	// ***** REQUEST CARGAR LISTA DE CLIENTES SIN RUTA *****
	private void cargarBuscarClientes(){
		TAG = ":cargarBuscarClientes";
		// The dialog cannot be dismissed by touch or back; only its cancel button stops the wait,
		// by calling CONTROL_REQUEST_CANCEL.
		dialogProgress = new MaterialDialog.Builder(this)
				.iconRes(R.mipmap.ic_launcher)
				.title(R.string.app_name)
				.content(R.string.descargardo_mi_listado_clientes_enrutar)
				.progress(true, 0)
				.cancelable(false)
				.positiveText(R.string.cancelar)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						CONTROL_REQUEST_CANCEL();
					}
				})
				.build();
		dialogProgress.show();

		VolleyRequest jsonObjectRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosPrestamos(), getParamsCBC(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Clears the active flag so the progress timer stops on its next tick.
						CONTROL_REQUEST_CANCEL();
						if(dialogProgress.isShowing()) dialogProgress.dismiss();
						try {
							JSONArray json_result = response.getJSONArray("data");
							if (json_result == null || json_result.length() <= 0) {
								if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
								Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
								Log.e(TAG, "DATA:NULL");
							} else {
								// A first row whose id_cliente is "-1" means the server found no
								// loans; no row is added in that case.
								if(json_result.getJSONObject(0).getString("id_cliente").equals("-1")){
									Log.w(TAG, "........FALSE");
									if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
									Mensaje.snackBar(Index.contenedor, getString(R.string.errorCeroRegistros));
								} else {
									Log.v(TAG, "DATA:OK");
									// Rows are appended, not replaced; recargar clears the list
									// first, and onPostCreate loads it while it is still empty.
									for (int i = 0; i < json_result.length(); i++) { // Itera sobre cada cliente
										JSONObject jsonObject = json_result.getJSONObject(i);
										HashMap<String, String> temp = new HashMap<>();
										temp.put("txt_id", jsonObject.getString("id_cliente"));
										temp.put("txt_nombre", jsonObject.getString("nombre"));
										temp.put("txt_cuenta", jsonObject.getString("cuenta"));
										temp.put("txt_idprestamo", jsonObject.getString("id"));
										// Only the string "1" shows as "Si"; any other value,
										// including "0" or an empty string, shows as "No".
										if(jsonObject.getString("activo").equals("1"))
											temp.put("txt_activo", "Si");
										else
											temp.put("txt_activo", "No");
										listaItem_Clientes.add(temp);
									}
									Mensaje.snackBar(Index.contenedor, "Total "+listaItem_Clientes.size()+" clientes.");
									itemadapter.notifyDataSetChanged();
								}
							}
						} catch (JSONException e) {
							if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
							Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
							Log.e(TAG, e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CONTROL_REQUEST_CANCEL();
				if(dialogProgress.isShowing()) dialogProgress.dismiss();
				if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
				VolleyLog.e("onErrorResponse", error.getMessage());
				try {
					Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
				} catch (Exception e1) {
					Log.e("Exception TRY", ""+e1.getMessage());
				}
			}
		});
		// The timeout is REQUEST_TIEMPO_ESPERA times 2500 ms, so a value of 4 gives 10 000 ms, and
		// with zero retries Volley makes a single attempt.
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag("REQUEST");
		requestQueue.add(jsonObjectRequest);
		// Set after the request is queued so the timer started next counts seconds while it is
		// pending.
		_REQUEST_ACTIVA = true;
		CONTROL_REQUEST();
	}

	private Map<String, String> getParamsCBC() {
		Map<String, String> params = new HashMap<>();
		params.put("TAG_CASE", "TAG_CargarPrestamoSinRuta");
		params.put("id_usuario", Variable.usuarioId);
		params.put("activo", "1");
		return params;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled Volley requests deliver no response, so no callback runs once the screen is
		// gone. A screen that only stops keeps its request, and the answer shows on its return.
		CONTROL_REQUEST_CANCEL();
		requestQueue.stop();
	}

	private void CONTROL_REQUEST(){
		// Created on the main thread, so the Timer's background task posts through it to update
		// the dialog and show toasts on the UI thread.
		final Handler handler = new Handler();
		final Timer timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try{
							// Each tick adds one while the request is pending; once the flag is
							// false the timer cancels itself, and that last tick still advances
							// the dialog.
							if(_REQUEST_ACTIVA)	_REQUEST_SEG++;
							else 				timer.cancel();
							dialogProgress.incrementProgress(1);
							// _REQUEST_SEG starts at 1 and the first tick runs at once, so it
							// reaches 10 on the tick about 8 seconds in, then every 10 seconds
							// after that; after a cancel it is back at 1 and the last tick shows
							// no toast.
							if(_REQUEST_SEG%10 == 0) Toast.makeText(activity, R.string.conexion_lenta, Toast.LENGTH_LONG).show();
						}catch (Exception e){
							Log.e("CONTROL_REQUEST" , e.getMessage()+"");
						}
					}
				});
			}
		};
		// Each request gets its own Timer; all of them read the same two fields, so a cancel stops
		// every running timer.
		timer.schedule(timerTask, 0, 1000);
	}
	private void CONTROL_REQUEST_CANCEL(){
		_REQUEST_ACTIVA = false;
		_REQUEST_SEG = 1;
		// Both requests use the "REQUEST" tag, so this drops whichever one is pending; when called
		// from a response callback it only resets the timer state.
		requestQueue.cancelAll("REQUEST");
	}

	// *********** SETEA UN PRESTAMO PENDIENTE COMO EN RUTA DE COBRO *****************
	private void preEnrutar(){
		// The message lists the name, id and account taken from the tapped row; only the positive
		// button sends anything, and the negative one just closes the dialog.
		new MaterialDialog.Builder(this)
				.iconRes(R.mipmap.ic_launcher)
				.title(R.string.app_name)
				.content("Seguro que desea agregar a la Ruta de cobro el siguiente prestamo: \n\n"+"Nombre: "+ dato.getNombreCliente() + "\nCC: " + dato.getIdCliente() + "\nCuenta: " + dato.getCuenta() + "\n\n¿Agregar a la Ruta?\n")
				.positiveText(R.string.aceptar)
				.positiveColorRes(R.color.Green)
				.negativeText(R.string.cancelar)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						requestEnrutar();
					}
				})
				.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {

					}
				})
				.show();
	}

	// ******* REQUEST -- ENRUTAR PRESTAMO SELECCIONADO ********
	private void requestEnrutar(){
		dialogProgress = new MaterialDialog.Builder(this)
				.iconRes(R.mipmap.ic_launcher)
				.title(R.string.app_name)
				.content(R.string.txt_enrutarPrestamo)
				.progress(true, 0)
				.cancelable(false)
				.positiveText(R.string.cancelar)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						CONTROL_REQUEST_CANCEL();
					}
				})
				.build();
		dialogProgress.show();

		// Parameters come from dato, so this must follow a row tap that filled it.
		VolleyRequest jsonObjectRequest = new VolleyRequest(Request.Method.POST, Index.variable.getServiciosRutas(), getParams_rGP(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						CONTROL_REQUEST_CANCEL();
						if(dialogProgress.isShowing()) dialogProgress.dismiss();
						try {
							JSONArray json_result = response.getJSONArray("data");
							if (json_result == null || json_result.length() <= 0) {
								if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
								Mensaje.snackBar(Index.contenedor, getString(R.string.errorServidor));
								Log.i("requestEnrutar", "DATA:NULL");
							} else {
								JSONObject jsonObject = json_result.getJSONObject(0);
								// A "response" of "-1" is the server's failure answer; its
								// data_message is only logged, and the user sees a fixed message.
								if (jsonObject.getString("response").equals("-1")){
									Log.e("Mensaje Error", ""+jsonObject.getString("data_message"));
									if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
									Mensaje.snackBar(Index.contenedor, "ERROR: al registrar el prestamo seleccionado, intentelo nuevamente.");
								} else {
									Log.i("Prestamo EnRutado ", "OK........TRUE");
									postEnRutar();

								}
							}
						} catch (JSONException e) {
							if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
							Mensaje.snackBar(Index.contenedor, getString(R.string.errorJSONException));
							Log.e("requestEnrutar", e.getMessage());
						}
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				CONTROL_REQUEST_CANCEL();
				if(dialogProgress.isShowing()) dialogProgress.dismiss();
				if(Index.sharedPreferences.getBoolean("cb_conf_sonido", false)) Index.fx.alert();
				VolleyLog.e("onErrorResponse", error.getMessage());
				try {
					Mensaje.snackBar(Index.contenedor, getString(R.string.errorOnErrorResponse));
				} catch (Exception e1) {
					Log.e("Exception TRY", ""+e1.getMessage());
				}
			}
		});
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(Variable.REQUEST_TIEMPO_ESPERA * 2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		jsonObjectRequest.setTag("REQUEST");
		requestQueue.add(jsonObjectRequest);
		_REQUEST_ACTIVA = true;
		CONTROL_REQUEST();
	}
	private Map<String, String> getParams_rGP() {
		Map<String, String> params = new HashMap<>();
		params.put("TAG_CASE", "TAG_EnRutarPrestamo");
		params.put("id_prestamo", dato.getId());
		params.put("id_usuario",Variable.usuarioId);
		params.put("id_cliente",dato.getIdCliente());
		params.put("nombre", dato.getNombreCliente());
		params.put("cuenta", dato.getCuenta());
		params.put("activo", "1");
		// Sends today's date as formatted by Funciones.fechaCorta.
		params.put("fecha_hoy", Funciones.fechaCorta());
		return params;
	}
	// ****** Responde Todo EnRutado
	private void postEnRutar(){
		try{
			// getItem returns the row map shown at POSITEM, possibly from the filtered rows, and
			// remove drops that entry from the backing list; any failure is only printed and the
			// dialog below still shows.
			listaItem_Clientes.remove(itemadapter.getItem(POSITEM));
		}catch (Exception e){
			e.printStackTrace();
		}
		// A filtered adapter keeps its own copy of the rows, so a fresh one shows the removal.
		iniAdapter();
		Spanned spanned_Mensaje = null;
		// FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the single-argument
		// form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spanned_Mensaje = Html.fromHtml(activity.getString(R.string.str_postenrutar), Html.FROM_HTML_MODE_LEGACY);
		} else {
			//noinspection deprecation
			spanned_Mensaje = Html.fromHtml(activity.getString(R.string.str_postenrutar));
		}
		new MaterialDialog.Builder(this)
				.iconRes(R.mipmap.ic_launcher)
				.title(R.string.app_name)
				.content(spanned_Mensaje)
				.positiveText(R.string.aceptar)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// Accepting reloads the whole list from the server, which also clears the
						// filter.
						recargar();
					}
				})
				.show();
	}
}
