/*
 * Robolectric tests of the login screen against the local server. They cover a wrong password, a
 * password with URL-special characters, a driver with one taxi, and the two failure paths of no
 * network and a stopped server.
 */
package com.indesap.megaTaxiTaxista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import utils.GlobalVars;

public class LoginActivityTest extends PruebaConServidor {

	@Test
	public void contrasenaErradaMuestraElMensajeDelServidorYLaCorrectaIngresaConElTaxiElegido() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ingresar(login, "jperez", "mala");
		// The toast repeats the server's FALSE message word for word.
		assertEquals("Usuario o contrasena incorrectos", ShadowToast.getTextOfLatestToast());
		// The password holds &, + and %, which the server's split on & and URL decoding would cut
		// or alter unless the app encodes it.
		ingresar(login, "mruiz", "m&r+10%");
		assertArrayEquals(new CharSequence[] {"ABC123 - 101"},
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());

		// Logging in again through the helper replaces the shared driver and taxi with the second
		// taxi of the two-taxi driver.
		MainActivity main = abrirMainActivity();
		GlobalVars global = GlobalVars.getSingleObject(main);
		assertEquals("Juan Perez", global.conductor.nombreCompleto);
		assertEquals("32", global.conductor.taxiConductorID);
		assertEquals("XYZ789", global.taxiSeleccionado.placa);
		assertTrue(servidor.sesiones.contains("32"));
	}

	@Test
	public void sinConexionYConElServidorCaido() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo red = cm.getActiveNetworkInfo();
		// A null active network is what Conexion.isConnectingToInternet reports as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		ingresar(login, "jperez", "taxi123");
		assertEquals(login.getString(R.string.sinInternet), ShadowToast.getTextOfLatestToast());

		// Restoring the saved network lets the second attempt reach the server, which fails
		// because it has been stopped.
		shadowOf(cm).setActiveNetworkInfo(red);
		servidor.detener();
		ingresar(login, "jperez", "taxi123");
		assertEquals(login.getString(R.string.errorConsulta), ShadowToast.getTextOfLatestToast());
	}
}
