// Part of the stand-in for the app's PHP web service (stubs/servidor): the seven report scripts
// (E34-E40), posted without TAG_CASE and dispatched on the script name.
package servidor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each method answers one report script and returns the rows the app shows; a missing result
 * becomes a Peticion.marca row with that report's key set to "-1".
 */
final class Informes {
    static void registrar(Map<String, Caso> casos) {
        // InformeCierreCaja and InformeDia share the same case, so both answer the one-day totals
        // of the date sent.
        casos.put("InformeCierreCaja", Informes::dia);
        casos.put("InformeDia", Informes::dia);
        casos.put("InformePersonalizado", Informes::personalizado);
        casos.put("InformeGlobal", Informes::global);
        casos.put("InformeCliente", Informes::cliente);
        casos.put("InformeLibroFecha", Informes::libroFecha);
        casos.put("SumaCartera", Informes::sumaCartera);
    }

    /** Day totals T(desde..hasta) of §2.9 for the user, with response "1". */
    static Map<String, Object> totales(Peticion p, String u, String desde, String hasta) throws Exception {
        // Nulos (monto 0) count as payments here, so a skipped client still lowers total_deben.
        long pagaron = p.numero("SELECT COUNT(*) FROM pagos WHERE id_usuario = ? AND fecha BETWEEN ? AND ?", u, desde, hasta);
        // The count has no date filter: it is the user's route size at request time, whatever
        // range is asked.
        long habilitados = p.numero("SELECT COUNT(*) FROM ruta WHERE id_usuario = ?", u);
        // The origen value is bound as a parameter, so this fragment serves both the "normal" loan
        // totals and the "Refinanciar" totals below.
        String prestados = " FROM prestamos WHERE id_usuario = ? AND origen = ? AND fechainicial BETWEEN ? AND ?";
        // Loans closed by discount are matched on their closing date, not their start date.
        String descuentos = " FROM prestamos WHERE id_usuario = ? AND cierre = 'descuento' AND fecha_cierre BETWEEN ? AND ?";
        // total_presupuesto uses fecha < desde, so it is the cash balance before the range opens.
        // total_deben is floored at 0: with 10 route entries and 12 payments over a multi-day
        // range it gives 0, not -2.
        return Peticion.valores("response", "1",
                "total_recaudado", p.numero("SELECT COALESCE(SUM(monto), 0) FROM pagos WHERE id_usuario = ? AND fecha BETWEEN ? AND ?", u, desde, hasta),
                "total_presupuesto", p.numero("SELECT COALESCE(SUM(entra - sale), 0) FROM movimientos WHERE id_usuario = ? AND fecha < ?", u, desde),
                "total_prestado", p.numero("SELECT COALESCE(SUM(montoinicial), 0)" + prestados, u, "normal", desde, hasta),
                "total_cantidadprestado", p.numero("SELECT COUNT(*)" + prestados, u, "normal", desde, hasta),
                "total_gasto", p.numero("SELECT COALESCE(SUM(monto), 0) FROM gastos WHERE id_usuario = ? AND fecha BETWEEN ? AND ?", u, desde, hasta),
                "total_pagaron", pagaron,
                "total_pagaronnulo", p.numero("SELECT COUNT(*) FROM pagos WHERE id_usuario = ? AND monto = 0 AND fecha BETWEEN ? AND ?", u, desde, hasta),
                "total_habilitados", habilitados,
                "total_deben", Math.max(0, habilitados - pagaron),
                "cantidadRefinanciacion", p.numero("SELECT COUNT(*)" + prestados, u, "Refinanciar", desde, hasta),
                "totalRefinanciacion", p.numero("SELECT COALESCE(SUM(montoinicial), 0)" + prestados, u, "Refinanciar", desde, hasta),
                "cantidadDescuento", p.numero("SELECT COUNT(*)" + descuentos, u, desde, hasta),
                "totalDescuento", p.numero("SELECT COALESCE(SUM(descuento), 0)" + descuentos, u, desde, hasta),
                "data_message", "Informe de " + desde + (desde.equals(hasta) ? "" : " a " + hasta));
    }

    /** E34 InformeCierreCaja and E35 InformeDia: T of the date sent. */
    static List<Map<String, Object>> dia(Peticion p) throws Exception {
        // With no fecha_hoy sent, the server's date is used, and it is both bounds of the range.
        String fecha = p.fecha("fecha_hoy");
        return List.of(totales(p, p.usuario(), fecha, fecha));
    }

    /** E36: T of the range, plus what was lent over all dates. */
    static List<Map<String, Object>> personalizado(Peticion p) throws Exception {
        // An empty fecha_inicial falls back to fecha_hoy, or to the server's date when that is
        // empty too.
        String desde = p.texto("fecha_inicial").isEmpty() ? p.fecha("fecha_hoy") : p.texto("fecha_inicial");
        String hasta = p.fecha("fecha_final");
        // Dates are compared as text, which orders correctly only when both use the same
        // yyyy-MM-dd form that hoy() produces.
        if (desde.compareTo(hasta) > 0) return Peticion.marca("response", "La fecha inicial es posterior a la final");
        // valores builds a LinkedHashMap, so the two history keys can be added and appear after
        // the range totals.
        Map<String, Object> t = totales(p, p.usuario(), desde, hasta);
        // These sums ignore the range and the loan's activo flag, so closed "normal" loans count
        // as well.
        t.put("total_prestadoHistorial", p.numero("SELECT COALESCE(SUM(montoinicial), 0) FROM prestamos WHERE id_usuario = ? AND origen = 'normal'", p.usuario()));
        t.put("total_cantidadprestadoHistorial", p.numero("SELECT COUNT(*) FROM prestamos WHERE id_usuario = ? AND origen = 'normal'", p.usuario()));
        return List.of(t);
    }

