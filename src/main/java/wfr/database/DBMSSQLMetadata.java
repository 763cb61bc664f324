package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;

public class DBMSSQLMetadata extends DBMetadata implements Serializable {

	private static final long serialVersionUID = 6282880415437558374L;
	private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLProcedure>();
	private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);

	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureOUTFields(java.lang.String)
	 */
	@Override
	public List<String> procedureOUTFields(String procedure) {
		if(procedureExists(procedure)){
			return procedures.get(procedure).OUT;
		}else{
			return Collections.<String>emptyList();
		}
	}
	
	
	@Override
	public void setConnection(DBConnection con){
		super.setConnection(con);
		ResultSet procedureRows = null;
		try{
			try{
				procedureRows = con.getResultSet(a.a(""));
				while(procedureRows.next()){
					DBMSSQLProcedure pItem = new DBMSSQLProcedure();
					ResultSet fields = null;
					try{
						fields = con.getResultSetParameterized(a.a(""), procedureRows.getLong(a.a("")));
						while(fields.next()){
							// descarta o primeiro caractere do nome do parâmetro
							String item = fields.getString(a.a("")).substring(1);
							if(fields.getBoolean(a.a(""))){
								pItem.OUT.add(item);
							}else{
								pItem.IN.add(item);
							}
						}
					}finally{
						DBConnection.close(fields);
					}
					this.procedures.put(procedureRows.getString(a.a("")), pItem);
				}
			}finally{
				DBConnection.close(procedureRows);    
			}
		}catch(Exception e){
			logger.error("", "", e);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureExists(java.lang.String)
	 */
	@Override
	public boolean procedureExists(String procedure) {
		return procedures.containsKey(procedure);
	}


	/**
	 * Metodo Responsavel por verificar a exitencia de Dados de acordo com o formato do banco de dados, ou seja, 
	 * cada banco tem suas variações caso este metodo seja sobreescrito significa que a engine de banco nao possui
	 * suporte a sintaxe Comum SQL92, entao seria necessario adaptar.
	 * @param rs ResultSet
	 * @return boolean
	 */
	public static boolean hasData(ResultSet rs){
		try {
			if(rs instanceof WFRResultSet){
				return rs.getRow() != 0;
			}else{
				rs.getObject(1);
				return true;				
			}
		} catch (Exception e) {

		}
		return false;
	}


	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#procedureINFields(java.lang.String)
	 */
	@Override
	public List<String> procedureINFields(String procedure) {
		if(procedureExists(procedure)){
			return procedures.get(procedure).IN;
		}else{
			return Collections.<String>emptyList();
		}
	}
	
	/* (non-Javadoc)
	 * @see wfr.database.DBMetadata#suportEmptyINSERT()
	 */
	@Override
	public String suportEmptyINSERT() {
		return a.a("");
	}
	
	private class DBMSSQLProcedure implements Serializable {
		private static final long serialVersionUID = -6176985634673561102L;
		public List<String> IN = new ArrayList<String>();
		public List<String> OUT = new ArrayList<String>();
	}
}
