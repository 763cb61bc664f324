/*
 * Renders a checkbox component. designJsObject prints one line with position, size, description,
 * current value and the checked and unchecked values. innerHTML resends the current value for
 * database-bound components, and getGridShowValue encodes the box state for a grid cell. Show
 * values are trimmed so that comparisons with VALOR_CHECK and VALOR_UNCHECK are not thrown off by
 * surrounding spaces.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {

	private static final long serialVersionUID = 2769074306566322486L;
	/** the component this element was built for */
	private final WFRComponent com = component;

	@Override
	public String getOldShowValue() {
		//Default
		return super.getOldShowValue().trim();
	}
	
	@Override
	public String getShowValue() {		
		//Default
		return super.getShowValue().trim();
	}
	
	@Override
	public void innerHTML(WFRPrintWriter writer, String fieldName) throws Exception {
		// Only database-bound checkboxes send a refreshed value. Other checkboxes print nothing
		// here.
		if (com.isDBAware())			
			out.println(a.a("")+com.getCode()+a.a("")+getJsShowValue()+a.a(""));
	}

	public HTMLCheckbox(HTMLInterface htmlInterface, WFRData data,
			WFRSystem system, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmlInterface, data, system, component, rs, out);
	}	
	
	public void designJsObject() throws Exception{
		StringBuilder line = new StringBuilder();
		line.append(a.a("")).append(com.getCode()).append(a.a(""));
		line.append(this.getClass().getSimpleName()).append(a.a(""));
		line.append(com.getForm().getSystem().getCode()).append(a.a(""));
		line.append(com.getForm().getCode()).append(a.a(""));
		line.append(com.getCode()).append(a.a(""));
		line.append(getX()).append(a.a(""));
		line.append(getY()).append(a.a(""));
		line.append(getWidth()).append(a.a(""));
		line.append(getHeight()).append(a.a(""));
		line.append(Functions.stringToJs(com.getDescription())).append(a.a(""));
		line.append(getJsShowValue()).append(a.a(""));
		line.append(com.getProperty(ComponentProperty.VALOR_CHECK)).append(a.a(""));
		line.append(com.getProperty(ComponentProperty.VALOR_UNCHECK)).append(a.a(""));	
		line.append(a.a(""));
		out.println(line);		
	}

	
	@Override
	public String getGridShowValue(HTMLElement grid, int row, int column) {
		// Tri-state code: 1 when the show value equals VALOR_CHECK and 0 when it equals
		// VALOR_UNCHECK, both ignoring case, and 2 otherwise. For example, with VALOR_CHECK "S" a
		// show value of "s" gives 1.
		int value = 2; //Inativo
		if (com.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(getShowValue()))
			value = 1;
		else if (com.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(getShowValue()))
			value = 0;
		return a.a("")+grid.getComponent().getCode()+		        
		       a.a("")+value+	    			       
		       a.a("")+a.a("")+Functions.stringToJs(com.getProperty(ComponentProperty.VALOR_CHECK))+
		       a.a("")+a.a("")+Functions.stringToJs(com.getProperty(ComponentProperty.VALOR_UNCHECK))+
		       a.a("")+com.getCode()+
		       a.a("")+getRow()+		  
		       a.a("")+getGridJSONProperties()+
		       a.a("");
	}
	
	/**
	 * Returns the current row of rs, or -1 when there is no result set or when getRow fails.
	 */
	public int getRow(){
		int wRow = -1;
		try{
			if (rs!=null)
			wRow = rs.getRow();
		}
		catch(Exception e){
			
		}
		return(wRow);
	}
}
