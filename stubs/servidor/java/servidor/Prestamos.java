// Part of the stand-in for the app's PHP web service (stubs/servidor): loans (ServiciosPrestamos.php,
// E5-E14), and the per-loan values other cases share (loan row L, saldo, cash balance, calle).
package servidor;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Prestamos {
    static void registrar(Map<String, Caso> casos) {
        casos.put("TAG_CargarPrestamoSinRuta", Prestamos::sinRuta);
        casos.put("TAG_CargarPrestamoInfo", Prestamos::info);
        casos.put("TAG_CargarPrestamoInfoFecha", Prestamos::infoFecha);
        casos.put("TAG_PrestamoEliminar", Prestamos::eliminar);
        casos.put("TAG_CargarPrestamoCliente", Prestamos::prestamoCliente);
        casos.put("TAG_PrestamosDuplicado", Prestamos::duplicado);
        casos.put("TAG_RegistrarPrestamos", Prestamos::registrarPrestamo);
        casos.put("TAG_RefinanciarPrestamo", Prestamos::refinanciar);
        casos.put("TAG_RegistrarDiasExcedentes", Prestamos::diasExcedentes);
        casos.put("TAG_RegistrarPagoInteres", Prestamos::pagoInteres);
    }

    /** E5: the user's active loans that are not in any route. */
    static List<Map<String, Object>> sinRuta(Peticion p) throws Exception {
        List<Map<String, Object>> f = p.filas("SELECT pr.id_cliente, COALESCE(c.nombre, '') AS nombre, pr.cuenta, pr.id, pr.activo"
                + " FROM prestamos pr LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente"
                + " WHERE pr.id_usuario = ? AND pr.activo = 1 AND NOT EXISTS (SELECT 1 FROM ruta r WHERE r.id_prestamo = pr.id)"
                + " ORDER BY pr.fechainicial, pr.id", p.usuario());
        return f.isEmpty() ? Peticion.marca("id_cliente", "Todos los préstamos activos están en la ruta.") : f;
    }

    /** Rows of E6 and E7: the user's active loans with amount paid and interest paid. */
    private static final String INFO = "SELECT pr.id_cliente, COALESCE(c.nombre, '') AS nombre, pr.cuenta, pr.activo, pr.fechainicial, pr.fechafinal,"
            + " pr.diasplazo, pr.interes, pr.cuotadiaria, pr.montoinicial, pr.montofinal, pr.tipocuotas, pr.cuotastotales, pr.id,"
            + " COALESCE((SELECT SUM(pg.monto) FROM pagos pg WHERE pg.id_prestamo = pr.id), 0) AS montopagado,"
            + " COALESCE(c.telefono, '') AS telefono,"
            + " COALESCE((SELECT SUM(pi.monto) FROM pagos_interes pi WHERE pi.id_prestamo = pr.id), 0) AS interespagado"
            + " FROM prestamos pr LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente WHERE pr.id_usuario = ? AND pr.activo = 1";

    /** E6: the user's active loans. */
    static List<Map<String, Object>> info(Peticion p) throws Exception {
        List<Map<String, Object>> f = p.filas(INFO + " ORDER BY c.nombre, pr.cuenta", p.usuario());
        return f.isEmpty() ? Peticion.marca("id_cliente", "No hay préstamos activos.") : f;
    }

    /** E7: the user's active loans that start on fecha_hoy. */
    static List<Map<String, Object>> infoFecha(Peticion p) throws Exception {
        String fecha = p.fecha("fecha_hoy");
        List<Map<String, Object>> f = p.filas(INFO + " AND pr.fechainicial = ? ORDER BY pr.id", p.usuario(), fecha);
        return f.isEmpty() ? Peticion.marca("id_cliente", "No hay préstamos activos con fecha " + fecha + ".") : f;
    }

    /** E8: deletes the loan with its route entry, payments and cash movements (the disbursement returns to the cash). */
    static List<Map<String, Object>> eliminar(Peticion p) throws Exception {
        int id = entero(p.texto("id_prestamo"));
        if (id == 0) {
            Integer a = activo(p, p.texto("id_cliente"), p.texto("cuenta"));
            id = a == null ? 0 : a;
        }
        if (p.numero("SELECT COUNT(*) FROM prestamos WHERE id = ? AND id_usuario = ?", id, p.usuario()) == 0) {
            return Peticion.marca("response", "El préstamo no existe o no es del usuario.");
        }
        p.ejecutar("DELETE FROM movimientos WHERE id_prestamo = ? OR id_pago IN (SELECT id FROM pagos WHERE id_prestamo = ?)", id, id);
        p.ejecutar("DELETE FROM pagos WHERE id_prestamo = ?", id);
        p.ejecutar("DELETE FROM pagos_interes WHERE id_prestamo = ?", id);
        p.ejecutar("DELETE FROM ruta WHERE id_prestamo = ?", id);
        p.ejecutar("DELETE FROM prestamos WHERE id = ?", id);
        return Peticion.ok("Préstamo eliminado.");
    }

    /** E9: loan row L of the user's active loan (id_cliente, cuenta). */
    static List<Map<String, Object>> prestamoCliente(Peticion p) throws Exception {
        Integer id = activo(p, p.texto("id_cliente"), p.texto("cuenta"));
        Map<String, Object> f = id == null ? null : filaPrestamo(p, id);
        if (f == null || !p.usuario().equals(f.get("id_usuario"))) {
            return Peticion.marca("id_usuario", "El cliente no tiene un préstamo activo en esa cuenta.");
        }
        return Collections.singletonList(f);
    }

    /** E10: the user's cash balance and the accounts in use by the client's active loans ("0,1,2"). */
    static List<Map<String, Object>> duplicado(Peticion p) throws Exception {
        String cliente = p.texto("id_cliente");
        if (p.fila("SELECT id_cliente FROM clientes WHERE id_cliente = ?", cliente) == null) {
            return Peticion.marca("response", "El cliente " + cliente + " no está registrado.");
        }
        StringBuilder cuentas = new StringBuilder("0");
        for (Map<String, Object> f : p.filas("SELECT DISTINCT cuenta FROM prestamos WHERE id_cliente = ? AND activo = 1 AND cuenta > 0 ORDER BY cuenta", cliente)) {
            cuentas.append(',').append(f.get("cuenta"));
        }
        return Collections.singletonList(Peticion.valores("response", "1", "totalpresupuesto", caja(p, p.usuario()),
                "cuentalibre", cuentas.toString(), "data_message", "Cliente validado."));
    }

    /** E11: a new active loan as sent, and its disbursement (sale = montoinicial). Not routed. */
    static List<Map<String, Object>> registrarPrestamo(Peticion p) throws Exception {
        String cliente = p.texto("id_cliente");
        int cuenta = entero(p.texto("cuenta"));
        if (p.fila("SELECT id_cliente FROM clientes WHERE id_cliente = ?", cliente) == null) {
            return Peticion.marca("response", "El cliente " + cliente + " no está registrado.");
        }
        if (cuenta < 1 || activo(p, cliente, String.valueOf(cuenta)) != null) {
            return Peticion.marca("response", "La cuenta " + cuenta + " del cliente no está libre.");
        }
        String error = terminos(p, "tipocuotas");
        if (error != null) return Peticion.marca("response", error);
        String usuario = p.usuario(), fecha = p.fecha("fechainicial");
        int id = (int) p.insertar("INSERT INTO prestamos (id_usuario, id_cliente, cuenta, fechainicial, fechafinal, diasplazo, diasexcedente,"
                        + " montoinicial, montofinal, cuotadiaria, interes, tipocuotas, cuotastotales, referencia) VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?)",
                usuario, cliente, cuenta, fecha, p.texto("fechafinal"), entero(p.texto("diasplazo")), p.pesos("montoinicial"), p.pesos("montofinal"),
                p.pesos("cuotadiaria"), entero(p.texto("interes")), entero(p.texto("tipocuotas")), entero(p.texto("cuotastotales")), p.texto("referencia"));
        movimiento(p, usuario, fecha, "Préstamo cuenta " + cuenta + " a " + cliente, 0, p.pesos("montoinicial"), "PRESTAMO", id, null, null);
        return Peticion.ok("Préstamo registrado.");
    }

    /** E12: closes the old loan as refinanced and opens the new one (same account, same route place, estado Pago). No cash moves. */
    static List<Map<String, Object>> refinanciar(Peticion p) throws Exception {
        int viejo = entero(p.texto("id_prestamo"));
        String sql = "SELECT id_usuario, id_cliente, cuenta, activo, referencia FROM prestamos WHERE id = ?";
        Map<String, Object> v = p.fila(sql, viejo);
        if (v == null) {
            Integer a = activo(p, p.texto("id_cliente"), p.texto("cuenta"));
            v = a == null ? null : p.fila(sql, viejo = a);
        }
        if (v == null) return Peticion.marca("response", "El préstamo a refinanciar no existe.");
        if (((Number) v.get("activo")).intValue() != 1) {
            // A resend after a timeout: the refinancing is already done.
            if (p.numero("SELECT COUNT(*) FROM prestamos WHERE id_prestamo_anterior = ? AND origen = 'Refinanciar'", viejo) > 0) {
                return Peticion.ok("Préstamo ya refinanciado.");
            }
            return Peticion.marca("response", "El préstamo a refinanciar no está activo.");
        }
        String error = terminos(p, "tipocuotas");
        if (error != null) return Peticion.marca("response", error);
        String fecha = p.fecha("fechainicial");
        p.ejecutar("UPDATE prestamos SET activo = 0, cierre = 'refinanciado', fecha_cierre = ? WHERE id = ?", fecha, viejo);
        int nuevo = sucesor(p, v, viejo, fecha, "Refinanciar", "tipocuotas", v.get("referencia"));
        p.ejecutar("UPDATE ruta SET id_prestamo = ?, estado = '0' WHERE id_prestamo = ?", nuevo, viejo);
        return Peticion.ok("Préstamo refinanciado.");
    }

    /** E13: dead days: fechafinal and diasplazo as sent (absolute), diasexcedente grows by the N sent. */
    static List<Map<String, Object>> diasExcedentes(Peticion p) throws Exception {
        int id = entero(p.texto("id_prestamo"));
        Map<String, Object> f = p.fila("SELECT id, fechafinal, diasplazo FROM prestamos WHERE id = ? AND activo = 1", id);
        if (f == null) {
            Integer a = activo(p, p.texto("id_cliente"), p.texto("cuenta"));
            f = a == null ? null : p.fila("SELECT id, fechafinal, diasplazo FROM prestamos WHERE id = ?", id = a);
        }
        if (f == null) return Peticion.marca("response", "El préstamo no existe o no está activo.");
        int dias = entero(p.texto("diasexcedente")), plazo = entero(p.texto("diasplazo"));
        if (dias <= 0 || plazo <= 0 || !esFecha(p.texto("fechafinal"))) return Peticion.marca("response", "Días muertos inválidos.");
        // A resend after a timeout carries the values already stored: nothing to add.
        if (String.valueOf(f.get("fechafinal")).equals(p.texto("fechafinal")) && ((Number) f.get("diasplazo")).intValue() == plazo) {
            return Peticion.ok("Días muertos ya registrados.");
        }
        p.ejecutar("UPDATE prestamos SET fechafinal = ?, diasplazo = ?, diasexcedente = diasexcedente + ? WHERE id = ?",
                p.texto("fechafinal"), plazo, dias, id);
        return Peticion.ok("Días muertos registrados.");
    }

    /**
     * E14: records the interest paid on the client's active loan of `cuenta` (id_prestamo carries the
     * account) and renews it: the old loan closes as "renovado" and a new one with the terms sent takes
     * its account and route place; the interest payment is kept on the new loan (E6 interespagado).
     */
    static List<Map<String, Object>> pagoInteres(Peticion p) throws Exception {
        String cuenta = p.texto("cuenta").isEmpty() ? p.texto("id_prestamo") : p.texto("cuenta");
        Integer viejo = activo(p, p.texto("id_cliente"), cuenta);
        if (viejo == null) return Peticion.marca("response", "El cliente no tiene un préstamo activo en la cuenta " + cuenta + ".");
        long interes;
        try {
            interes = p.pesos("intereses_pagar");
        } catch (NumberFormatException e) {
            interes = -1;
        }
        String error = interes < 0 ? "Interés pagado inválido." : terminos(p, "tipocobro");
        if (error != null) return Peticion.marca("response", error);
        Map<String, Object> v = p.fila("SELECT id_usuario, id_cliente, cuenta, referencia FROM prestamos WHERE id = ?", viejo);
        String fecha = p.fecha("fechainicial");
        p.ejecutar("UPDATE prestamos SET activo = 0, cierre = 'renovado', fecha_cierre = ? WHERE id = ?", fecha, viejo);
        int nuevo = sucesor(p, v, viejo, fecha, "Interes", "tipocobro",
                p.texto("referencia").isEmpty() ? v.get("referencia") : p.texto("referencia"));
        p.ejecutar("UPDATE ruta SET id_prestamo = ? WHERE id_prestamo = ?", nuevo, viejo);
        p.ejecutar("INSERT INTO pagos_interes (id_prestamo, id_usuario, fecha, monto) VALUES (?, ?, ?, ?)", nuevo, p.usuario(), fecha, interes);
        return Peticion.ok("Pago de interés registrado y préstamo renovado.");
    }

    /** The loan that follows `viejo` (E12, E14): its owner, client and account, with the terms sent; answers its id. */
    private static int sucesor(Peticion p, Map<String, Object> v, int viejo, String fecha, String origen, String campoTipo, Object referencia) throws Exception {
        return (int) p.insertar("INSERT INTO prestamos (id_usuario, id_cliente, cuenta, fechainicial, fechafinal, diasplazo, diasexcedente,"
                        + " montoinicial, montofinal, cuotadiaria, interes, tipocuotas, cuotastotales, referencia, origen, id_prestamo_anterior)"
                        + " VALUES (?, ?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                v.get("id_usuario"), v.get("id_cliente"), v.get("cuenta"), fecha, p.texto("fechafinal"), entero(p.texto("diasplazo")),
                p.pesos("montoinicial"), p.pesos("montofinal"), p.pesos("cuotadiaria"), entero(p.texto("interes")),
                entero(p.texto(campoTipo)), entero(p.texto("cuotastotales")), referencia, origen, viejo);
    }

    /** Checks the loan terms sent (E11, E12, E14); null when they are usable, else the message. */
    private static String terminos(Peticion p, String campoTipo) {
        try {
            if (!p.texto(campoTipo).matches("[0-3](\\.0+)?")) return "Tipo de cobro inválido: " + p.texto(campoTipo);
            if (p.pesos("montoinicial") <= 0 || p.pesos("montofinal") < p.pesos("montoinicial") || p.pesos("cuotadiaria") <= 0) return "Montos inválidos.";
            if (entero(p.texto("diasplazo")) <= 0 || entero(p.texto("cuotastotales")) <= 0) return "Plazo inválido.";
            if (!esFecha(p.fecha("fechainicial")) || !esFecha(p.texto("fechafinal"))) return "Fechas inválidas.";
            return null;
        } catch (NumberFormatException | ArithmeticException e) {
            return "Valor numérico inválido.";
        }
    }

    private static boolean esFecha(String v) {
        try {
            LocalDate.parse(v);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Helpers shared with Rutas, Cobro and Informes ----

    /** Σ payments of the loan (nulos count as 0). */
    static long totalCancelado(Peticion p, int idPrestamo) throws Exception {
        return p.numero("SELECT COALESCE(SUM(monto), 0) FROM pagos WHERE id_prestamo = ?", idPrestamo);
    }

    /** saldo = montofinal − totalcancelado; 0 for an unknown loan. */
    static long saldo(Peticion p, int idPrestamo) throws Exception {
        return p.numero("SELECT montofinal FROM prestamos WHERE id = ?", idPrestamo) - totalCancelado(p, idPrestamo);
    }

    /** The id of the active loan of (id_cliente, cuenta), or null. */
    static Integer activo(Peticion p, String idCliente, String cuenta) throws Exception {
        Map<String, Object> f = p.fila("SELECT id FROM prestamos WHERE activo = 1 AND id_cliente = ? AND cuenta = ? ORDER BY id DESC",
                idCliente, entero(cuenta));
        return f == null ? null : ((Number) f.get("id")).intValue();
    }

    /** Loan row L (§2.0) of loan idPrestamo, or null when there is no such loan. */
    static Map<String, Object> filaPrestamo(Peticion p, int idPrestamo) throws Exception {
        Map<String, Object> f = p.fila("SELECT '1' AS response, pr.id_usuario, pr.id, pr.id_cliente, COALESCE(c.nombre, '') AS nombre,"
                + " COALESCE(c.telefono, '') AS telefono, COALESCE(c.direccion, '') AS direccion, pr.cuenta, pr.fechainicial, pr.fechafinal,"
                + " pr.diasplazo, pr.diasexcedente, pr.montoinicial, pr.montofinal, pr.cuotadiaria, pr.interes, pr.tipocuotas, pr.cuotastotales"
                + " FROM prestamos pr LEFT JOIN clientes c ON c.id_cliente = pr.id_cliente WHERE pr.id = ?", idPrestamo);
        if (f == null) return null;
        long total = totalCancelado(p, idPrestamo);
        long cuota = ((Number) f.get("cuotadiaria")).longValue();
        f.put("totalcancelado", total);
        f.put("totalcanceladohoy", p.numero("SELECT COALESCE(SUM(monto), 0) FROM pagos WHERE id_prestamo = ? AND fecha = ?",
                idPrestamo, Peticion.hoy()));
        f.put("totaldiascancelados", cuota > 0 ? total / cuota : 0);
        return f;
    }

    /** The user's cash balance: Σ entra − Σ sale over all movements. */
    static long caja(Peticion p, String usuario) throws Exception {
        return p.numero("SELECT COALESCE(SUM(entra - sale), 0) FROM movimientos WHERE id_usuario = ?", usuario);
    }

    /** calle: Σ saldo over the user's active loans. */
    static long calle(Peticion p, String usuario) throws Exception {
        return p.numero("SELECT COALESCE(SUM(pr.montofinal - COALESCE((SELECT SUM(pg.monto) FROM pagos pg WHERE pg.id_prestamo = pr.id), 0)), 0)"
                + " FROM prestamos pr WHERE pr.activo = 1 AND pr.id_usuario = ?", usuario);
    }

    /** Prepares the user's route for date D (E20, E26): Pago if the loan has a payment (nulo included) dated D, else Debe. */
    static void prepararRuta(Peticion p, String usuario, String fecha) throws Exception {
        p.ejecutar("UPDATE ruta r SET estado = CASE WHEN EXISTS (SELECT 1 FROM pagos pg WHERE pg.id_prestamo = r.id_prestamo AND pg.fecha = ?)"
                + " THEN '0' ELSE '1' END WHERE r.id_usuario = ?", fecha, usuario);
    }

    /** Writes one cash movement (extra: PRESUPUESTO / PRESTAMO / PAGO / GASTO / AJUSTE). */
    static void movimiento(Peticion p, String usuario, String fecha, String concepto, long entra, long sale, String extra,
                           Integer idPrestamo, Integer idPago, Integer idGasto) throws Exception {
        p.ejecutar("INSERT INTO movimientos (id_usuario, fecha, concepto, entra, sale, extra, id_prestamo, id_pago, id_gasto)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", usuario, fecha, concepto, entra, sale, extra, idPrestamo, idPago, idGasto);
    }

    /** An integer field as sent ("3" or "3.0"); 0 when empty or not a number. */
    static int entero(String v) {
        try {
            return v == null || v.trim().isEmpty() ? 0 : new java.math.BigDecimal(v.trim()).intValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
