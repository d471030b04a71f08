package objetos;

/**
 * One of the driver's last trips, as listarServiciosTaxista returns it.
 */
public class RecorridoObjeto {

	public String id;
	public String fecha;
	public String direccion;
	public String referencia;
	public String nombre;
	public String telefono;
	public String tipo;
}
