// Part of the stand-in for the app's PHP web service (stubs/servidor): one TAG_CASE or report script.
package servidor;

import java.util.List;
import java.util.Map;

interface Caso {
    List<Map<String, Object>> atender(Peticion p) throws Exception;
}
