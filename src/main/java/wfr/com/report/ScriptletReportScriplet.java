/*
 * Provides value formatting and single-row query lookups that JasperReports report expressions can
 * call. Each typed masked method wraps its value in a Variant and passes it to getMasked together
 * with the matching Variant type constant. getString and getResultSet run a query over the
 * connection taken from a report parameter, move to its first row, and keep the open ResultSet in
 * resultSetMap under the exact SQL text. Later calls with the same SQL therefore read other
 * columns of that same row without querying again. getBinaryStream copies a column into memory
 * once and rewinds that copy on each reuse.
 */
package wfr.com.report;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import unnamed.a;

public class ScriptletReportScriplet extends JRDefaultScriptlet {

	/**
	 * Keys join the SQL hash code and the field name, so hash 12345 with field FOTO gives
	 * "12345FOTO".
	 */
	private final Map<String, InputStream> streamMap = new HashMap<String, InputStream>();
	private final Map<String, ResultSet> resultSetMap = new HashMap<String, ResultSet>();
	
	public String getStringMasked(String value, String mask){
		Variant var = new Variant();
		var.setString(value);
		return getMasked(var, mask, Variant.STRING);
	}
	
	public InputStream getBinaryStream(String sql, String field) throws JRScriptletException{
		try{
			InputStream is = streamMap.get(sql.hashCode() + field);
			if(is == null){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream binaryStream = getResultSet(sql).getBinaryStream(field);
				// Copies one byte per read call until read returns -1 at the end of the column
				// data.
				int actual = binaryStream.read();
				while(actual != -1){
					baos.write(actual);
					actual = binaryStream.read();
				}
				is = new ByteArrayInputStream(baos.toByteArray());
				streamMap.put(sql.hashCode() + field, is);
				// The mark sits at offset 0, and its read limit is the full length, so reset can
				// always go back to the start even after a full read.
				is.mark(is.available());
			}else{
				// A previous caller may have consumed the shared stream, so it is rewound to its
				// start before it is handed out again.
				is.reset();
			}
			return is;
		}catch(SQLException e){
			throw new JRScriptletException(e.getMessage());
		}catch (IOException e) {
			throw new JRScriptletException(e.getMessage());
		}
	}
	
	public String getTimestampMasked(Timestamp value, String mask){
		// Rewrites the mask with two regex replacements before formatting.
		mask = (mask = mask.replaceAll(a.a(""), a.a(""))).replaceAll(a.a(""), a.a(""));
		Variant var = new Variant();
		var.setTimestamp(value);
		return getMasked(var, mask, Variant.TIMESTAMP);		
	}

	public String getDateMasked(Date value, String mask){
		mask = (mask = mask.replaceAll(a.a(""), a.a(""))).replaceAll(a.a(""), a.a(""));
		Variant var = new Variant();
		var.setDate(value);
		String date = getMasked(var, mask, Variant.DATE);
		// Strips three substrings from the formatted date, then trims the surrounding whitespace.
		return date.replace(a.a(""), "").replace(a.a(""), "").replace(a.a(""), "").trim();		
	}

	public String getString(String sql, String field) throws JRScriptletException{
		try{
			ResultSet rs = resultSetMap.get(sql);
			if(rs == null){
				Connection con = (Connection)getParameterValue(a.a(""));
				rs = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
				// Only the first row is read, and the cursor is never moved again while cached.
				rs.next();
				resultSetMap.put(sql, rs);
			}
			return rs.getString(field);
		}catch(SQLException e){
			throw new JRScriptletException(e.getMessage());
		}
	}

	public String getDoubleMasked(Double value, String mask){
		Variant var = new Variant();
		var.setDouble(value);
		return getMasked(var, mask, Variant.DOUBLE);
	}

	public String getIntegerMasked(Integer value, String mask){
		Variant var = new Variant();
		var.setInt(value);
		return getMasked(var, mask, Variant.INT);
	}
	
	/**
	 * Prints a few sample formatting results to standard output.
	 */
	public static void main(String[] args) {
		System.out.println(a.a(""));
		ScriptletReportScriplet s = new ScriptletReportScriplet();
		System.out.println(s.getStringMasked(a.a(""), a.a("")));
		System.out.println(s.getDoubleMasked(Double.valueOf(157777454.454), a.a("")));
		System.out.println(s.getDateMasked(new Date(0), a.a("")));
	}
	
	public String getTimeMasked(Time value, String mask){
		mask = (mask = mask.replaceAll(a.a(""), a.a(""))).replaceAll(a.a(""), a.a(""));
		Variant var = new Variant();
		var.setTime(value);
		return getMasked(var, mask, Variant.TIME);
	}
	
	/**
	 * With an empty mask, the Variant's own toString text is used, and a null result becomes "".
	 */
	private String getMasked(Variant var, String mask, int type){
		String formatted = var.toString();
		if(mask.length() > 0){
			VariantFormatStr format = new VariantFormatStr(mask, type, new Locale(a.a(""), a.a("")));
			formatted = format.format(var);
		}
		return formatted == null ? "" : formatted;
	}
	
	/**
	 * Shares resultSetMap with getString, so text and binary reads of the same SQL use one query.
	 */
	private ResultSet getResultSet(String sql) throws JRScriptletException{
		try{
			ResultSet rs = resultSetMap.get(sql);
			if(rs == null){
				Connection con = (Connection)getParameterValue(a.a(""));
				rs = con.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY).executeQuery(sql);
				rs.next();
				resultSetMap.put(sql, rs);
			}
			return rs;
		}catch(SQLException e){
			throw new JRScriptletException(e.getMessage());
		}
	}
}
