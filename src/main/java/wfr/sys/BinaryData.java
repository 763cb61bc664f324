package wfr.sys;

import java.io.File;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import wfr.util.Functions;

/**
 * Conteúdo binário (BLOB, imagem, arquivo) de campos de formulário, guardado
 * por chave (campo + formulário) enquanto o registro não é gravado.
 */
public class BinaryData implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> values = new HashMap<String, Object>();

	public boolean existsBytes(String key) {
		return values.containsKey(key);
	}

	public Object getObject(String key) {
		return values.get(key);
	}

	public void setBytes(String key, byte[] bytes, ResultSet rs, String field) throws Exception {
		values.put(key, bytes);
	}

	public void setBytes(String key, File file, ResultSet rs, String field) throws Exception {
		values.put(key, Functions.getBytesFromFile(file.getAbsolutePath()));
	}

	/**
	 * Guarda o valor que o campo tem no registro corrente.
	 */
	public void setBytesFromResultSet(String key, ResultSet rs, String field) throws Exception {
		Object value = rs.getObject(field);
		if (value instanceof Blob) {
			Blob blob = (Blob) value;
			value = blob.getBytes(1, (int) blob.length());
		} else if (value instanceof Clob) {
			Clob clob = (Clob) value;
			value = clob.getSubString(1, (int) clob.length());
		}
		values.put(key, value);
	}

	/**
	 * Escreve o valor guardado no campo do registro corrente.
	 */
	public void updateResultSet(String key, ResultSet rs, String field) throws Exception {
		Object value = values.get(key);
		if (value == null) {
			rs.updateNull(field);
		} else if (value instanceof byte[]) {
			rs.updateBytes(field, (byte[]) value);
		} else {
			rs.updateObject(field, value);
		}
	}

	public void removeBytes(String key) {
		values.remove(key);
	}

	/**
	 * Descarta o valor guardado, que não será mais gravado nem restaurado.
	 */
	public void rollBack(String key) {
		values.remove(key);
	}

	/**
	 * Grava os bytes num arquivo temporário e devolve o seu caminho completo.
	 */
	public static String generateFullFile(byte[] bytes, String sufix) throws Exception {
		File file = Functions.generateTempFile("bin", sufix);
		Functions.saveBytesToFile(bytes, file);
		return file.getAbsolutePath();
	}
}
