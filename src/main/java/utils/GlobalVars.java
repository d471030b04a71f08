package utils;

import java.util.ArrayList;

import android.content.Context;

import objetos.ConductorObjeto;
import objetos.TaxiObjeto;

/**
 * State shared by the screens and the server tasks: one instance for the whole app.
 */
public class GlobalVars {

	private static GlobalVars singleObject;

	public ConductorObjeto conductor;
	public TaxiObjeto taxiSeleccionado;
	public ArrayList<TaxiObjeto> listaTaxis = new ArrayList<TaxiObjeto>();
	public String mensajeServidor = "";
	public boolean banderaGCMRegistered = false;
	public double latitud;
	public double longitud;

	public static synchronized GlobalVars getSingleObject(Context context) {
		if (singleObject == null) {
			singleObject = new GlobalVars();
		}
		return singleObject;
	}
}
