package com.indesap.megaTaxiTaxista;

import java.util.ArrayList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import objetos.RecorridoObjeto;

public class MainActivity extends Activity {

	public ProgressDialog dialog;

	public void mensajeErrorConsulta(String mensaje) {
		Toast.makeText(this, mensaje, Toast.LENGTH_LONG).show();
	}

	public void cerrarSesion() {
	}

	public void mostrarUltimosRecorridos(ArrayList<RecorridoObjeto> recorridos) {
	}
}
