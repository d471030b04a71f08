/*
 * Sends the driver app's requests to one server endpoint and passes each answer back to the screen
 * that asked. Each public method packs its arguments into a String array and checks connectivity
 * through Conexion. It then either starts one inner AsyncTask or shows the no-internet text on the
 * calling activity. Every task wraps a METHOD name and a PARAMS object in JSON, posts it over the
 * shared HttpPost and HttpClient, reads the reply with inputStreamToString and takes the RESULT
 * object out of it. doInBackground only records values in task fields or in the GlobalVars
 * singleton, and onPostExecute reads them on the main thread to call MainActivity or
 * LoginActivity.
 */
package conexiones;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.indesap.megaTaxiTaxista.LoginActivity;
import com.indesap.megaTaxiTaxista.MainActivity;
import com.indesap.megaTaxiTaxista.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import objetos.ConductorObjeto;
import objetos.RecorridoObjeto;
import objetos.TaxiObjeto;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import utils.GlobalVars;

/**
 * One client and one POST request live as long as the instance, and every task reuses both,
 * replacing the request body before each execute.
 */
public class ConexionServidor {

	/**
	 * Built once in the constructor with HTTP/1.1 and 8-second timeouts; all tasks send through
	 * it.
	 */
	private final HttpClient httpClient;
	/**
	 * Targets the URL held in the urlConexion resource; each task overwrites the entity and the
	 * content-type header before executing it.
	 */
	private final HttpPost httpPost;
	/**
	 * Used for resources, connectivity checks and GlobalVars lookups, and cast to MainActivity or
	 * LoginActivity in the callbacks, so a context of another activity type throws
	 * ClassCastException there.
	 */
	private final Context context;
	
