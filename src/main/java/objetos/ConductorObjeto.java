package objetos;

/**
 * The driver returned by loginConductor, with the user and password that logged in.
 */
public class ConductorObjeto {

	public String id;
	public String numDocumento;
	public String nombreCompleto;
	public String correo;
	public String numTelefono;
	public String urlFoto;
	public String activo;
	public String grupoId;
	public String nombreGrupo;
	public String descripcionGrupo;
	public String ciudadGrupo;
	public String estadoGrupo;
	public String taxiConductorID;
	public String user;
	public String pass;
}
