/*
 * Field holder for one taxi; LoginActivity reads id, placa and lateral.
 */
package objetos;

public class TaxiObjeto {

	public String id;
	public String lateral;
	public String placa;
	public String propietario;
	public String estado;
}
