package com.indesap.megaTaxiTaxista;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

public class LoginActivity extends Activity {

	public ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	public void mensajeErrorConsulta(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	public void cargarListaTaxis() {
	}

	public void loginCorrecto() {
	}

	public void loginFalse() {
	}

	public void errorIniciandoSesion() {
	}
}
