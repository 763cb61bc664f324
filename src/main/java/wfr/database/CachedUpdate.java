package wfr.database;

import java.util.List;

import wfr.com.WFRForm;

/**
 * Esta classe representa uma atualizacao pendente ao banco de dados processada por um
 * {@link javax.sql.rowset.CachedRowSet CachedRowSet}
 */
public class CachedUpdate {

	public String procedure;
	
	public List coms;
	
	public boolean checkoutput;
	
	/**
	 * Lista com os campos da procedure de entrada
	 */
	public List fieldsIN;
	
	public WFRForm form;
	
	/**
	 * Valores
	 */
	public List values;
	
	/**
	 * Lista com os campos
	 */
	public List fields;
	
	/**
	 * Lista com os valores de entrada
	 */
	public List valuesIN;
	
	/**
	 * SQL executora destes grupos de atualizações
	 */
	public String SQL;
}
