/*
 * Opens the app's local database at schema version 1 and creates the two route tables with
 * identical columns; Rutas builds one helper per call.
 */
package co.com.nordalia.inversiones.objets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class SQLite extends SQLiteOpenHelper
{
	/**
	 * Every data column is TEXT, and _id is AUTOINCREMENT, so ids keep rising even after rows are
	 * deleted.
	 */
	private String CrearTabla_Rutas = "CREATE TABLE ruta_actual (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_cliente TEXT, nombre TEXT, cuenta TEXT, activo TEXT, tipocuotas TEXT, idprestamo TEXT, tipocobroid TEXT)";
	private String CrearTabla_RutasTemporal = "CREATE TABLE ruta_temporal (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_cliente TEXT, nombre TEXT, cuenta TEXT, activo TEXT, tipocuotas TEXT, idprestamo TEXT, tipocobroid TEXT)";

	public SQLite(Context context)
	{
		// Raising the version number makes SQLiteOpenHelper run onUpgrade on the next open.
		super(context, "db_pedroruiz", null, 1);
	}

	/**
	 * Called only when the database file does not yet exist.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CrearTabla_Rutas);
		db.execSQL(CrearTabla_RutasTemporal);
	}

	/**
	 * Any version change drops both tables and recreates them empty, so all stored route rows are
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
        //Versiones anteriores
		db.execSQL("DROP TABLE IF EXISTS ruta_actual");
		db.execSQL("DROP TABLE IF EXISTS ruta_temporal");
		db.execSQL(CrearTabla_Rutas);
		db.execSQL(CrearTabla_RutasTemporal);
	}
}
