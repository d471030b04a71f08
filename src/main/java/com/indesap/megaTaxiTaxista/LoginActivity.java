/*
 * Collects a driver's user and password and sends them to ConexionServidor's login, together with
 * a taxi id and the device's ANDROID_ID. The public methods show the outcomes. One is an error
 * toast. Another is a taxi picker built from the shared GlobalVars list, whose choice repeats the
 * login with that taxi's id. The last opens MainActivity and closes this screen.
 */
package com.indesap.megaTaxiTaxista;

import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import conexiones.ConexionServidor;
import objetos.TaxiObjeto;
import utils.GlobalVars;

public class LoginActivity extends Activity {

	public ProgressDialog dialog;
	private ConexionServidor conexion;
	private EditText txtUsuario;
	private EditText txtPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		conexion = new ConexionServidor(this);
		txtUsuario = findViewById(R.id.txtUsuario);
		txtPassword = findViewById(R.id.txtPassword);
		findViewById(R.id.btnIngresar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first attempt goes out with an empty taxi id; a pick in cargarListaTaxis
				// resends with the chosen taxi's id.
				iniciarSesion("");
			}
		});
	}

	private void iniciarSesion(String idTaxi) {
		// Both fields are read at call time, so the picker's resend reuses whatever the driver has
		// typed.
		conexion.iniciarSesion(txtUsuario.getText().toString(), txtPassword.getText().toString(),
				idTaxi, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public void mensajeErrorConsulta(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	/** The server answered PENDIENTE: the driver picks the taxi to log in with. */
	public void cargarListaTaxis() {
		final ArrayList<TaxiObjeto> taxis = GlobalVars.getSingleObject(this).listaTaxis;
		String[] nombres = new String[taxis.size()];
		for (int i = 0; i < taxis.size(); i++) {
			// Each entry is plate, dash, lateral, e.g. ABC123 with lateral 101 shows as ABC123 -
			// 101; the tapped index maps back to the same position in taxis.
			nombres[i] = taxis.get(i).placa + " - " + taxis.get(i).lateral;
		}
		new AlertDialog.Builder(this).setTitle(R.string.seleccioneTaxi)
				.setItems(nombres, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						iniciarSesion(taxis.get(which).id);
					}
				}).show();
	}

	public void loginCorrecto() {
		startActivity(new Intent(this, MainActivity.class));
		// finish drops the login screen, so Back from MainActivity doesn't return here.
		finish();
	}

	public void loginFalse() {
		// Shows the server's own message stored in GlobalVars, not a fixed string.
		mensajeErrorConsulta(GlobalVars.getSingleObject(this).mensajeServidor);
	}

	public void errorIniciandoSesion() {
		mensajeErrorConsulta(getString(R.string.errorConsulta));
	}
}
