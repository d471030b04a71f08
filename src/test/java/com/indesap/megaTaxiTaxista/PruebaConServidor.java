/*
 * Base for the Robolectric tests. Before each test it starts the local company server and clears
 * the shared GlobalVars; after each test it stops the server. The helpers type credentials and
 * press the login button. abrirMainActivity walks the whole login, taxi picker included, and
 * returns an open MainActivity.
 */
package com.indesap.megaTaxiTaxista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import servidor.ServidorEmpresa;
import utils.GlobalVars;

/**
 * Starts the server replacement on the port of urlConexion for each test. ConexionServidor's tasks
 * run their work at once on the calling thread, so esperar() only has to run what they post back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaConServidor {

	protected ServidorEmpresa servidor;

	@Before
	public void iniciarServidor() throws Exception {
		String url = RuntimeEnvironment.getApplication().getString(R.string.urlConexion);
		// Taking the port from the app's own urlConexion puts the server on the port the app's
		// requests use.
		servidor = ServidorEmpresa.iniciar(new URL(url).getPort());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GlobalVars global = GlobalVars.getSingleObject(RuntimeEnvironment.getApplication());
		// Clears what earlier logins left in the singleton; the false flag makes each MainActivity
		// run its GCM registration again.
		global.conductor = null;
		global.taxiSeleccionado = null;
		global.banderaGCMRegistered = false;
	}

	@After
	public void detenerServidor() {
		servidor.detener();
	}

	protected static void esperar() {
		// Runs every task queued on the main looper, such as onPostExecute callbacks, before the
		// test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void ingresar(LoginActivity login, String usuario, String password) {
		((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
		((EditText) login.findViewById(R.id.txtPassword)).setText(password);
		login.findViewById(R.id.btnIngresar).performClick();
		esperar();
	}

	/** Logs in through LoginActivity with the taxi XYZ789 and opens the MainActivity it starts. */
	protected MainActivity abrirMainActivity() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ingresar(login, "jperez", "taxi123");
		ShadowAlertDialog taxis = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// This driver has two taxis, so the first attempt gets the picker with one plate - lateral
		// entry per taxi.
		assertArrayEquals(new CharSequence[] {"ABC123 - 101", "XYZ789 - 205"}, taxis.getItems());
		// Index 1 picks XYZ789 and repeats the login with its id.
		taxis.clickOnItem(1);
		esperar();
		Intent siguiente = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), siguiente.getComponent().getClassName());
		// Robolectric records the started intent without launching it, so the test builds
		// MainActivity from that intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
		// Lets the GCM task's onPostExecute run, so the push code is registered before the test
		// continues.
		esperar();
		return main;
	}
}
