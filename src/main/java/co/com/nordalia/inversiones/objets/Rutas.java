/*
 * Keeps a collection route in two local SQLite tables, ruta_actual and ruta_temporal, which share
 * one column layout, and moves client/account rows between them. The single-row inserts put a row
 * into one table after removing the same client id and account pair from the other. The bulk
 * methods copy every row across and then empty the source table. The loaders turn rows into maps
 * keyed txt_*, the same keys dbRutasOrdenada reads back, so a list that is loaded, reordered and
 * passed back rewrites ruta_actual in the new order. Each database method builds its own helper,
 * opens the database and closes it before returning, and none of them reads the bean fields.
 */
package co.com.nordalia.inversiones.objets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class Rutas
{
    /**
     * Plain value holders for one route entry, set and read only through the accessors below; each
     * starts as an empty string, never null.
     */
    public String idUsuario = "",
            idCliente = "",
            nombreCliente = "",
            cuenta = "",
            activo = "",
            fecha = "";
  
	/**
	 * Only read and written through isHayRuta and setHayRuta; no database method here consults or
	 * updates it.
	 */
	public boolean hayRuta = false;

/* Para Debug */	public String TAG ="RUTA";

	public Rutas() {}
	
	public boolean isHayRuta() {
		return hayRuta;
	}

	public void setHayRuta(boolean hayRuta) {
		this.hayRuta = hayRuta;
	}
	
    public String getIdUsuario()
    {
        return idUsuario;
    }

    public void setIdUsuario(String idUsuario)
    {
        this.idUsuario = idUsuario;
    }

    public String getIdCliente()
    {
        return idCliente;
    }

    public void setIdCliente(String idCliente)
    {
        this.idCliente = idCliente;
    }

    public String getNombreCliente()
    {
        return nombreCliente;
    }

    public void setNombreCliente(String nombreCliente)
    {
        this.nombreCliente = nombreCliente;
    }

    public String getCuenta()
    {
        return cuenta;
    }

    public void setCuenta(String cuenta)
    {
        this.cuenta = cuenta;
    }

    public String getActivo()
    {
        return activo;
    }

    public void setActivo(String activo)
    {
        this.activo = activo;
    }

    public String getFecha()
    {
        return fecha;
    }

    public void setFecha(String fecha)
    {
        this.fecha = fecha;
    }

    /**
     * The database methods log under their own literal tags, so changing this value does not
     * affect their log output.
     */
    public String getTag()
    {
        return TAG;
    }

    public void setTag (String tag)
    {
        this.TAG = tag;
    }
	//Consultas
    
	public void dbLimpiarRuta(Context context)
    {
		// Empties both route tables, the same effect as limpiarTablasRutas. If the first delete
		// throws, the second is skipped, but the finally block still closes the database.
		SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();

        Log.i("Rutas", "dbLimpiarRuta()");
        
        if (db != null) {
            try {
                db.delete("ruta_actual", null, null);
                db.delete("ruta_temporal", null, null);
                
            } catch (Exception ex) {
                Log.e("ERROR", ""+ex.getMessage());
            } finally {
                db.close();
            }
        }
    }
	
	/**
	 * Puts one client/account into ruta_actual with only four columns; tipocuotas, idprestamo and
	 * tipocobroid are left NULL in the new row. An existing row for the same pair in ruta_actual
	 * is not removed, so calling this twice for one pair leaves two rows there.
	 */
	public void dbInsertaRuta(Context context, String idCliente, String nombre, String cuenta, String activo)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();

        if (db != null){
            ContentValues fila = new ContentValues();
            fila.put("id_cliente", idCliente);
            fila.put("nombre", nombre);
            fila.put("cuenta", cuenta);
            fila.put("activo", activo);

            // Both placeholders must match, so the same client under a different account stays
            // untouched. For example, client "7" with account "A" removes only the rows whose
            // id_cliente is "7" and whose cuenta is "A".
            String whereClause="id_cliente=? AND cuenta=?";
            String[] whereArgs = new String[] {idCliente, cuenta};

            try{
            	// The delete runs first so that, if it throws, the insert is skipped and the row
            	// is not left in both tables.
            	db.delete("ruta_temporal",whereClause, whereArgs);
            	db.insert("ruta_actual", null, fila);
            } catch (Exception ex){
                Log.e("ERROR", ""+ex.getMessage());
            } finally {
            	db.close();
            }
        }
    }

	/**
	 * Mirror of dbInsertaRuta in the other direction. It writes all seven columns into
	 * ruta_temporal and first removes the same id_cliente and cuenta pair from ruta_actual.
	 */
	public void dbInsertaRutaTemporal(Context context,String idCliente, String nombre, String cuenta, String activo, String tipocuotas, String idprestamo, String tipocobroid)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();

        if (db != null){
            ContentValues fila = new ContentValues();
            fila.put("id_cliente", idCliente);
            fila.put("nombre", nombre);
            fila.put("cuenta", cuenta);
            fila.put("activo", activo);
            fila.put("tipocuotas", tipocuotas);
            fila.put("idprestamo", idprestamo);
            fila.put("tipocobroid", tipocobroid);

            String whereClause="id_cliente=? AND cuenta=?";
            String[] whereArgs = new String[] {idCliente, cuenta};

            try{
            	// As in dbInsertaRuta, an exception here skips the insert, and the finally block
            	// closes the database either way.
            	db.delete("ruta_actual", whereClause, whereArgs);
                db.insert("ruta_temporal", null, fila);

            } catch (Exception ex){
                Log.e("ERROR", ""+ex.getMessage());
            } finally {
            	db.close();
            }
        }
    }

	/**
	 * Moves every row of ruta_temporal to the end of ruta_actual, then empties ruta_temporal. The
	 * _id column is read but not copied, so the moved rows get fresh ids in ruta_actual.
	 */
	public void dbRutasInsertarTodo(Context context)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();
        String[] cols = { "_id", "id_cliente", "nombre",
				"cuenta", "activo",
				"tipocuotas", "idprestamo", "tipocobroid"
				};

        if (db != null)
        {
            try
            {
            	// No orderBy is passed, so the rows are appended in whatever order SQLite returns
            	// them.
            	Cursor cursor = db.query("ruta_temporal", cols, null, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        ContentValues fila = new ContentValues();

                        fila.put("id_cliente", cursor.getString(cursor.getColumnIndex("id_cliente")));
                        fila.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                        fila.put("cuenta", cursor.getString(cursor.getColumnIndex("cuenta")));
                        fila.put("activo", cursor.getString(cursor.getColumnIndex("activo")));
                        fila.put("tipocuotas", cursor.getString(cursor.getColumnIndex("tipocuotas")));
                        fila.put("idprestamo", cursor.getString(cursor.getColumnIndex("idprestamo")));
                        fila.put("tipocobroid", cursor.getString(cursor.getColumnIndex("tipocobroid")));
                        // The inner try lets one failing insert be logged while the loop carries
                        // on with the next row. SQLiteDatabase.insert itself returns -1 on a
                        // constraint error instead of throwing.
                        try
                        {
                        	db.insert("ruta_actual", null, fila);
                        }
                        catch(Exception e)
                        {
                        	Log.w("Error al insertar", ""+e);
                        }
                    } while (cursor.moveToNext());
                    // Runs only after the loop and only when the source had at least one row. With
                    // an empty ruta_temporal, neither table changes.
                    db.delete("ruta_temporal", null, null);
                }
                cursor.close();
            }
            catch (Exception ex)
            {
                Log.e("ERROR", ""+ex.getMessage());
            }
            finally
            {
            	db.close();
            }
        }
    }
	
	/**
	 * Reverse of dbRutasInsertarTodo: appends every ruta_actual row to ruta_temporal with new _id
	 * values, then empties ruta_actual when it had rows.
	 */
	public void dbRutasInsertarTodoTemporal(Context context)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();
        String[] cols = { "_id", "id_cliente", "nombre",
				"cuenta", "activo",
				"tipocuotas", "idprestamo", "tipocobroid"
				};

        if (db != null)
        {
            try
            {
            	Cursor cursor = db.query("ruta_actual", cols, null, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        ContentValues fila = new ContentValues();

                        fila.put("id_cliente", cursor.getString(cursor.getColumnIndex("id_cliente")));
                        fila.put("nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                        fila.put("cuenta", cursor.getString(cursor.getColumnIndex("cuenta")));
                        fila.put("activo", cursor.getString(cursor.getColumnIndex("activo")));
                        fila.put("tipocuotas", cursor.getString(cursor.getColumnIndex("tipocuotas")));
                        fila.put("idprestamo", cursor.getString(cursor.getColumnIndex("idprestamo")));
                        fila.put("tipocobroid", cursor.getString(cursor.getColumnIndex("tipocobroid")));
                        
                        try
                        {
                        	db.insert("ruta_temporal", null, fila);
                        }
                        catch(Exception e)
                        {
                        	Log.w("Error al insertar", ""+e);
                        }
                    } while (cursor.moveToNext());
                    db.delete("ruta_actual", null, null);
                }
                cursor.close();
            }
            catch (Exception ex)
            {
                Log.e("Exception e", ""+ex.getMessage());
            }
            finally
            {
            	db.close();
            }
        }
    }
	
	/**
	 * Replaces the whole content of ruta_actual with the given list, in list order, and leaves
	 * ruta_temporal alone. Each map needs the txt_* keys that the loaders produce; a missing key
	 * stores NULL in that column.
	 */
	public void dbRutasOrdenada(Context context, ArrayList<HashMap<String, String>> grupos)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();
 
        if (db != null)
        {
            // Clearing first makes the new AUTOINCREMENT ids follow list position. For example,
            // three maps become three rows whose _id values rise from the first map to the third.
            db.delete("ruta_actual", null, null);
            for(int i=0; i<grupos.size(); i++)
			{
                ContentValues fila = new ContentValues();
                fila.put("id_cliente", grupos.get(i).get("txt_id"));
                fila.put("nombre", grupos.get(i).get("txt_nombre"));
                fila.put("cuenta", grupos.get(i).get("txt_cuenta"));
                fila.put("activo", grupos.get(i).get("txt_activo"));
                fila.put("tipocuotas", grupos.get(i).get("txt_tipocuotas"));
                fila.put("idprestamo", grupos.get(i).get("txt_idprestamo"));
                fila.put("tipocobroid", grupos.get(i).get("txt_tipocobroid"));
                
                // Logs each row's list position with its client id and account, which helps check
                // the saved order.
                Log.i("Posici\u00f3n: "+i, grupos.get(i).get("txt_id") + " - Cuenta: " + grupos.get(i).get("txt_cuenta"));
                
                // A failed insert is logged and the loop moves on, so ruta_actual can end up with
                // fewer rows than the list.
                try
                {
                	db.insert("ruta_actual", null, fila);
                }
                catch (Exception ex)
                {
                    Log.e("ERROR", ""+ex.getMessage());
                }
            }
            db.close();
        }
    }

	/**
	 * Same effect as dbLimpiarRuta. The database is closed after the try instead of in a finally
	 * block.
	 */
	public void limpiarTablasRutas(Context context)
    {
        SQLite rutas = new SQLite(context);
        SQLiteDatabase db = rutas.getWritableDatabase();
        if (db != null)
        {
            try
            {
                db.delete("ruta_actual", null, null);
                db.delete("ruta_temporal", null, null);
            }
            catch (Exception ex)
            {
                Log.e("ERROR", ""+ex.getMessage());
            }
        }
        if (db != null) { db.close(); }
    }
	
	/**
	 * Returns a new list with one map per ruta_actual row. The list is empty when the table is
	 * empty or the query throws, and never null.
	 */
	public ArrayList<HashMap<String, String>> dbRutasCargarActual(Context context)
    {
        SQLite rutas = new SQLite(context);
        ArrayList<HashMap<String, String>> grupos = new ArrayList<HashMap<String, String>>();

        String[] cols = { "_id", "id_cliente", "nombre",
						  "cuenta", "activo",
						  "tipocuotas", "idprestamo","tipocobroid"
						};

        SQLiteDatabase db = rutas.getWritableDatabase();
        if (db != null)
        {
            try
            {
            	// The _id column is queried but not put into the map, so callers only get the row
            	// order, not the ids.
            	Cursor cursor = db.query("ruta_actual", cols, null, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        HashMap<String, String> map;
                        map = new HashMap<String, String>();
        				
                        // The key names differ from the column names: txt_id holds id_cliente.
                        // dbRutasOrdenada relies on these exact keys to write the rows back.
                        map.put("txt_id", cursor.getString(cursor.getColumnIndex("id_cliente")));
                        map.put("txt_nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                        map.put("txt_cuenta", cursor.getString(cursor.getColumnIndex("cuenta")));
                        map.put("txt_activo", cursor.getString(cursor.getColumnIndex("activo")));
                        map.put("txt_tipocuotas", cursor.getString(cursor.getColumnIndex("tipocuotas")));
                        map.put("txt_idprestamo", cursor.getString(cursor.getColumnIndex("idprestamo")));
                        map.put("txt_tipocobroid", cursor.getString(cursor.getColumnIndex("tipocobroid")));
                        
                        grupos.add(map);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            catch (Exception ex)
            {
                Log.e("ERROR", ""+ex.getMessage());
            }
            finally
            {
            	db.close();
            }
        }
        return grupos;
    }

	/**
	 * Same mapping as dbRutasCargarActual but read from ruta_temporal. It returns an empty list
	 * when there are no rows or when an error occurs.
	 */
	public ArrayList<HashMap<String, String>> dbRutasCargarTemporal(Context context)
    {
        SQLite rutas = new SQLite(context);
        ArrayList<HashMap<String, String>> grupos = new ArrayList<HashMap<String, String>>();

        String[] cols = { "_id", "id_cliente", "nombre",
						  "cuenta", "activo",
						  "tipocuotas", "idprestamo","tipocobroid"
						};

        SQLiteDatabase db = rutas.getWritableDatabase();
        if (db != null)
        {
            try
            {
            	Cursor cursor = db.query("ruta_temporal", cols, null, null, null, null, null);
                if (cursor.moveToFirst())
                {
                    do
                    {
                        HashMap<String, String> map;
                        map = new HashMap<String, String>();
        				
                        map.put("txt_id", cursor.getString(cursor.getColumnIndex("id_cliente")));
                        map.put("txt_nombre", cursor.getString(cursor.getColumnIndex("nombre")));
                        map.put("txt_cuenta", cursor.getString(cursor.getColumnIndex("cuenta")));
                        map.put("txt_activo", cursor.getString(cursor.getColumnIndex("activo")));
                        map.put("txt_tipocuotas", cursor.getString(cursor.getColumnIndex("tipocuotas")));
                        map.put("txt_idprestamo", cursor.getString(cursor.getColumnIndex("idprestamo")));
                        map.put("txt_tipocobroid", cursor.getString(cursor.getColumnIndex("tipocobroid")));
                        
                        grupos.add(map);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            catch (Exception ex)
            {
                Log.e("ERROR", ""+ex.getMessage());
            }
            finally
            {
            	db.close();
            }
        }
        return grupos;
    }
}
