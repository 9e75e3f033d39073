/*
 * Main screen after login. On creation it copies session data, decrypted server settings and
 * per-user permission flags from the private preferences into static fields of Variable and Index.
 * It then fills the navigation drawer header, starts a banner ad when enabled and shows the
 * daily-payments screen. The drawer listener and the back button both go through getFragment,
 * which maps a menu id to a new fragment and swaps it into content_frame unless that screen is
 * already current. The public static fields let other classes reach these objects without a
 * reference to the activity, and they hold whatever the latest onCreate assigned.
 */
package co.com.nordalia.inversiones.activitys;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.fragments.Fragment_CierreCaja;
import co.com.nordalia.inversiones.fragments.Fragment_Clientes;
import co.com.nordalia.inversiones.fragments.Fragment_Cobradores;
import co.com.nordalia.inversiones.fragments.Fragment_Configuracion;
import co.com.nordalia.inversiones.fragments.Fragment_Gastos;
import co.com.nordalia.inversiones.fragments.Fragment_InformeCliente;
import co.com.nordalia.inversiones.fragments.Fragment_InformeDia;
import co.com.nordalia.inversiones.fragments.Fragment_InformeGlobal;
import co.com.nordalia.inversiones.fragments.Fragment_InformePersonalizado;
import co.com.nordalia.inversiones.fragments.Fragment_LibroCuentas;
import co.com.nordalia.inversiones.fragments.Fragment_PagoDiario;
import co.com.nordalia.inversiones.fragments.Fragment_Prestamo;
import co.com.nordalia.inversiones.fragments.Fragment_Presupuesto;
import co.com.nordalia.inversiones.fragments.Fragment_Ruta;
import co.com.nordalia.inversiones.fragments.Fragment_SumaCartera;
import co.com.nordalia.inversiones.objets.BuscarDato;
import co.com.nordalia.inversiones.objets.FX;
import co.com.nordalia.inversiones.objets.Funciones;
import co.com.nordalia.inversiones.objets.MCrypt;
import co.com.nordalia.inversiones.util.Variable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.material.navigation.NavigationView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Index extends AppCompatActivity {

	/**
	 * Static, so every onCreate overwrites these with objects bound to the newest activity
	 * instance.
	 */
	public static SharedPreferences sharedPreferences;
	public static RequestQueue requestQueue;
	public static boolean CLIENTE_TO_PRESTAMO = false;
	public static JSONObject dataPrestamo;
	/**
	 * Built once when the class loads, not in onCreate, so its contents survive the activity being
	 * recreated within the same process.
	 */
	public static BuscarDato DATO_GLOBAL = new BuscarDato();
	public static boolean PAGODIADIO_ARRANQUE = true;
	public static boolean RUTA_ARRANQUE = true;
	public static Variable variable;
	public static NavigationView navigationView;
	public static View contenedor;
	public static FX fx;
	private DrawerLayout mDrawerLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_index);

		//Estos codigos permite que el telefono no se apague mientras la aplicacion se está ejecutando.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/** ****************************************************************************************
		 * GLOBAL VARIABLES INITIALIZATION
		 **************************************************************************************** */
		fx = new FX(this);
		// A fresh Volley queue is created on every onCreate and replaces the static one.
		requestQueue = Volley.newRequestQueue(this);
		variable = new Variable(this);
		contenedor = findViewById(R.id.main_content);
		// Currency format for the device's default locale with no decimals; NumberFormat rounds
		// half-even by default, so 1500.75 is shown as 1,501 with the locale's symbol.
		Variable.formatoDinero = NumberFormat.getCurrencyInstance();
		Variable.formatoDinero.setMaximumFractionDigits(0);

		// LoginBloqueado opens the same preferences file by this name and writes loginEstado
		// there, so both screens share one store.
		sharedPreferences = getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);

		/** ****************************************************************************************
		 * DECRIPTACIÓN DE DATOS
		 **************************************************************************************** */
		MCrypt mcrypt = new MCrypt();
		// All seven values sit in one try block. If one decrypt throws, that field and every later
		// one keep their previous values and the error is only printed. Missing keys pass "" to
		// decrypt.
		try {
			Variable.server_id = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_id", "")));
			Variable.server_web_name = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_web_name", "")));
			Variable.server_dominio = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_dominio", "")));
			Variable.server_db_user = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_db_user", "")));
			Variable.server_db_pass = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_db_pass", "")));
			Variable.server_db_name = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_db_name", "")));
			Variable.server_db_host = MCrypt.bytesToHex(mcrypt.decrypt(sharedPreferences.getString("server_db_host", "")));
		} catch (Exception e) {
			e.printStackTrace();
		}


		/** ****************************************************************************************
		 * ENCABEZADO
		 **************************************************************************************** */
		Variable.usuarioId = sharedPreferences.getString("idUsuario", "0");
		Variable.usuarioNombre = sharedPreferences.getString("nombreUsuario", "Invitado");
		Variable.usuarioRol = sharedPreferences.getString("rolUsuario", "1");
		Variable.usuarioPila = sharedPreferences.getString("nombreAdministrador", "Invitado");
		Variable.usuarioEmail = sharedPreferences.getString("email", "email");
		Variable.versionApp = sharedPreferences.getString("versionApp", "DESCONOCIDAD");
		Variable.versionPublicidad = sharedPreferences.getString("versionPublicidad", "0");

		// Recomputed on every creation of the activity; the header shows it only when the role is
		// "2".
		Variable.claveDinamica = Funciones.getClaveDinamica();

		// Flags are the strings "0" or "1". Where no value is stored, the flags for editing,
		// deleting or recovering loans, changing roles or permissions, deleting clients and
		// unlocking users default to "0". Budget access, the ledger and portfolio columns and the
		// daily-payment actions default to "1".
		Variable.permisoPresupuesto = sharedPreferences.getString("permisoPresupuesto", "1");
		Variable.verGlobal = sharedPreferences.getString("verGlobal", "0");

		Variable.prestamoEditar = sharedPreferences.getString("prestamoEditar","0");
		Variable.prestamoEliminar = sharedPreferences.getString("prestamoEliminar","0");
		Variable.prestamoRecuperar = sharedPreferences.getString("prestamoRecuperar","0");
		Variable.cambiarRol = sharedPreferences.getString("cambiarRol","0");
		Variable.cambiarPermisos = sharedPreferences.getString("cambiarPermisos","0");
		Variable.clienteEliminar = sharedPreferences.getString("clienteEliminar","0");
		Variable.desbloquearUsuarios = sharedPreferences.getString("desbloquearUsuarios","0");

		Variable.libroCuentaVerTotal = sharedPreferences.getString("libroCuentaVerTotal","1");
		Variable.libroCuentaVerAbono = sharedPreferences.getString("libroCuentaVerAbono","1");
		Variable.libroCuentaVerCancelado = sharedPreferences.getString("libroCuentaVerCancelado","1");
		Variable.libroCuentaVerPrestado = sharedPreferences.getString("libroCuentaVerPrestado","1");
		Variable.libroCuentaVerResta = sharedPreferences.getString("libroCuentaVerResta","1");

		Variable.sumaCarteraVerTotal = sharedPreferences.getString("sumaCarteraVerTotal","1");
		Variable.sumaCarteraVerAbono = sharedPreferences.getString("sumaCarteraVerAbono","1");
		Variable.sumaCarteraVerPrestado = sharedPreferences.getString("sumaCarteraVerPrestado","1");
		Variable.sumaCarteraVerResta = sharedPreferences.getString("sumaCarteraVerResta","1");

		Variable.pagoDiarioDescuento =  sharedPreferences.getString("pagoDiarioDescuento","1");
		Variable.pagoDiarioRefinanciar =  sharedPreferences.getString("pagoDiarioRefinanciar","1");
		Variable.pagoDiarioModificar =  sharedPreferences.getString("pagoDiarioModificar","1");

		Variable.renovacionActiva = sharedPreferences.getString("renovacionActiva","0");
		// An empty string means no renewal close date is stored.
		Variable.renovacionFechacierre = sharedPreferences.getString("renovacionFechacierre","");

		/** ****************************************************************************************
		 * INICIALIZACION DEL TOOLBAR, PARA EL MENÚ DE NAVEGACION
		 **************************************************************************************** */
		Toolbar toolbar = findViewById(R.id.toolbar);
		// The home button shows the menu icon and is routed to the drawer by
		// onOptionsItemSelected; the title is blanked so the toolbar carries no text.
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setHomeAsUpIndicator(R.mipmap.ic_menu);
			ab.setTitle("");
		}

		/** ****************************************************************************************
		 * MENU DE NAVEGACIÓN
		 **************************************************************************************** */
		mDrawerLayout = findViewById(R.id.drawer_layout);

		navigationView = findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupDrawerContent(navigationView);
			// Pre-checks the item matching the daily-payments fragment that getFragment loads
			// below, so the highlight agrees with the first screen.
			navigationView.getMenu().findItem(R.id.action_drawer_pagosdiarios).setChecked(true);
		}

		/** ****************************************************************************************
		 * SECCION CONFIGURA EL ENCABEZADO
		 **************************************************************************************** */
		View header = navigationView.inflateHeaderView(R.layout.nav_header);
		try {
			TextView tvIdUsuario = header.findViewById(R.id.tvId);
			tvIdUsuario.setText(sharedPreferences.getString("idUsuario", "0"));

			TextView tvNombreAdministrador = header.findViewById(R.id.tvNombrePila);
			tvNombreAdministrador.setText(sharedPreferences.getString("nombreAdministrador", "Invitado"));

			TextView tvNombreUsuario = header.findViewById(R.id.tvDatos);
			tvNombreUsuario.setText(sharedPreferences.getString("nombreUsuario", "Invitado"));

			TextView tvServidor = header.findViewById(R.id.tvServidor);
			// Falls back to variable.getServidorDefault() when no "servidorAcual" key is stored.
			tvServidor.setText(sharedPreferences.getString("servidorAcual",variable.getServidorDefault()));

			TextView tvClaveDinamica = header.findViewById(R.id.tvClaveDinamica);
			// Every role except "2" sees this placeholder instead of the dynamic key.
			tvClaveDinamica.setText("????");
			if (Variable.usuarioRol.equals("2")) {
				tvClaveDinamica.setText(Variable.claveDinamica);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.wtf("versionPublicidad",String.valueOf(Variable.versionPublicidad));
		// Ads start only for the exact string "1"; the default "0" leaves the banner off.
		if(Variable.versionPublicidad.equals("1")) {
			initAds();
		}

		// On recreation, such as rotation, savedInstanceState is non-null and the FragmentManager
		// restores the previous fragment, so adding a new one here would stack a second screen.
		if (savedInstanceState == null) {
			getFragment(R.id.action_drawer_pagosdiarios);
		}
	}

	/**
	 * BANNERS DE IMAGENES
	 * */
	private void initAds(){
		// The banner is sized, assigned a unit id and made visible only here, so with ads off it
		// keeps its layout visibility.
		AdView mAdView = findViewById(R.id.adView);
		mAdView.setAdSize(AdSize.BANNER);
		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mAdView.setVisibility(View.VISIBLE);

		List<String> testDeviceIds = new ArrayList<>();
		testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
		testDeviceIds.add("3460BE13EE9245331AF453C44DFC86C1");
		testDeviceIds.add("F003D87CDA83AD13CBABF4045E18BC41");
		// The configuration is registered through MobileAds before loadAd, so requests from the
		// listed devices are served as test ads.
		RequestConfiguration configuration =new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
		MobileAds.setRequestConfiguration(configuration);

		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// Code to be executed when the user closes the ad.
			}
			// Only logs the error code; the banner stays visible but empty.
			public void onAdFailedToLoad(int errorCode) {
				// Code to be executed when an ad request fails.
				Log.wtf("mAdView AdListener", "errorCode: "+ errorCode);
			}
			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
			}
			@Override
			public void onAdOpened() {
				// Code to be executed when an ad opens an overlay that
				// covers the screen.
			}
			@Override
			public void onAdLoaded() {
				// Code to be executed when an ad loads.
			}
		});
		// Loaded after the listener is attached, so the load callbacks reach it.
		mAdView.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home button is handled; it opens the drawer from the start edge. Any other item
		// goes to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				mDrawerLayout.openDrawer(GravityCompat.START);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Every drawer selection is routed through getFragment, so its same-screen check also covers
	 * taps on the item already shown.
	 */
	private void setupDrawerContent(NavigationView navigationView) {
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {
				// Checking the tapped item keeps the drawer highlight on the screen now being
				// shown.
				menuItem.setChecked(true);
				// Cerramos el menú de navegación y creamos el fragmento pasándole el menuItem
				mDrawerLayout.closeDrawers();
				Index.this.getFragment(menuItem.getItemId());
				return true;
			}
		});
	}

	/**
	 * A new fragment object is built on every call, even when the check below discards it. Unknown
	 * ids fall back to the daily-payments screen, the same as its own menu id.
	 */
	private void getFragment(int menu) {
		FragmentManager fragmentManager = getFragmentManager();
		Fragment currentFragment = null;
		switch (menu) {
			case R.id.action_drawer_presupuesto:
				currentFragment = new Fragment_Presupuesto();
				break;
			case R.id.action_drawer_cliente:
				currentFragment = new Fragment_Clientes();
				break;
			case R.id.action_drawer_prestamos:
				currentFragment = new Fragment_Prestamo();
				break;
			case R.id.action_drawer_pagosdiarios:
				currentFragment = new Fragment_PagoDiario();
				break;
			case R.id.action_drawer_rutas:
				currentFragment = new Fragment_Ruta();
				break;
			case R.id.action_drawer_cobradores:
				currentFragment = new Fragment_Cobradores();
				break;
			case R.id.action_drawer_gastosdia:
				currentFragment = new Fragment_Gastos();
				break;
			case R.id.action_drawer_libro:
				currentFragment = new Fragment_LibroCuentas();
				break;
			case R.id.action_drawer_informedia:
				currentFragment = new Fragment_InformeDia();
				break;
			case R.id.action_drawer_cierrecaja:
				currentFragment = new Fragment_CierreCaja();
				break;
			case R.id.action_drawer_informeglobal:
				currentFragment = new Fragment_InformeGlobal();
				break;
			case R.id.action_drawer_informe_personalizado:
				currentFragment = new Fragment_InformePersonalizado();
				break;
			case R.id.action_drawer_infoclientes:
				currentFragment = new Fragment_InformeCliente();
				break;
			case R.id.action_drawer_configuracion:
				currentFragment = new Fragment_Configuracion();
				break;
			case R.id.action_drawer_sumacartera:
				currentFragment = new Fragment_SumaCartera();
				break;
			default:
				currentFragment = new Fragment_PagoDiario();
				break;
		}
		// Fragments are compared by simple class name, so re-selecting the current screen does not
		// recreate it. The name is recorded right after commit(), which runs asynchronously, so it
		// names the fragment last requested. The outgoing screen is removed at once first, so its
		// onStop cancels its own requests before the incoming screen sends its first one.
		if(Variable.fragmentActual.equals(currentFragment.getClass().getSimpleName()) == false){
			Fragment saliente = fragmentManager.findFragmentById(R.id.content_frame);
			if (saliente != null) fragmentManager.beginTransaction().remove(saliente).commitNow();
			fragmentManager.beginTransaction().replace(R.id.content_frame, currentFragment).commit();
			Variable.fragmentActual = currentFragment.getClass().getSimpleName();
		}

	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer. Otherwise any screen other than daily payments returns
		// there and re-checks its menu item. Only from daily payments does back reach the default
		// behaviour and leave the activity.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}else{
			if(Variable.fragmentActual.equals("Fragment_PagoDiario") == false){
				navigationView.getMenu().findItem(R.id.action_drawer_pagosdiarios).setChecked(true);
				getFragment(R.id.action_drawer_pagosdiarios);
			}else{
				super.onBackPressed();
			}
		}
	}
}
