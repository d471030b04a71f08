/*
 * Presses each MainActivity button after a full login and checks both the screen's reaction and
 * the local server's in-memory sessions, queues, alarms and push codes. Every press is followed by
 * esperar so the posted result runs before the asserts.
 */
package com.indesap.megaTaxiTaxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import utils.GlobalVars;

public class MainActivityTest extends PruebaConServidor {

	@Test
	public void cerrarSesionVuelveAlLogin() {
		MainActivity main = abrirMainActivity();
		// The title is the driver's full name, a dash, then the chosen taxi's plate.
		assertEquals("Juan Perez - XYZ789", main.getTitle().toString());
		main.findViewById(R.id.btnCerrarSesion).performClick();
		esperar();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(servidor.sesiones.contains("32"));
	}

	@Test
	public void cerrarSesionFallidaNoDejaElDialogoAbierto() {
		MainActivity main = abrirMainActivity();
		// Emptying sesiones makes the server's cerrarSesion answer FALSE, so the screen must stay
		// open with its progress dialog closed.
		servidor.sesiones.clear();
		main.findViewById(R.id.btnCerrarSesion).performClick();
		esperar();
		assertEquals(main.getString(R.string.errorConsulta), ShadowToast.getTextOfLatestToast());
		assertFalse(main.dialog.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void ultimosRecorridosSeMuestran() {
		MainActivity main = abrirMainActivity();
		main.findViewById(R.id.btnUltimosRecorridos).performClick();
		esperar();
		String texto = ((TextView) main.findViewById(R.id.txtRecorridos)).getText().toString();
		// Checks the layout of mostrarUltimosRecorridos: date, two spaces, address, then the
		// reference in brackets.
		assertTrue(texto, texto.contains("2026-12-16 08:15  Calle 100 # 15-20 (Edificio azul)"));
		assertTrue(texto, texto.contains("Pedro Leon  3157654321  App"));
	}

	@Test
	public void entrarAPistaMuestraElMensajeDelServidor() {
		MainActivity main = abrirMainActivity();
		((EditText) main.findViewById(R.id.txtPista)).setText("1");
		main.findViewById(R.id.btnEntrarPista).performClick();
		esperar();
		// The puesto is the queue size after adding, so an empty pista 1 gives puesto 1.
		assertEquals("Agregado a la pista Terminal en el puesto 1", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("32"), servidor.colas.get("1"));
	}

	@Test
	public void salirDePista() {
		MainActivity main = abrirMainActivity();
		((EditText) main.findViewById(R.id.txtPista)).setText("2");
		main.findViewById(R.id.btnEntrarPista).performClick();
		esperar();
		main.findViewById(R.id.btnSalirPista).performClick();
		esperar();
		assertEquals("Eliminado de la pista correctamente", ShadowToast.getTextOfLatestToast());
		// The emptied queue stays in colas as an empty list, because the server removes the id but
		// never the map entry.
		assertTrue(servidor.colas.get("2").isEmpty());
		// A second exit finds no queue holding the id, so the server answers FALSE.
		main.findViewById(R.id.btnSalirPista).performClick();
		esperar();
		assertEquals("No esta en ninguna pista", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alarmaLlevaLaUltimaUbicacion() throws Exception {
		MainActivity main = abrirMainActivity();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(4.6097);
		fix.setLongitude(-74.0817);
		// The simulated fix reaches the listener MainActivity registered, which stores it in
		// GlobalVars for the alarm.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		esperar();
		main.findViewById(R.id.btnAlarma).performClick();
		esperar();
		assertEquals(1, servidor.alarmas.size());
		// A delta of 0 demands the exact coordinates, so they must pass through unrounded.
		assertEquals(4.6097, servidor.alarmas.get(0).getDouble("LATITUD"), 0);
		assertEquals(-74.0817, servidor.alarmas.get(0).getDouble("LONGITUD"), 0);
	}

	@Test
	public void alAbrirSeRegistraElCodigoPush() {
		MainActivity main = abrirMainActivity();
		// Push codes are kept by driver id, and the driver logged in by the helper has id 7.
		assertTrue(servidor.codigos.get("7").startsWith("gcm-"));
		assertTrue(GlobalVars.getSingleObject(main).banderaGCMRegistered);
	}
}
