package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import unnamed.a;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class WFRMetaData implements Comparable<WFRMetaData>, Cloneable,
		Serializable, WFRGridShowInterface {

	private String name = "", description = "", field = "", connectionKey = "";
	private ResultSet rs;
	private String SQL;
	private boolean wellformated=false;
	private String table="";
	private String realField = "";
	private static final long serialVersionUID = 5353193316999307296L;
	private int size=0;


	private WFRField dataField;
	private boolean gridshow = true;

	public String getConnectionKey() {
		return connectionKey;
	}

	public WFRMetaData(String name, String description, int len,
			String sqlStatement, ResultSet rs, String conn) {
		field = name;
		realField = name;
		this.description = description.replace('_', ' ');
		this.rs = rs;
		connectionKey = conn;

		len = len * 9;
		if (len > 160)
			len = 160;
		this.size=len;
		SQL = sqlStatement;
		processField();
		this.rs = null;

		if (dataField != null) {
			if (dataField.getDataType().getSQLType() == Types.DATE)
				size = 60;
			else if (dataField.getDataType().getSQLType() == Types.TIMESTAMP)
				size = 100;
		}

	}

	public int getGridWidth() {
		return size;
	}

	public boolean isTime() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isTime();
		return ret;
	}
	
	public boolean isBooolean() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isBoolean();
		return ret;
	}	
	
	
	
	public boolean isDate() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isDate();
		return ret;
	}
	public String getTable() {
		return table;
	}

	
	public void setGridField(String value) {
		name = value;
	}

	public void setGridShow(boolean show) {
		gridshow = show;
	}

	public String getGridField() {
		return name;
	}

	public String getConnectionKeyAndTable() {

		if (connectionKey != null && connectionKey.trim().length() != 0
				&& !connectionKey.trim().equalsIgnoreCase(""))
			return connectionKey + "" + table;
		return table;
	}

	public WFRMetaData(String name, String description, int len,
			String sqlStatement, ResultSet rs) {
		this(name, description, len, sqlStatement, rs, null);
	}

	public String getDataTypeAsString() {
		String tipo = "";
		if (isInteger())
			tipo = "";
		else if (isDouble())
			tipo = "";
		else if (isBooolean())
			tipo = a.a("0P\".K\u008bû\u0015\u00000ü\u0011<¿î:*VBqö");
		else if (isTimestamp())
			tipo = a.a("Ò{mÔ¦-¨7+ft");
		else if (isDate())
			tipo = a.a("0P\".K\u008b");
		return tipo;
	}

	public boolean isWellFormated() {
		return wellformated;
	}
	
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	public String getField() {
		return field;
	}

	public int compareTo(WFRMetaData other) {
		return description.compareTo(other.getDescription());
	}

	public boolean isTimestamp() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isTimestamp();
		return ret;
		
	}

	public boolean isNumeric() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isNumeric();
		return ret;		
	}

	
	public boolean isDouble() {
		boolean ret = false;
		if (dataField!=null)
			ret = dataField.getDataType().isDouble();
		return ret;
		
	}

	public boolean getGridShow() {
		return gridshow;

	}

	public void setGridWidth(int value) {
		size = value;
	}

	public void setDataType(WFRSystem system, ResultSet rs) throws Exception {
		String table = WFRData.getTable(rs, field);
		WFRField f = system.getField(table, field);
		if (f == null) {
			WFRDataType dataType = new WFRDataType(WFRData.getIntDataType(rs,
					field), system);
			f = new WFRField(system, description, table, field, "",
					dataType); 
		} else
			f = f.cloneObj();
		if (f.getDataType() == null) {
			WFRDataType dataType = new WFRDataType(WFRData.getIntDataType(rs,
					field), system);
			f.setDataType(dataType);
		}
		f.getDataType().setSQLType(rs.findColumn(field), rs, system);
		dataField = f;
	}

	public WFRField getDataField() {
		return dataField;
	}

	public String getDescription() {
		return description;
	}

	public boolean isInteger() {
		boolean isInteger = false;
		if (dataField!=null)
		 isInteger = dataField.getDataType().isInteger();
		return isInteger;
	}

	public boolean isString() {
		boolean isString = true;
		if (dataField!=null) {
			isString = isString&&(!dataField.getDataType().isDate()&&!dataField.getDataType().isNumeric());
		}
		return isString;
	}
	
	public String getRealField() {
		return realField;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String toString() {
		return field;
	}

	// Finds this column's entry in the select list of the SQL to derive the
	// real field expression and its table
	private void processField() {
		try {

			int col = rs.findColumn(field) - 1;
			String sql = SQL.replaceAll(a.a("?/+"), a.a("+")).replaceAll((a.a("\u0001ì\u0006&bóWÙ")), a.a("")).replaceAll((a.a("&ØºDt")), a.a(""));
			
			List<String> items=Functions.stringToList(sql = sql.replaceAll(a.a(")j"), a.a("^z")).replaceAll(a.a("°ú"), a.a("/+")).replaceAll(a.a("Ü8"), a.a("?/+")),"\n");
				
			int pos = 0;
			while (pos < items.size()) {
				String statement=items.get(pos).trim();
				
				if (statement.endsWith(a.a("{"))) {
					statement = statement.substring(0, statement.length() - 1);
				}
				items.set(pos, statement);
				
				if ((statement.toUpperCase().startsWith("")||statement.startsWith(a.a("\u009f"))))  {
					items.remove(pos);
				} else if (statement.toUpperCase()
						.startsWith(a.a("¿k\u0011½pÀ±[\u0005\u001cvû"))) {
					items=items.subList(0,pos); 
					break;
				} else
					pos++;
			}

			int posis = -1;
			if (col < items.size()) {
				String statement=items.get(col).trim();
				
					if (!(statement.toUpperCase().endsWith(field.toUpperCase())
							|| statement.toUpperCase().endsWith(a.a("N\u009a")+field.toUpperCase()
								+a.a("ò­"))
								|| statement
							.toUpperCase().endsWith(a.a("ò¥")+field.toUpperCase()+a.a("§Ù")) ||
								statement
							.toUpperCase().endsWith(""+field.toUpperCase()+a.a("")))) {


					wellformated=false; 
				}
				else {
					
					
					posis=statement.toUpperCase().lastIndexOf(a.a("©\u001d"));
					
					if (posis!=-1) 
						realField=statement.substring(0,posis).trim();
					else
					realField=statement.trim();
					wellformated=true;
				}	


			}

		} catch (Exception e) {
		}

		if (realField.length()>0 && realField.indexOf(a.a("Kå"))==-1) {
			List<String> items=Functions.stringToList(realField,a.a("V"));
			if (items.size()==2)
				table=items.get(0);
			else
			if (items.size()==3) {
				table=items.get(0) +a.a(".")+items.get(1);
			}
		}
			
		name = field;

	}

}
