// Part of the stand-in for the app's PHP web service (stubs/servidor): the form fields of one
// request, the database, and the small helpers every case uses.
package servidor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Peticion {
    final Map<String, String> campos;
    final Connection con;

    Peticion(Map<String, String> campos, Connection con) {
        this.campos = campos;
        this.con = con;
    }

    /** The field as sent, "" when absent. */
    String texto(String campo) {
        String v = campos.get(campo);
        return v == null ? "" : v.trim();
    }

    /** The calling user; the app can send "" after the session was cleared. */
    String usuario() {
        String u = texto("id_usuario");
        return u.isEmpty() ? "0" : u;
    }

    /** An amount as the app sends it ("5000", "100000.0", "1.0E7"), in whole pesos rounded half up. */
    long pesos(String campo) {
        String v = texto(campo);
        if (v.isEmpty()) return 0;
        return new BigDecimal(v).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    /** The date sent, or the server's own date when none was sent. */
    String fecha(String campo) {
        String v = texto(campo);
        return v.isEmpty() ? hoy() : v;
    }

    static String hoy() {
        return LocalDate.now().toString();
    }

    /** Rows with lower-case column labels. */
    List<Map<String, Object>> filas(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = preparar(sql, false, params); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> fila = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    fila.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                out.add(fila);
            }
            return out;
        }
    }

    /** The first row, or null. */
    Map<String, Object> fila(String sql, Object... params) throws SQLException {
        List<Map<String, Object>> f = filas(sql, params);
        return f.isEmpty() ? null : f.get(0);
    }

    /** The first column of the first row as a number; 0 for no row or NULL. */
    long numero(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = preparar(sql, false, params); ResultSet rs = st.executeQuery()) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    int ejecutar(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = preparar(sql, false, params)) {
            return st.executeUpdate();
        }
    }

    /** Runs an INSERT and answers the generated key. */
    long insertar(String sql, Object... params) throws SQLException {
        try (PreparedStatement st = preparar(sql, true, params)) {
            st.executeUpdate();
            try (ResultSet rs = st.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : 0;
            }
        }
    }

    private PreparedStatement preparar(String sql, boolean claves, Object... params) throws SQLException {
        PreparedStatement st = claves ? con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
        return st;
    }

    /** A row from alternating keys and values. */
    static Map<String, Object> valores(Object... claveValor) {
        Map<String, Object> f = new LinkedHashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) f.put((String) claveValor[i], claveValor[i + 1]);
        return f;
    }

    /** The write calls' success answer. */
    static List<Map<String, Object>> ok(String mensaje) {
        return Collections.singletonList(valores("response", "1", "data_message", mensaje));
    }

    /** The marker row a screen tests for: its marker key at "-1" and a plain-text message. */
    static List<Map<String, Object>> marca(String clave, String mensaje) {
        return Collections.singletonList(valores(clave, "-1", "data_message", mensaje));
    }
}