	/**
	 * Reads the endpoint URL and sets the connection parameters; no request is sent until one of
	 * the public methods runs.
	 */
	public ConexionServidor(Context context){
		this.context = context;
		this.httpPost = new HttpPost(context.getString(R.string.urlConexion));
		
		HttpParams httpParameters = new BasicHttpParams();
		httpParameters.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		// Turns off Nagle's algorithm so each small form body goes out without waiting to be
		// batched.
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);
		// A server that cannot be reached within 8000 ms raises an IOException in doInBackground,
		// which is logged and leaves the task's estado empty.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 8000);
		// The same 8000 ms limit applies to each wait for reply data, so a stalled response ends
		// the same way as a failed connect.
		HttpConnectionParams.setSoTimeout(httpParameters, 8000);
		httpClient = new DefaultHttpClient(httpParameters);
	}
	
	/**
	 * The array order idUser, idTaxi must match the params[0] and params[1] reads in
	 * ConsumirCerrarSesion.
	 */
	public void cerrarSesion(String idUser, String idTaxi){
		String[] params = {idUser, idTaxi};
		// Without a connection no task is created and the message goes straight to MainActivity,
		// so no progress dialog appears.
		if (Conexion.isConnectingToInternet(context)) {
            new ConsumirCerrarSesion().execute(params); 	
        }else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * The four values go in the order ConsumirSendLogin reads them; the no-internet path casts the
	 * context to LoginActivity, not MainActivity.
	 */
	public void iniciarSesion(String user, String pass, String idTaxi, String idTelefono){
		String[] params = {user, pass, idTaxi, idTelefono};
		if (Conexion.isConnectingToInternet(context)) {
            new ConsumirSendLogin().execute(params); 	
        }else{
        	((LoginActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * Sends an app code for the logged-in driver; the task shows nothing, so its only visible
	 * effect is the flag it may set in GlobalVars.
	 */
	public void registrarCodigoApp(String codigo){
		String[] params = {codigo};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirRegistrarCodigoApp().execute(params);			
		}else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * Requests an alarm for the given driver-taxi id using the coordinates held in GlobalVars at
	 * the time the task runs.
	 */
	public void setAlarma(String idConductorTaxi){
		String[] params = {idConductorTaxi};
		if (Conexion.isConnectingToInternet(context)) {
			new ConsumirSetAlarma().execute(params);			
		}else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * Starts the download of the driver's recent trips, which ends in a call to
	 * mostrarUltimosRecorridos or an error message.
	 */
	public void ultimosRecorridos(String idConductorTaxi){
		String[] params = {idConductorTaxi};
		if (Conexion.isConnectingToInternet(context)) {
            new ConsumirUltimosRecorridos().execute(params); 	
        }else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * conductorTaxiID and pistaID become params[0] and params[1] of ConsumirEntrarPista, sent as
	 * CONDUCTOR_TAXI_ID and ENTURNADERO_ID.
	 */
	public void entrarPista(String conductorTaxiID, String pistaID){
		String[] params = {conductorTaxiID, pistaID};
		if (Conexion.isConnectingToInternet(context)) {
            new ConsumirEntrarPista().execute(params); 	
        }else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * Sends only the driver-taxi id; the removal mode is fixed inside ConsumirSalirPista.
	 */
	public void salirPista(String conductorTaxiID){
		String[] params = {conductorTaxiID};
		if (Conexion.isConnectingToInternet(context)) {
            new ConsumirSalirPista().execute(params); 	
        }else{
        	((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.sinInternet));
        }
	}
	
	/**
	 * Logs the driver out on the server and, only when the reply's ESTADO is exactly TRUE, asks
	 * MainActivity to close its own session.
	 */
	public class ConsumirCerrarSesion extends AsyncTask<String, Void, String> {
	        /**
	         * Created when the task object is built, on the thread that calls cerrarSesion, and
	         * handed to MainActivity so the activity holds the same dialog this task later
	         * dismisses.
	         */
	        final ProgressDialog dialog = new ProgressDialog(context);
	        /**
	         * Starts empty so any failure in doInBackground leads onPostExecute into the error
	         * branch.
	         */
	        String estado = "";
	        @Override
	        protected String doInBackground(String... params) {
	            
	            try {
	            
	            	    String idUser = params[0];
	            	    String idTaxi = params[1];
			              JSONObject paramsJson = new JSONObject();
			              paramsJson.put("IDCONDUCTOR", idUser);
			              paramsJson.put("IDTAXI", idTaxi);
			              // Reads the conductor stored by a successful login; if none is stored,
			              // the resulting NullPointerException lands in the last catch and estado
			              // stays empty.
			              paramsJson.put("IDCONDUCTORTAXI", GlobalVars.getSingleObject(context).conductor.taxiConductorID);
			              JSONObject objSend = new JSONObject();
			              objSend.put("METHOD", "cerrarSesion");
			              objSend.put("PARAMS", paramsJson);
			              // The body is the prefix data= followed by the URL-encoded JSON text;
			              // the server reads the request from that one form field.
			              StringEntity entity = new StringEntity("data="+URLEncoder.encode(objSend.toString(), "UTF-8"));
			              httpPost.setEntity(entity);
			              httpPost.setHeader("content-type","application/x-www-form-urlencoded");
			              HttpResponse response = httpClient.execute(httpPost);
			              // The whole reply is read into memory before parsing; a body that is not
			              // JSON makes the next line throw, which is only logged.
			              StringBuilder result = inputStreamToString(response.getEntity().getContent());
			  	    
			              JSONObject objJson = new JSONObject(result.toString());
			              // The cast assumes RESULT is an object; any other type throws
			              // ClassCastException, caught by the generic catch.
			              JSONObject resultJson = (JSONObject) objJson.get("RESULT");
			              estado = resultJson.getString("ESTADO");
	            	
	            } catch (ClientProtocolException e) {
	                Log.w("Exception", e.toString());
	            } catch (IOException e) {
	                Log.w("Exception", e.toString());
	            }catch (Exception e) {
	                Log.w("Exception", e.toString());
	            }
	            // The outcome travels through the estado field, not through this return value,
	            // which is always null.
	            return null;
	        }
	        
	        /**
	         * Runs on the main thread before doInBackground; the dialog cannot be cancelled, so it
	         * stays up until onPostExecute dismisses it.
	         */
	        @Override
	        protected void onPreExecute() {
	        	((MainActivity)context).dialog = dialog;
	        	((MainActivity)context).dialog.setMessage("Cerrando Sesión...");
	        	((MainActivity)context).dialog.setCancelable(false);
	        	((MainActivity)context).dialog.show();
	        }
	
	      /**
	       * Dismiss errors are swallowed so that the outcome check below still runs even if the
	       * dialog's window is already gone.
	       */
	      @Override
	      protected void onPostExecute(String result) {
	    	  try {
	    	        if (dialog != null && dialog.isShowing()) {
	    	            dialog.dismiss();
	    	        }
	    	  }catch(final IllegalArgumentException e) {
	    	        
	    	  } catch (final Exception e) {
	    	  } 
	    	  
	          // The match is exact and case-sensitive: "true" or an empty string after a network
	          // error both show the query error.
	          if(estado.equals("TRUE")){
	        	  
	        	  ((MainActivity)context).cerrarSesion();
	        	  
	          }else{
	        	  ((MainActivity)context).mensajeErrorConsulta(context.getString(R.string.errorConsulta));
	          }
	      } 
  
	}
	
	/**
	 * Logs the driver in and, on TRUE or PENDIENTE, stores the driver and taxi data in GlobalVars
	 * before LoginActivity is told which screen follows.
	 */
	public class ConsumirSendLogin extends AsyncTask<String, Void, String> {
        /**
         * Left empty when the request or parsing fails, which sends onPostExecute to
         * errorIniciandoSesion.
         */
        String estado = "";
        @Override
        protected String doInBackground(String... params) {
            
            try {
            
            	    String user = params[0];
            	    String pass = params[1];
            	    String idTaxi = params[2];
            	    String idTelefono = params[3];
            	    
		              JSONObject paramsJson = new JSONObject();
		              paramsJson.put("USERNAME", user);
		              paramsJson.put("PASS", pass);
		              paramsJson.put("TAXIID", idTaxi);
		              paramsJson.put("IDTELEFONO", idTelefono);
		              JSONObject objSend = new JSONObject();
		              objSend.put("METHOD", "loginConductor");
		              objSend.put("PARAMS", paramsJson);
		              StringEntity entity = new StringEntity("data="+URLEncoder.encode(objSend.toString(), "UTF-8"));
		              httpPost.setEntity(entity);
		              httpPost.setHeader("content-type","application/x-www-form-urlencoded");
		              HttpResponse response = httpClient.execute(httpPost);
		              StringBuilder result = inputStreamToString(response.getEntity().getContent());
		  	    
		  	          // The raw reply is logged before parsing, so it is visible even when parsing
		  	          // then fails.
		  	          Log.w("Login-Response",result.toString());
		  	          
		  	        
		              JSONObject objJson = new JSONObject(result.toString());
		              JSONObject resultJson = (JSONObject) objJson.get("RESULT");
		              estado = resultJson.getString("ESTADO");
		              // The server's message is stored globally for the login screen to show; a
		              // reply without MENSAJE throws here and skips the rest of the parsing.
		              GlobalVars.getSingleObject(context).mensajeServidor = resultJson.getString("MENSAJE");		              
		              
		              // Both accepted states carry the driver in RESULTADO; they differ only in
		              // whether TAXIS holds one taxi or lists of taxis.
		              if(resultJson.getString("ESTADO").equals("PENDIENTE")|| resultJson.getString("ESTADO").equals("TRUE")){
		            	  
		            	  
		            	  // Every key below is read with getString, so one missing key throws and
		            	  // none of the driver data is stored.
		            	  JSONObject resultadoJson = (JSONObject)resultJson.get("RESULTADO");
		            	  
		            	  String id = resultadoJson.getString("ID") ;
		            	  String numeroDocumento = resultadoJson.getString("NUMERODOCUMENTO");
		            	  String nombreCompleto = resultadoJson.getString("NOMBRECOMPLETO");
		            	  String correo = resultadoJson.getString("CORREO") ;
		            	  String numeroTelefono = resultadoJson.getString("NUMEROTELEFONO");
		            	  String urlFoto = resultadoJson.getString("URLFOTO");
		            	  String activo = resultadoJson.getString("ACTIVO");
		            	  String grupoId = resultadoJson.getString("GRUPOS_ID");
		            	  String nombreGrupo = resultadoJson.getString("NOMBREGRUPO");
		            	  String descripcionGrupo = resultadoJson.getString("DESCRIPCION");
		            	  String ciudad = resultadoJson.getString("CIUDAD");
		            	  String grupoActivo = resultadoJson.getString("GRUPOACTIVO");
		            	  String taxiConductorID = resultadoJson.getString("TAXICONDUCTORID");
		            	  
		            	  // Filled from the reply plus the user and pass typed on this device,
		            	  // which the server does not return.
		            	  ConductorObjeto conductor = new ConductorObjeto();
		            	  conductor.activo = activo;
		            	  conductor.correo = correo;
		            	  conductor.grupoId = grupoId;
		            	  conductor.id = id;
		            	  conductor.nombreCompleto = nombreCompleto;
		            	  conductor.numDocumento = numeroDocumento;
		            	  conductor.numTelefono = numeroTelefono;
		            	  conductor.urlFoto = urlFoto;
		            	  conductor.taxiConductorID = taxiConductorID;
		            	  conductor.nombreGrupo = nombreGrupo;
		            	  conductor.descripcionGrupo = descripcionGrupo;
		            	  conductor.ciudadGrupo = ciudad;
		            	  conductor.estadoGrupo = grupoActivo;
		            	  conductor.user = user;
		            	  conductor.pass = pass;
		            	  
		            	  // Replaces any previously stored driver, so later tasks read the id
		            	  // fields of this login.
		            	  GlobalVars.getSingleObject(context).conductor = conductor;
		            	  // Cleared so that a taxi chosen in an earlier session never survives;
		            	  // the TRUE branch sets it again, while PENDIENTE leaves it null for the
		            	  // user to choose.
		            	  GlobalVars.getSingleObject(context).taxiSeleccionado = null;
		            	  
		            	  JSONObject taxisJson = (JSONObject) resultJson.get("TAXIS");
		            	  
		            	  // With TRUE, each TAXIS key holds a single value describing the one taxi
		            	  // linked to the driver.
		            	  if(resultJson.getString("ESTADO").equals("TRUE")){
		            		  //UN SOLO TAXI	  
		            		  
		            		  TaxiObjeto taxi = new TaxiObjeto();
			            	  taxi.id = taxisJson.getString("IDTAXIS");
			            	  taxi.lateral = taxisJson.getString("LATERALS");
			            	  taxi.placa = taxisJson.getString("PLACAS");
			            	  taxi.propietario = taxisJson.getString("PROPIETARIOS");
			            	  taxi.estado = taxisJson.getString("ACTIVOS");
			            	  
			            	  GlobalVars.getSingleObject(context).taxiSeleccionado = taxi;  
		            		  
		            	  }else{
		            		  //LISTA DE TAXIS
		            		  
		            		  JSONArray idTaxis = taxisJson.getJSONArray("IDTAXIS");
			            	  JSONArray placas = taxisJson.getJSONArray("PLACAS");
			            	  JSONArray laterales = taxisJson.getJSONArray("LATERALS");
			            	  JSONArray propietarios = taxisJson.getJSONArray("PROPIETARIOS");
			            	  JSONArray activos = taxisJson.getJSONArray("ACTIVOS");
			            
			            	  // A fresh list per login keeps taxis from earlier logins from piling
			            	  // up.
			            	  GlobalVars.getSingleObject(context).listaTaxis = new ArrayList<TaxiObjeto>();
			            	  // The loop length comes from IDTAXIS; if another array is shorter,
			            	  // getString throws partway and the list keeps only the taxis built
			            	  // so far.
			            	  for(int i=0; i<idTaxis.length(); i++){
			            		  TaxiObjeto taxi = new TaxiObjeto();
			            		  taxi.estado = activos.getString(i);
			            		  taxi.id = idTaxis.getString(i);
			            		  taxi.lateral = laterales.getString(i);
			            		  taxi.placa = placas.getString(i);
			            		  taxi.propietario = propietarios.getString(i);
			            		  
			            		  GlobalVars.getSingleObject(context).listaTaxis.add(taxi);
			            	  }
		            	  }
		            	  
		              }else{
		            	  // Any other state only logs the raw reply; estado still holds the
		            	  // server's value for onPostExecute to match.
		            	  Log.w("Error",result.toString());
		              }
	      	    	     
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            }catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            // Always null; onPostExecute reads estado instead.
            return null;
        }
        
        /**
         * A new dialog replaces the activity's field each time, so a second login attempt
         * overwrites the reference to the first.
         */
        @Override
        protected void onPreExecute() {
        	((LoginActivity)context).dialog = new ProgressDialog(context);
        	((LoginActivity)context).dialog.setMessage("Iniciando Sesion...");
        	((LoginActivity)context).dialog.setCancelable(false);
        	((LoginActivity)context).dialog.show();
        }

      /**
       * Runs on the main thread after doInBackground has finished, so every GlobalVars write above
       * is complete when these callbacks run.
       */
      @Override
      protected void onPostExecute(String result) {
    	  
    	  if (((LoginActivity)context).dialog != null && ((LoginActivity)context).dialog.isShowing()) {
    		  ((LoginActivity)context).dialog.dismiss();
          }
    	  
          // PENDIENTE opens the taxi list, TRUE finishes login and FALSE reports rejected
          // credentials; anything else, including the empty default after a network failure,
          // counts as an error.
          if(estado.equals("PENDIENTE")){
        	  ((LoginActivity)context).cargarListaTaxis();
          }else if(estado.equals("TRUE")){
        	  ((LoginActivity)context).loginCorrecto();
          }else if(estado.equals("FALSE")){
        	  ((LoginActivity)context).loginFalse();
          }else{
        	  ((LoginActivity)context).errorIniciandoSesion();
          }
      } 

	}
	
	/**
	 * Registers an app code for the current driver; the only effect kept on this device is the
	 * banderaGCMRegistered flag, set when the server answers TRUE.
	 */
	public class ConsumirRegistrarCodigoApp extends AsyncTask<String, Void, String> {
        /**
         * Compared only inside doInBackground; nothing reads it afterwards.
         */
        String estado = "";
        @Override
        protected String doInBackground(String... params) {
            
            try {
            
            	    String codigoApp = params[0];
		              JSONObject paramsJson = new JSONObject();
		              paramsJson.put("CODIGO", codigoApp);
		              paramsJson.put("APLICACION", "TAXISTA_LITE");
		              paramsJson.put("DISPOSITIVO", "ANDROID");
		              // Depends on a conductor stored by login; without one the
		              // NullPointerException is caught and logged, and no request is sent.
		              paramsJson.put("ID_CONDUCTOR",  GlobalVars.getSingleObject(context).conductor.id);
		              JSONObject objSend = new JSONObject();
		              objSend.put("METHOD", "registrarCodigoAppTaxista");
		              objSend.put("PARAMS", paramsJson);
		              // Both the sent body and the reply are logged for tracing the registration.
		              Log.w("EnviadoCodigoApp",objSend.toString());
		              StringEntity entity = new StringEntity("data="+URLEncoder.encode(objSend.toString(), "UTF-8"));
		              httpPost.setEntity(entity);
		              httpPost.setHeader("content-type","application/x-www-form-urlencoded");
		              HttpResponse response = httpClient.execute(httpPost);
		              StringBuilder result = inputStreamToString(response.getEntity().getContent());
		  	    
		  	          Log.w("RecibidoCodgoApp",result.toString());
		              JSONObject objJson = new JSONObject(result.toString());
		              JSONObject resultJson = (JSONObject) objJson.get("RESULT");
		              estado = resultJson.getString("ESTADO");
		              String mensajeRegistro = resultJson.getString("MENSAJE");		              
		              
		              // The flag is only ever set to true here, so a failed attempt leaves its
		              // earlier value.
		              if(estado.equals("TRUE")){
		            	  Log.w("GCMDemo", "Registrado App!!!!");
		            	  GlobalVars.getSingleObject(context).banderaGCMRegistered = true;
		              }
		              
		              Log.w("RespuestaRegistro", "Mensaje:"+mensajeRegistro);
	      	    	     
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            }catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }
        
        /**
         * No dialog is shown, so registration runs without the user seeing it.
         */
        @Override
        protected void onPreExecute() {
        	
        }

      /**
       * Nothing is reported to the activity; the outcome exists only in the log and the GlobalVars
       * flag.
       */
      @Override
      protected void onPostExecute(String result) {
    	  
      } 

	}
	
	/**
	 * Posts an alarm record with fixed type and an active value of 1, the driver-taxi id and the
	 * current coordinates; the reply is parsed only as far as RESULT, and the activity receives no
	 * callback.
	 */
	private class ConsumirSetAlarma extends AsyncTask<String, Void, String> {

		String estado = "";
		String estadoServicio = "";

		@Override
		protected String doInBackground(String... params) {

			try {
								
				String idConductorTaxi = params[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("TIPO", "Alarma Conductor");
				paramsJson.put("ACTIVO", "1");
				paramsJson.put("CONDUCTORTAXIID", idConductorTaxi);
				// Latitude and longitude are whatever GlobalVars holds when the background thread
				// reaches this line, not when setAlarma was called.
				paramsJson.put("LATITUD", GlobalVars.getSingleObject(context).latitud);
				paramsJson.put("LONGITUD", GlobalVars.getSingleObject(context).longitud);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "insertarAlarma");
				objSend.put("PARAMS", paramsJson);
				StringEntity entity = new StringEntity("data="
						+ URLEncoder.encode(objSend.toString(), "UTF-8"));
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				
				// A body that is not JSON, or one without RESULT, throws here and is only logged.
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultadoAlarma = (JSONObject) objJson.get("RESULT");
				
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			} catch (IOException e) {
				Log.w("Exception", e.toString());
			} catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}

		/**
		 * No dialog is shown for the alarm request.
		 */
		@Override
		protected void onPreExecute() {
			
		}

		/**
		 * Nothing reaches the activity, whatever the server answered.
		 */
		@Override
		protected void onPostExecute(String result) {
			
			
		}
	}
	
	/**
	 * Downloads the driver's recent trips into a list and hands it to MainActivity only when
	 * ESTADO is TRUE.
	 */
	public class ConsumirUltimosRecorridos extends AsyncTask<String, Void, String> {
        /**
         * Built on the calling thread; unlike the logout dialog, it is not stored in the activity.
         */
        final ProgressDialog dialog = new ProgressDialog(context);
        String estado = "";
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs only
         * after doInBackground has returned.
         */
        final ArrayList<RecorridoObjeto> listRecorridos = new ArrayList<RecorridoObjeto>();
        @Override
        protected String doInBackground(String... params) {
            
            try {
            
            	    String idConductorTaxi = params[0];
            	    
		              JSONObject paramsJson = new JSONObject();
		              paramsJson.put("CONDUCTORESTAXIS_ID", idConductorTaxi);
		              JSONObject objSend = new JSONObject();
		              objSend.put("METHOD", "listarServiciosTaxista");
		              objSend.put("PARAMS", paramsJson);
		              StringEntity entity = new StringEntity("data="+URLEncoder.encode(objSend.toString(), "UTF-8"));
		              httpPost.setEntity(entity);
		              httpPost.setHeader("content-type","application/x-www-form-urlencoded");
		              HttpResponse response = httpClient.execute(httpPost);
		              StringBuilder result = inputStreamToString(response.getEntity().getContent());
		  	    
		              JSONObject objJson = new JSONObject(result.toString());
		              JSONObject resultJson = (JSONObject) objJson.get("RESULT");
		              // A missing ESTADO is handled here so that estado stays empty and the else
		              // branch logs the reply, instead of the outer catch ending the task.
		              try{
		            	  estado = resultJson.getString("ESTADO");
		              }catch(Exception e){
		            	  Log.e("Error", "Error Ultimos Recorridos");
		              }
		              
		              if(estado.equals("TRUE")){
		            	  
		            	  JSONObject resultadoJson = (JSONObject)resultJson.get("RESULTADO");
		            	  
		            	  // The seven arrays are parallel: index i across them describes one trip,
		            	  // and the loop below runs for as many entries as IDS holds.
		            	  JSONArray ids = resultadoJson.getJSONArray("IDS");
		            	  JSONArray fechas = resultadoJson.getJSONArray("FECHAREGISTROS");
		            	  JSONArray direcciones = resultadoJson.getJSONArray("DIRECCIONS");
		            	  JSONArray referencias = resultadoJson.getJSONArray("REFERENCIAS");
		            	  JSONArray nombres = resultadoJson.getJSONArray("NOMBRECOMPLETOS");
		            	  JSONArray telefonos = resultadoJson.getJSONArray("NUMEROTELEFONOS");
		            	  JSONArray tipos = resultadoJson.getJSONArray("TIPOS");
		            	  
		            	  // An empty IDS array gives an empty list, which is still passed to
		            	  // mostrarUltimosRecorridos because estado is TRUE.
		            	  for(int i=0; i<ids.length(); i++){
		            		  
		            		  RecorridoObjeto tempRecorridoObjeto = new RecorridoObjeto();
		            		  tempRecorridoObjeto.id = ids.getString(i);
		            		  tempRecorridoObjeto.direccion = direcciones.getString(i);
		            		  tempRecorridoObjeto.fecha = fechas.getString(i);
		            		  tempRecorridoObjeto.referencia = referencias.getString(i);
		            		  tempRecorridoObjeto.telefono = telefonos.getString(i);
		            		  tempRecorridoObjeto.tipo = tipos.getString(i);
		            		  tempRecorridoObjeto.nombre = nombres.getString(i);  
		            		  
		            		  listRecorridos.add(tempRecorridoObjeto);
		            		  
		            	  }
		              }else{
		            	  Log.w("Error",result.toString());
		              }
	      	    	     
            } catch (ClientProtocolException e) {
                Log.w("Exception", e.toString());
            } catch (IOException e) {
                Log.w("Exception", e.toString());
            }catch (Exception e) {
                Log.w("Exception", e.toString());
            }
            return null;
        }
        
        @Override
        protected void onPreExecute() {
        			// The dialog is shown before its text is set; since it can be cancelled, the
        			// user may close it while the download goes on and the result still reaches
        			// the activity.
        			dialog.show();
                  dialog.setMessage("Descargando tus últimos recorridos...");
                  dialog.setCancelable(true);
        	
        }

      @Override
      protected void onPostExecute(String result) {
    	  // Dismiss errors are swallowed so the result is still delivered.
    	  try {
    	        if (dialog != null && dialog.isShowing()) {
    	            dialog.dismiss();
    	        }
    	  }catch(final IllegalArgumentException e) {
    	        
    	  } catch (final Exception e) {
    	  } 
    	  
          // Only TRUE shows the list; any other value, including the empty default, shows the
          // fixed unavailable message.
          if(estado.equals("TRUE")){
        	  ((MainActivity)context).mostrarUltimosRecorridos(listRecorridos);
          }else{
        	  ((MainActivity)context).mensajeErrorConsulta("Últimos recorridos no disponibles");
          }
      } 

	}
	
	/**
	 * Joins the reply's lines with no separator, so a body split over lines as {"A": and 1}
	 * becomes {"A":1}; a read error is only printed, and the text read so far is still returned.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
		String rLine = "";
		StringBuilder answer = new StringBuilder();
		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		
		try {
			while ((rLine = rd.readLine()) != null) {
				answer.append(rLine);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Closing the BufferedReader also closes the wrapped reader and the response
				// stream, whether or not reading succeeded.
				rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return answer;
	}
	
	/**
	 * Asks the server to add the driver-taxi to the queue given by ENTURNADERO_ID, then shows
	 * whatever message results.
	 */
	private class ConsumirEntrarPista extends AsyncTask<String, Void, String> {

		String estado = "";
		/**
		 * Starts as the generic query error so that a failed request still has text to show.
		 */
		String mensaje = context.getString(R.string.errorConsulta);

		@Override
		protected String doInBackground(String... params) {

			try {
								
				String idConductorTaxi = params[0];
				String enturnaderoID = params[1];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CONDUCTOR_TAXI_ID", idConductorTaxi);
				paramsJson.put("ENTURNADERO_ID", enturnaderoID);
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "agregarConductorCola");
				objSend.put("PARAMS", paramsJson);
				
				StringEntity entity = new StringEntity("data="
						+ URLEncoder.encode(objSend.toString(), "UTF-8"));
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estado = resultJson.getString("ESTADO");
				// Assigned only after ESTADO was read, so a reply lacking MENSAJE keeps the
				// server's ESTADO but the default message.
				mensaje = resultJson.getString("MENSAJE");
				
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			} catch (IOException e) {
				Log.w("Exception", e.toString());
			} catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}

		/**
		 * The dialog is created fresh on each call and cannot be cancelled, so it stays until
		 * onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			((MainActivity)context).dialog = new ProgressDialog(context);
			((MainActivity)context).dialog.show();
			((MainActivity)context).dialog.setCancelable(false);
			((MainActivity)context).dialog.setMessage("Entrando a Pista...");
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (((MainActivity)context).dialog != null
					&& ((MainActivity)context).dialog.isShowing()) {
				((MainActivity)context).dialog.dismiss();
			}
			
			// Both branches show the server's MENSAJE. After a failed request that is the default,
			// the query error.
			if(estado.equals("TRUE")){
				((MainActivity)context).mensajeErrorConsulta(mensaje);
			}else{
				((MainActivity)context).mensajeErrorConsulta(mensaje);
			}
						
		}
	}
	
	/**
	 * Asks the server to remove the driver-taxi from its queue with a fixed MODO of 1, then
	 * reports the result on MainActivity.
	 */
	private class ConsumirSalirPista extends AsyncTask<String, Void, String> {

		String estado = "";
		/**
		 * Defaults to the generic query error, which is what the user sees if the request or
		 * parsing fails.
		 */
		String mensaje = context.getString(R.string.errorConsulta);

		@Override
		protected String doInBackground(String... params) {

			try {
								
				String idConductorTaxi = params[0];
				JSONObject paramsJson = new JSONObject();
				paramsJson.put("CONDUCTOR_TAXI_ID", idConductorTaxi);
				paramsJson.put("MODO", "1");				
				JSONObject objSend = new JSONObject();
				objSend.put("METHOD", "eliminarConductorCola");
				objSend.put("PARAMS", paramsJson);
				
				StringEntity entity = new StringEntity("data="
						+ URLEncoder.encode(objSend.toString(), "UTF-8"));
				httpPost.setEntity(entity);
				httpPost.setHeader("content-type",
						"application/x-www-form-urlencoded");
				HttpResponse response = httpClient.execute(httpPost);
				StringBuilder result = inputStreamToString(response.getEntity()
						.getContent());
				
				JSONObject objJson = new JSONObject(result.toString());
				JSONObject resultJson = (JSONObject) objJson.get("RESULT");
				estado = resultJson.getString("ESTADO");
				// Read last, so a reply with ESTADO but no MENSAJE keeps the default text while
				// estado holds the server's value.
				mensaje = resultJson.getString("MENSAJE");
				
			} catch (ClientProtocolException e) {
				Log.w("Exception", e.toString());
			} catch (IOException e) {
				Log.w("Exception", e.toString());
			} catch (Exception e) {
				Log.w("Exception", e.toString());
			}
			return null;
		}

		/**
		 * Replaces the activity's dialog field with a new non-cancellable dialog, dismissed only
		 * in onPostExecute.
		 */
		@Override
		protected void onPreExecute() {
			((MainActivity)context).dialog = new ProgressDialog(context);
			((MainActivity)context).dialog.show();
			((MainActivity)context).dialog.setCancelable(false);
			((MainActivity)context).dialog.setMessage("Saliendo de Pista...");
		}

		@Override
		protected void onPostExecute(String result) {
			
			if (((MainActivity)context).dialog != null
					&& ((MainActivity)context).dialog.isShowing()) {
				((MainActivity)context).dialog.dismiss();
			}
			
			// On success a fixed text is shown. Otherwise the server's MENSAJE is shown, which is
			// the query error when the request itself failed.
			if(estado.equals("TRUE")){
				((MainActivity)context).mensajeErrorConsulta("Eliminado de la pista correctamente");
			}else{
				((MainActivity)context).mensajeErrorConsulta(mensaje);
			}
						
		}
	}
	
}
