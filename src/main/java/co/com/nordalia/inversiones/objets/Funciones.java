/*
 * Static helpers with no state of their own except the shared Variable.claveDinamica: date text in
 * yyyy-MM-dd form and day arithmetic on it, a number derived from the current clock, a
 * connectivity check, a fixed device-id string and a mapping from a 0–100 score to a mipmap
 * resource id. Date helpers chain together: deStringToDate parses the yyyy-MM-dd text that
 * fechaCorta produces, and restarFechasDias and diferenciasDeFechasString both build on it. Each
 * call creates its own SimpleDateFormat, so no formatter is shared between threads.
 */
package co.com.nordalia.inversiones.objets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import co.com.nordalia.inversiones.R;
import co.com.nordalia.inversiones.util.Variable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Funciones {


    /**
     * Today in the device's default locale and time zone, in the yyyy-MM-dd form deStringToDate
     * parses back.
     */
    public static String fechaCorta() {
        long mLong = System.currentTimeMillis();
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return mDateFormat.format(mLong);
    }

    /**
     * Split on "-" gives year, month, day, hour, minute, second; the hour uses "hh", so it is
     * 01–12 and morning and afternoon give the same value. Sum is hour+day+year, then the minute
     * picks one of twelve five-minute bands. Example: year 2000, day 15, hour 02 gives 2017;
     * minute 7 falls in 5–9, so the result is 2017*2-50 = 3984.
     */
    public static String getClaveDinamica() {

        Date fechaActual1 = new Date();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-hh-mm-ss",Locale.getDefault());
        String fechaTexto = sdf.format(fechaActual1);

        String[] fecha = fechaTexto.split("-");

        int suma = Integer.parseInt(fecha[3])+Integer.parseInt(fecha[2])+Integer.parseInt(fecha[0]);

        int suma2=0;


        // Minutes run 0–59 and the bands below cover each exactly once, so exactly one branch
        // assigns suma2.
        int minutos = Integer.parseInt(fecha[4]);

        if (minutos >= 0 && minutos <= 4) {
            suma2 = (suma * 3) - 1000;
        }
        if (minutos >= 5 && minutos <= 9) {
            suma2 = (suma * 2) - 50;
        }
        if (minutos >= 10 && minutos <= 14) {
            suma2 = (suma * 3) - 1010;
        }
        if (minutos >= 15 && minutos <= 19) {
            suma2 = (suma * 2) - 150;
        }
        if (minutos >= 20 && minutos <= 24) {
            suma2 = (suma * 3) - 1020;
        }
        if (minutos >= 25 && minutos <= 29) {
            suma2 = (suma * 2) - 250;
        }
        if (minutos >= 30 && minutos <= 34) {
            suma2 = (suma * 3) - 1030;
        }
        if (minutos >= 35 && minutos <= 39) {
            suma2 = (suma * 2) - 350;
        }
        if (minutos >= 40 && minutos <= 44) {
            suma2 = (suma * 3) - 1040;
        }
        if (minutos >= 45 && minutos <= 49) {
            suma2 = (suma * 2) - 450;
        }
        if (minutos >= 50 && minutos <= 54) {
            suma2 = (suma * 3) - 1050;
        }
        if (minutos >= 55 && minutos <= 59) {
            suma2 = (suma * 2) - 555;
        }

        Log.i("getClaveDinamica => ", "" + suma2);

        // Each call overwrites the shared static, so other readers see the value from the latest
        // call.
        Variable.claveDinamica = String.valueOf(suma2);
        return Variable.claveDinamica;
    }

    /**
     * Fourteen digits with 24-hour HH; two calls within the same second return the same string.
     */
    public static String generarIdentificacion() {
        long mLong = System.currentTimeMillis();
        Date fechaActual1 = new Date(mLong);
        String patron = "yyyyMMddHHmmss";
        SimpleDateFormat sdf = new SimpleDateFormat(patron, Locale.getDefault());
        return sdf.format(fechaActual1);
    }

    /**
     * Keeps only the text before the first dot, so "12.50" gives 12 and "7" gives 7; empty or
     * non-numeric text makes parseInt throw NumberFormatException.
     */
    public static int toInt(String texto) {
        String[] Texto = texto.split("\\.");
        return Integer.parseInt(Texto[0]);
    }

    /**
     * Calendar carries overflow into month and year, so adding 5 days to day 30 of a 30-day month
     * lands on day 5 of the next; negative dias moves backward.
     */
    public static java.sql.Date sumarFechasDias(Date fecha, int dias) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(fecha.getTime());
        calendar.add(Calendar.DAY_OF_MONTH, dias);  // numero de días a añadir, o restar en caso de días<0
        return new java.sql.Date(calendar.getTimeInMillis());
    }

    /**
     * Returns null, after printing the stack trace, when the text is not yyyy-MM-dd, so callers
     * must handle null.
     */
    public static synchronized Date deStringToDate(String fecha) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date result = null;
        try {
            result = formatter.parse(fecha);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When the text does not parse, the calendar keeps the current time and the result counts back
     * from now.
     */
    public static java.sql.Date restarFechasDias(String fecha, int dias) {
        Date date = deStringToDate(fecha);
        Calendar calendar = new GregorianCalendar();
        if (date != null) {
            calendar.setTimeInMillis(date.getTime());
        }
        calendar.add(Calendar.DAY_OF_MONTH, -dias);  // numero de días a restar
        return new java.sql.Date(calendar.getTimeInMillis());

    }

    /**
     * Both dates are formatted and reparsed in the MEDIUM style, which keeps only the calendar
     * date and drops time of day. A null after parsing counts as 0 ms.
     */
    public static int diferenciasDeFechasString(String fecha1, String fecha2) {
        Date inicio1 = deStringToDate(fecha1);
        Date fin1 = deStringToDate(fecha2);
        int dias;
        DateFormat df2 = DateFormat.getDateInstance(
                DateFormat.MEDIUM);

        String data1 = df2.format(inicio1);

        try {
            inicio1 = df2.parse(data1);
        } catch (ParseException pe) {
            Log.e("diferenciasDeFechas", "" + pe.getMessage());
        }


        String data2 = df2.format(fin1);
        try {
            fin1 = df2.parse(data2);
        } catch (ParseException pe) {
            Log.e("diferenciasDeFechas", "" + pe.getMessage());
        }
        long fechaInicialMs = 0;
        if (inicio1 != null) {
            fechaInicialMs = inicio1.getTime();
        }


        long fechaFinalMs = 0;
        if (fin1 != null) {
            fechaFinalMs = fin1.getTime();
        }

        long diferenciaMs = fechaFinalMs - fechaInicialMs;

        // The long division already truncates toward zero, so floor changes nothing; day 1 to day
        // 11 of one month gives 10, and a later fecha1 gives a negative count.
        dias = (int) Math.floor(diferenciaMs / (1000 * 60 * 60 * 24));

        return dias;
    }

    /**
     * True as soon as any reported network is CONNECTED; a missing ConnectivityManager logs and
     * falls through to false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            if (netInfo != null) {
                for (NetworkInfo ni : netInfo) {
                    if (ni.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        } else {
            Log.d("NETWORK", "***Not Available***");
        }


        return false;
    }

    /**
     * Always returns the same fixed string, whatever the context or device.
     */
    public static String getImei(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = "0000000000";
        return imei;
    }

    /**
     * Ten-point bands: 47 maps to rating_40, anything below 10 (negatives too) to rating_00, and
     * 100 or more to rating_100. The id is returned as decimal text, so a caller must parse it
     * back to an int before using it as a resource.
     */
    public static String getRating(int totalPuntualidad) {
        if (totalPuntualidad < 10) {
            return String.valueOf(R.mipmap.rating_00);
        }
        if (totalPuntualidad < 20) {
            return String.valueOf(R.mipmap.rating_10);
        }
        if (totalPuntualidad < 30) {
            return String.valueOf(R.mipmap.rating_20);
        }
        if (totalPuntualidad < 40) {
            return String.valueOf(R.mipmap.rating_30);
        }
        if (totalPuntualidad < 50) {
            return String.valueOf(R.mipmap.rating_40);
        }
        if (totalPuntualidad < 60) {
            return String.valueOf(R.mipmap.rating_50);
        }
        if (totalPuntualidad < 70) {
            return String.valueOf(R.mipmap.rating_60);
        }
        if (totalPuntualidad < 80) {
            return String.valueOf(R.mipmap.rating_70);
        }
        if (totalPuntualidad < 90) {
            return String.valueOf(R.mipmap.rating_80);
        }
        if (totalPuntualidad < 100) {
            return String.valueOf(R.mipmap.rating_90);
        }

        return String.valueOf(R.mipmap.rating_100);
    }
}
