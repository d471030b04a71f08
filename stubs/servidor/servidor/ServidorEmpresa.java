/*
 * Stand-in for the company's server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that answers the seven METHODs that conexiones.ConexionServidor posts.
 * Its data is loaded from datos.json beside it and lives in memory; every answer is computed from
 * that data and from what earlier calls changed.
 */
package servidor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorEmpresa {

	private static final String[][] CAMPOS_TAXI = {{"IDTAXIS", "ID"}, {"PLACAS", "PLACA"},
			{"LATERALS", "LATERAL"}, {"PROPIETARIOS", "PROPIETARIO"}, {"ACTIVOS", "ACTIVO"}};
	private static final String[][] CAMPOS_RECORRIDO = {{"IDS", "ID"},
			{"FECHAREGISTROS", "FECHAREGISTRO"}, {"DIRECCIONS", "DIRECCION"},
			{"REFERENCIAS", "REFERENCIA"}, {"NOMBRECOMPLETOS", "NOMBRECOMPLETO"},
			{"NUMEROTELEFONOS", "NUMEROTELEFONO"}, {"TIPOS", "TIPO"}};

	private final HttpServer server;
	private final JSONObject datos;
	/** Conductor-taxi ids with an open session. */
	public final Set<String> sesiones = new HashSet<String>();
	/** Push code of each driver, by driver id. */
	public final Map<String, String> codigos = new HashMap<String, String>();
	public final List<JSONObject> alarmas = new ArrayList<JSONObject>();
	/** Conductor-taxi ids waiting in each queue (pista), by pista id, in order. */
	public final Map<String, List<String>> colas = new HashMap<String, List<String>>();

	private ServidorEmpresa(int puerto) throws IOException, JSONException {
		datos = new JSONObject(new String(ServidorEmpresa.class.getResourceAsStream("datos.json")
				.readAllBytes(), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		server.createContext("/", this::atender);
		server.start();
	}

	public static ServidorEmpresa iniciar(int puerto) throws IOException, JSONException {
		return new ServidorEmpresa(puerto);
	}

	public void detener() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		iniciar(Integer.parseInt(args[0]));
		System.out.println("Servidor de la empresa en http://127.0.0.1:" + args[0] + "/");
	}

	private void atender(HttpExchange exchange) throws IOException {
		// The body is form-urlencoded, as its content type says: the JSON text is the field data.
		String cuerpo = "";
		for (String campo : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			if (campo.startsWith("data=")) {
				cuerpo = URLDecoder.decode(campo.substring(5), StandardCharsets.UTF_8);
			}
		}
		String respuesta;
		try {
			JSONObject resultado;
			try {
				JSONObject pedido = new JSONObject(cuerpo);
				resultado = responder(pedido.getString("METHOD"), pedido.getJSONObject("PARAMS"));
			} catch (JSONException | IllegalArgumentException e) {
				resultado = resultado("FALSE", "Peticion no valida");
			}
			respuesta = new JSONObject().put("RESULT", resultado).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] salida = respuesta.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, salida.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(salida);
		}
	}

	synchronized JSONObject responder(String metodo, JSONObject p) throws JSONException {
		String idConductorTaxi = p.optString("CONDUCTOR_TAXI_ID");
		switch (metodo) {
		case "loginConductor":
			return login(p);
		case "cerrarSesion":
			return sesiones.remove(p.optString("IDCONDUCTORTAXI"))
					? resultado("TRUE", "Sesion cerrada") : resultado("FALSE", "No hay una sesion abierta");
		case "registrarCodigoAppTaxista":
			if (buscar("conductores", "ID", p.optString("ID_CONDUCTOR")) == null || p.optString("CODIGO").isEmpty()) {
				return resultado("FALSE", "Conductor o codigo no valido");
			}
			codigos.put(p.getString("ID_CONDUCTOR"), p.getString("CODIGO"));
			return resultado("TRUE", "Codigo registrado");
		case "insertarAlarma":
			if (!sesiones.contains(p.optString("CONDUCTORTAXIID"))) {
				return resultado("FALSE", "No hay una sesion abierta para ese taxi");
			}
			alarmas.add(p);
			System.out.println("Alarma: " + p);
			return resultado("TRUE", "Alarma recibida");
		case "listarServiciosTaxista":
			List<JSONObject> recorridos = filtrar("recorridos", "CONDUCTORTAXI", p.optString("CONDUCTORESTAXIS_ID"));
			if (recorridos.isEmpty()) {
				return resultado("FALSE", "No hay recorridos");
			}
			return resultado("TRUE", recorridos.size() + " recorridos")
					.put("RESULTADO", columnas(recorridos, CAMPOS_RECORRIDO));
		case "agregarConductorCola":
			JSONObject pista = buscar("pistas", "ID", p.optString("ENTURNADERO_ID"));
			if (pista == null) {
				return resultado("FALSE", "La pista no existe");
			}
			if (!sesiones.contains(idConductorTaxi)) {
				return resultado("FALSE", "No hay una sesion abierta para ese taxi");
			}
			for (List<String> otra : colas.values()) {
				if (otra.contains(idConductorTaxi)) {
					return resultado("FALSE", "Ya esta en una pista");
				}
			}
			List<String> cola = colas.computeIfAbsent(pista.getString("ID"), k -> new ArrayList<String>());
			cola.add(idConductorTaxi);
			return resultado("TRUE", "Agregado a la pista " + pista.getString("NOMBRE") + " en el puesto " + cola.size());
		case "eliminarConductorCola":
			for (List<String> otra : colas.values()) {
				if (otra.remove(idConductorTaxi)) {
					return resultado("TRUE", "Eliminado de la pista");
				}
			}
			return resultado("FALSE", "No esta en ninguna pista");
		default:
			return resultado("FALSE", "Metodo desconocido: " + metodo);
		}
	}

	private JSONObject login(JSONObject p) throws JSONException {
		JSONObject conductor = buscar("conductores", "USERNAME", p.optString("USERNAME"));
		if (conductor == null || !conductor.getString("PASS").equals(p.optString("PASS"))) {
			return resultado("FALSE", "Usuario o contrasena incorrectos");
		}
		JSONObject datosConductor = new JSONObject(conductor.toString());
		datosConductor.remove("USERNAME");
		datosConductor.remove("PASS");
		List<JSONObject> taxis = new ArrayList<JSONObject>();
		for (JSONObject asignacion : filtrar("conductoresTaxis", "CONDUCTOR", conductor.getString("ID"))) {
			JSONObject taxi = buscar("taxis", "ID", asignacion.getString("TAXI"));
			if (taxi.getString("ID").equals(p.optString("TAXIID"))) {
				sesiones.add(asignacion.getString("ID"));
				JSONObject unTaxi = new JSONObject();
				for (String[] campo : CAMPOS_TAXI) {
					unTaxi.put(campo[0], taxi.getString(campo[1]));
				}
				return resultado("TRUE", "Bienvenido " + conductor.getString("NOMBRECOMPLETO"))
						.put("RESULTADO", datosConductor.put("TAXICONDUCTORID", asignacion.getString("ID")))
						.put("TAXIS", unTaxi);
			}
			taxis.add(taxi);
		}
		return resultado("PENDIENTE", "Seleccione un taxi")
				.put("RESULTADO", datosConductor.put("TAXICONDUCTORID", ""))
				.put("TAXIS", columnas(taxis, CAMPOS_TAXI));
	}

	private static JSONObject resultado(String estado, String mensaje) throws JSONException {
		return new JSONObject().put("ESTADO", estado).put("MENSAJE", mensaje);
	}

	/** Turns rows into parallel arrays: campos pairs each array's name with the row's field. */
	private static JSONObject columnas(List<JSONObject> filas, String[][] campos) throws JSONException {
		JSONObject columnas = new JSONObject();
		for (String[] campo : campos) {
			JSONArray valores = new JSONArray();
			for (JSONObject fila : filas) {
				valores.put(fila.getString(campo[1]));
			}
			columnas.put(campo[0], valores);
		}
		return columnas;
	}

	private List<JSONObject> filtrar(String tabla, String campo, String valor) throws JSONException {
		List<JSONObject> filas = new ArrayList<JSONObject>();
		JSONArray todas = datos.getJSONArray(tabla);
		for (int i = 0; i < todas.length(); i++) {
			if (todas.getJSONObject(i).getString(campo).equals(valor)) {
				filas.add(todas.getJSONObject(i));
			}
		}
		return filas;
	}

	private JSONObject buscar(String tabla, String campo, String valor) throws JSONException {
		List<JSONObject> filas = filtrar(tabla, campo, valor);
		return filas.isEmpty() ? null : filas.get(0);
	}
}
