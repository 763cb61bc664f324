package wfr.database;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class CachedResultSet extends WFRResultSet {
	
	private HashMap<Object, WFRFormData> updates = new HashMap<Object, WFRFormData>();
	private static final long serialVersionUID = 1L;
	private List<Object> ucache = new ArrayList<Object>();//cache de atualizacoes postergadas
	private boolean docache = false;
	private static Logger logger = Logger.getLogger(CachedResultSet.class);
	
	/**
	 * Método responsável por inserir um registro no resultset em memória e
	 * marcá-lo para inserção posterior no banco. Retorna true caso tenha sido
	 * bem sucedido ou false caso contrário
	 * 
	 * @param formData WFRFormData
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean cacheInsert(WFRFormData formData) throws SQLException {
		boolean inseriu = false;
		ResultSet newline = null;
		if ( (newline = new InsertResultSet(this)) != null) {
			CachedRowSetImpl2 nc = new CachedRowSetImpl2();
			nc.populate(newline);
			if (nc.size() == 1) { //inseriu um registro?
				int prevIndex = cache.indexOf(rs);//guarda o indice da linha insert de antes (deve ser a ultima)
				if (prevIndex == cache.size() - 1) {//insert no final ou posição anterior?
					
					cache.add(nc);//insert no final
				}
				else { 
					cache.add(prevIndex + 1, nc);//insert na posição anterior
				}

				rs.moveToCurrentRow();
				if (page() < cache.size() - 1) {
					// página atual não é a última. . precisa adicionar no final
					page++;
				}
				rs = nc;
				rs.next();
				inseriu = true;
				ucache.add(rs);//marca a linha para ser atualizada no BD
				updates.put(rs, formData);//define esta linha para atualizar formData
				
				checkCacheContent();
				//preparando a próxima pendencia
				this.storeRow();
				logger.info("SYSTEM", "", a.a("") + formData.getSQL());

			}
		}
		return inseriu;
	}

	public boolean doCache(){
		return docache;
	}

	/**
	 * Sobrecarrega o método {@link ResultSet#deleteRow() deleteRow} para
	 * remover inserts pendentes.
	 *
	 * @throws SQLException
	 */
	@Override
	public void deleteRow() throws SQLException {
		ucache.remove(rs);
		updates.remove(rs);
		super.deleteRow();
	}

	// remove e fecha as páginas vazias do cache
	private void checkCacheContent() {
		for (int i = 0; i < cache.size(); i++) {
			if (cache.get(i).size() <= 0) {
				ResultSet rsa = cache.get(i);
				try {
					cache.remove(rsa);
					i--;
				}
				finally {
					DBConnection.close(rsa);
				}
			}
		}
	}

	public CachedResultSet(String SQL, DBConnection con, int type,
						   int concurrency, int rstype) throws Exception {
		super(SQL, Collections.emptyList(), con, type, concurrency, rstype, null);
	}

	public boolean refreshRow(List<WFRMetaData> fields, WFRData data, String field, HttpServletRequest request) throws Exception {
		boolean ok = false;

		ResultSet origem = getRow(fields, data, field, request);
		if (origem != null && origem.next()) {
			int i = 1;
			while (i <= origem.getMetaData().getColumnCount()) {
				this.updateObject(i, origem.getObject(i));
				i++;
			}
			ok = true;
		}

		return ok;
	}

	public void updateSQLInsert(WFRFormData formData){
		updates.put(rs, formData);
		logger.info("SYSTEM", "", a.a("") + formData.getSQL());
		for(int i = 0; i < formData.getValues().size(); i++){
			logger.info("SYSTEM", "", (i + 1) + a.a("") + formData.getValues().get(i));
		}
	}

	public boolean isCached(){
		return !ucache.isEmpty();
	}
	
	public CachedResultSet(String sql, List<Object> fields,
						   DBConnection con, int type, int concurrency,
						   int rstype)
		throws Exception {
		super(sql, fields, con, type, concurrency, rstype, null);
	}

	/**
	 * Método privado responsavél por recuperar a linha de origem correspondente au registro atual
	 * @param fields List
	 * @param data WFRData
	 * @param field String
	 * @param request javax.servlet.http.HttpServletRequest
	 * @return ResultSet
	 */
	private ResultSet getRow(List<WFRMetaData> fields, WFRData data, String field, HttpServletRequest request) {

		ResultSet ret = null;
		try {
			if (data.hasData(this)) {
				boolean ok = true;
				Criteria c = new Criteria();
				for (int i = 0; i < fields.size(); i++) {
					c.addItem(fields.get(i).getRealField(), fields.get(i), WFRData.SEARCH_TYPE_EQUAL_NUMERIC);
				}
				if (ok) {
					ret = data.search(this, field, c, "AND", true, null,
									  2,
									  con,
									  request);
				}
			}

		} catch (Exception e) {
			ret = null;
		}

		return ret;
	}

	/**
	 * Método responsável por inserir um registro no resultset em memória, após
	 * avaliar a existência de dados. Em casos positivos, este método insere os
	 * dados anteriormente digitados e retorna true caso tenha sido bem sucedido
	 * ou false caso contrário
	 *
	 * @param fields List
	 * @param data WFRData
	 * @param field String
	 * @return boolean
	 * @throws SQLException
	 */
	public boolean insertRow(List<WFRMetaData> fields, WFRData data, String field) throws SQLException {
		boolean inseriu = false;
		ResultSet newline = null;
		boolean ok = true;
		for (int i = 0; i < fields.size(); i++) {
			try {
				if (getObject(fields.get(i).toString()) == null) {
					ok = false;
				}
			} catch (Exception e) {
				ok = false;
			}
		}
		if (ok && (newline = new InsertResultSet(this)) != null) {
			CachedRowSetImpl2 nc = new CachedRowSetImpl2();
			nc.populate(newline);
			if (nc.size() == 1) {
				int prevIndex = cache.indexOf(rs);
				if (prevIndex == cache.size() - 1) { //insert no fim?
					cache.add(nc);
				}
				else { //insert no meio?
					cache.add(prevIndex + 1, nc);
				}
				rs.moveToCurrentRow();
				if (rs.size() == 0) {
					rs.close();
					cache.remove(rs);
				}
				else {
					page++;
				}
				rs = nc;
				rs.next();
				inseriu = true;
				checkCacheContent();
				//preparando a próxima pendencia
				this.storeRow();
				Map inserts = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 0; i < fields.size(); i++) {
					inserts.put(fields.get(i).getField(),
							rs.getString(fields.get(i).getField())); //pega do RS insersor
				}
				if (inserts.size() > 0) {
					ignoreInserted( inserts);
				}
			}
		}
		return inseriu;
	}

	public void setDoCache(boolean b){
		docache = b;
	}

	/**
	 * Aplica a execução no DB dos inserts pendentes
	 *
	 * @param con
	 *            DBConnection
	 * @param out
	 *            PrintWriter
	 * @throws Exception
	 */
	public void applyCachedUpdates(DBConnection con, PrintWriter out) throws Exception {
		Object[] dc = ucache.toArray();
		for(int i = 0; i < dc.length; i++){
			if(cache.contains(dc[i])){
				WFRFormData data = updates.get(dc[i]);
				data.setPrintWriter(out);
				PreparedStatement ps = null;
				StringBuffer parametros = new StringBuffer();
				data.executeTrigger("_BEFORE_INS", false);
				data.executeRule("Antes de Inserir", false);
				parametros.append(data.getInsertSQL());
				try {
					ps = this.con.getConnection().prepareStatement(data.getInsertSQL());
					data.setParams(ps, parametros);
					logger.info("SYSTEM", "", a.a(""), parametros.toString());
					con.execStatement(ps);
				} finally {
					DBConnection.close(ps);
				}
				data.executeRule("Depois de Inserir", false);
			}
		}
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		super.moveToInsertRow();
	}

	public void cleanCachedUpdates(){
		ucache.clear();
		updates.clear();
	}

	public void setNullAutoincValues(){
		try {
			for(int i = 1; i <= getMetaData().getColumnCount(); i++){
				if(getMetaData().isAutoIncrement(i)){
					updateNull(i);
				}
			}
		} catch (Exception e) {
		}
	}
}
