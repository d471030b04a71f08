/*
 * Driver's main screen, whose title needs GlobalVars conductor and taxiSeleccionado filled by a
 * login before it opens. Five buttons share one listener that forwards to ConexionServidor, most
 * passing the conductor-taxi id. GPS fixes are written into GlobalVars latitud and longitud for
 * the alarm. While the shared flag is false, a background task gets a GCM registration id and
 * passes it to registrarCodigoApp. The public methods display results: toasts, the last trips, and
 * a return to login.
 */
package com.indesap.megaTaxiTaxista;

import java.io.IOException;
import java.util.ArrayList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import conexiones.ConexionServidor;
import objetos.RecorridoObjeto;
import utils.GlobalVars;

public class MainActivity extends Activity {

	public ProgressDialog dialog;
	private ConexionServidor conexion;
	private LocationManager locationManager;
	private LocationListener ubicacion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final GlobalVars global = GlobalVars.getSingleObject(this);
		// A conductor or taxiSeleccionado still null here gives a NullPointerException.
		setTitle(global.conductor.nombreCompleto + " - " + global.taxiSeleccionado.placa);
		conexion = new ConexionServidor(this);
		final EditText txtPista = findViewById(R.id.txtPista);
		View.OnClickListener botones = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on each click, so it follows whatever driver GlobalVars holds at that
				// moment.
				String idConductorTaxi = global.conductor.taxiConductorID;
				switch (v.getId()) {
				case R.id.btnCerrarSesion:
					// Logout is the one action that sends the driver and taxi ids instead of the
					// conductor-taxi id.
					conexion.cerrarSesion(global.conductor.id, global.taxiSeleccionado.id);
					break;
				case R.id.btnUltimosRecorridos:
					conexion.ultimosRecorridos(idConductorTaxi);
					break;
				case R.id.btnEntrarPista:
					// The pista id is the raw text of txtPista, e.g. "1".
					conexion.entrarPista(idConductorTaxi, txtPista.getText().toString());
					break;
				case R.id.btnSalirPista:
					conexion.salirPista(idConductorTaxi);
					break;
				case R.id.btnAlarma:
					conexion.setAlarma(idConductorTaxi);
					break;
				}
			}
		};
		for (int id : new int[] {R.id.btnCerrarSesion, R.id.btnUltimosRecorridos,
				R.id.btnEntrarPista, R.id.btnSalirPista, R.id.btnAlarma}) {
			findViewById(id).setOnClickListener(botones);
		}

		// Each GPS fix is kept for the alarm to send.
		ubicacion = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				global.latitud = location.getLatitude();
				global.longitud = location.getLongitude();
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A minimum time and distance of 0 ask for every fix the GPS provider delivers. The
		// listener keeps only the latest, so the alarm carries the last known position, or 0,0
		// before any fix arrives. Without location permission granted, this call throws
		// SecurityException.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ubicacion);

		// The flag lives in the shared GlobalVars and nothing in this class sets it.
		if (!global.banderaGCMRegistered) {
			// register blocks, so it runs off the main thread.
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						return GoogleCloudMessaging.getInstance(MainActivity.this)
								.register(getString(R.string.gcmSenderId));
					} catch (IOException e) {
						Log.w("GCMDemo", e.toString());
						// A failed registration yields null, which onPostExecute skips, so no code
						// is sent.
						return null;
					}
				}

				@Override
				protected void onPostExecute(String codigo) {
					if (codigo != null) {
						// onPostExecute runs on the main thread, so the server call starts from
						// there.
						conexion.registrarCodigoApp(codigo);
					}
				}
			}.execute();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops GPS updates so the listener isn't kept alive after the screen closes.
		locationManager.removeUpdates(ubicacion);
		super.onDestroy();
	}

	public void mensajeErrorConsulta(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	public void cerrarSesion() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	public void mostrarUltimosRecorridos(ArrayList<RecorridoObjeto> recorridos) {
		StringBuilder texto = new StringBuilder();
		for (RecorridoObjeto r : recorridos) {
			// Each trip becomes two lines. The first is date, address and (reference); the second
			// is name, phone and type, split by two spaces. A blank line separates trips, and an
			// empty list leaves the view blank.
			texto.append(r.fecha).append("  ").append(r.direccion).append(" (").append(r.referencia)
					.append(")\n").append(r.nombre).append("  ").append(r.telefono).append("  ")
					.append(r.tipo).append("\n\n");
		}
		((TextView) findViewById(R.id.txtRecorridos)).setText(texto);
	}
}