    /** E37: one row per user with its active loans, cash balance and cash + calle. */
    static List<Map<String, Object>> global(Peticion p) throws Exception {
        // The activo = 1 test sits in the join, not in WHERE, so a user with no active loans still
        // gets a row, with count 0 and sums 0. A blank nombre_usuario is replaced by the id.
        List<Map<String, Object>> filas = p.filas("SELECT u.id_usuario AS id,"
                + " CASE WHEN u.nombre_usuario = '' THEN u.id_usuario ELSE u.nombre_usuario END AS usuario,"
                + " COUNT(pr.id) AS total_prestamos, COALESCE(SUM(pr.montoinicial), 0) AS monto_prestado,"
                + " COALESCE(SUM(pr.montofinal - pr.montoinicial), 0) AS monto_utilidad, COALESCE(SUM(pr.montofinal), 0) AS monto_total"
                + " FROM usuarios u LEFT JOIN prestamos pr ON pr.id_usuario = u.id_usuario AND pr.activo = 1"
                + " GROUP BY u.id_usuario, u.nombre_usuario ORDER BY u.id_usuario");
        if (filas.isEmpty()) return Peticion.marca("id", "No hay usuarios registrados");
        // filas returns modifiable maps, so each row gains its two cash fields in place; the keys
        // are lower-case, which is why "id" is looked up.
        for (Map<String, Object> f : filas) {
            String u = f.get("id").toString();
            long caja = Prestamos.caja(p, u);
            f.put("presupuesto_disponible", caja);
            // presupuesto_total adds Prestamos.calle to the same caja value stored as
            // presupuesto_disponible.
            f.put("presupuesto_total", caja + Prestamos.calle(p, u));
        }
        return filas;
    }

    /** E38: montofinal and the payment history "fecha,monto;..." of the client's loan of that cuenta. */
    static List<Map<String, Object>> cliente(Peticion p) throws Exception {
        // When several loans share the client and cuenta, the active one wins; otherwise the
        // closed loan with the highest id is used.
        Map<String, Object> pr = p.fila("SELECT id, montofinal FROM prestamos WHERE id_cliente = ? AND cuenta = ? ORDER BY activo DESC, id DESC",
                p.texto("id_cliente"), Prestamos.entero(p.texto("cuenta")));
        if (pr == null) return Peticion.marca("response", "No se encontró préstamo del cliente " + p.texto("id_cliente") + " cuenta " + p.texto("cuenta"));
        List<String> pagos = new ArrayList<>();
        // Payments come oldest first. Two payments, 5000 and then a nulo, give
        // "fecha1,5000;fecha2,0".
        for (Map<String, Object> pg : p.filas("SELECT fecha, monto FROM pagos WHERE id_prestamo = ? ORDER BY fecha, id", pr.get("id"))) {
            pagos.add(pg.get("fecha") + "," + pg.get("monto"));
        }
        // With no payments the history is the empty string and the message is "Sin abonos".
        // total_prestado carries montofinal, not montoinicial.
        return List.of(Peticion.valores("response", "1", "total_prestado", pr.get("montofinal"),
                "historial_pagos", String.join(";", pagos), "data_message", pagos.isEmpty() ? "Sin abonos" : "Historial cargado"));
    }

    /** E39: the user's payments of a date, each with its loan's paid total (running, up to that payment) and montofinal. */
    static List<Map<String, Object>> libroFecha(Peticion p) throws Exception {
        String fecha = p.fecha("fecha");
        // total_pagado counts earlier-dated payments plus same-day ones up to this id. Take a loan
        // with 5000 paid before, then 3000 (id 7) and 2000 (id 9) today: the rows show 8000 and
        // 10000.
        List<Map<String, Object>> filas = p.filas("SELECT pg.id_prestamo, pr.cuenta, COALESCE(c.nombre, '') AS nombre, pg.monto,"
                + " (SELECT COALESCE(SUM(x.monto), 0) FROM pagos x WHERE x.id_prestamo = pg.id_prestamo"
                + " AND (x.fecha < pg.fecha OR (x.fecha = pg.fecha AND x.id <= pg.id))) AS total_pagado, pr.montofinal AS total_prestado"
                + " FROM pagos pg JOIN prestamos pr ON pr.id = pg.id_prestamo LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente"
                + " WHERE pg.id_usuario = ? AND pg.fecha = ? ORDER BY pg.id", p.usuario(), fecha);
        return filas.isEmpty() ? Peticion.marca("id_prestamo", "No hay abonos el " + fecha) : filas;
    }

    /** E40: the user's active loans with montofinal, paid and balance. */
    static List<Map<String, Object>> sumaCartera(Peticion p) throws Exception {
        // Because pagos is left-joined, a loan with no payments shows monto_pagado 0 and
        // monto_restante equal to montofinal. With montofinal 120000 and payments 30000 and 0, the
        // row shows 30000 paid and 90000 remaining.
        List<Map<String, Object>> filas = p.filas("SELECT pr.id, pr.cuenta, COALESCE(c.nombre, '') AS nombre, pr.montofinal AS monto_final,"
                + " COALESCE(SUM(pg.monto), 0) AS monto_pagado, pr.montofinal - COALESCE(SUM(pg.monto), 0) AS monto_restante"
                + " FROM prestamos pr LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente LEFT JOIN pagos pg ON pg.id_prestamo = pr.id"
                + " WHERE pr.activo = 1 AND pr.id_usuario = ? GROUP BY pr.id, pr.cuenta, c.nombre, pr.montofinal ORDER BY c.nombre, pr.cuenta",
                p.usuario());
        return filas.isEmpty() ? Peticion.marca("id", "No hay préstamos activos") : filas;
    }
}
