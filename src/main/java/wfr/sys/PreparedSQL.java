/*
 * Turns SQL with named parameters into text with placeholders plus a parallel list of values to
 * bind. create collects the names through WFRData.getParams, replaces each one in the text and
 * fills values with nulls, so index i of values belongs to index i of params. The constructors
 * then fill values from system constants, a result set or a form's cached values. getSQL and
 * getValues give the rewritten text and the values in parameter order.
 */
package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

public class PreparedSQL
{
	
	/**
	 * Matched case-insensitively; the component name is read from one of capture groups 1 to 4.
	 */
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""),Pattern.CASE_INSENSITIVE);

	private WFRData data;
	private String SQL;
	private List<String> params = new ArrayList<String>();
	private List<Object> values = new ArrayList<Object>();
	/**
	 * Returns the first non-null group among 1 to 3, otherwise group 4, which may be null.
	 */
	private String getComponentName(Matcher 	matcher)
	{
        String name = matcher.group(1);
        if (name!=null)
        {
        	return name;
        }
        name = matcher.group(2);
        if (name!=null)
        {
            return name;
        }
        name = matcher.group(3);
        if (name!=null)
        {
            return name;
        }
        name = matcher.group(4);
        return name;
		
	}

	public boolean hasWherePlaceHolder() {
		  return (SQL.indexOf(a.a("")) >= 0);

	}
	
	
	public void setSQL(String sql)
	{
		SQL = sql;
	}
	
	public String getMainTable()
	{
		return WFRData.getMainTable(SQL);
	}
	public void create(String asql)
	{
		List<String> tmpParams;
		// The copy below requires a non-null list from getParams.
		tmpParams = WFRData.getParams(asql);
		List<Object> tmpValues  = new ArrayList<Object>();
		
		int i;
		if (tmpParams!=null && tmpParams.size() >0)
		{
			//initialising values with null
			for (i=0; i<tmpParams.size(); i++)
			{
				tmpValues.add(null);
			}
		}
		List<String> params = new ArrayList<String>(tmpParams);
		// Sorting then reversing puts a name after every name that starts with it, e.g. AB is
		// replaced before A, so the shorter name cannot replace part of the longer one.
		Collections.sort(params);
		Collections.reverse(params);
		for (i=0; i<params.size(); i++)
		{
			// replaceAll treats the name as a regular expression and replaces every occurrence.
			asql = asql.replaceAll(""+params.get(i), a.a(""));
		}
		// Appends rather than replaces; calling create again adds parameters after the earlier
		// ones while SQL is overwritten.
		this.params.addAll(tmpParams);
		this.values.addAll(tmpValues);
		SQL = asql;
	}
	/**
	 * @param sql
	 */
	public PreparedSQL( String sql, WFRData data, WFRForm aForm, HttpServletRequest request) 
	throws Exception
	{
		this.data = data;
		create(sql);
		addValuesFromCache(data, aForm, request);
	}

	public boolean hasOrderPlaceHolder() {
		  return (SQL.indexOf(a.a("")) >= 0);

	}

	
	/**
	 * @param sql
	 */
	public PreparedSQL( String sql, WFRData data, HttpServletRequest request) 
	throws Exception
	{
		this.data = data;
		create(sql);
		// Fills values from system constants only, since no result set is given.
		addValuesFromResultSet(null, request);
	}
	
	public PreparedSQL( String sql) {
		// No data is set and no values are filled, so all values stay null.
		create(sql);
	}
	
	public String toString()
	{
		return SQL;
	}
	
	
	/**
	 * @param sql
	 */
	public PreparedSQL( String sql, WFRData data) 
	throws Exception
	{
		this.data = data;
		create(sql);
		addValuesFromResultSet(null, null);
	}
	
	/**
	 * @param sql
	 * @param resultSet
	 * @param request
	 */
	public PreparedSQL( String sql, WFRData data, ResultSet resultSet, HttpServletRequest request) 
	throws Exception
	{
		this.data = data;
		create(sql);
		addValuesFromResultSet(resultSet, request);
	}
	/**
	 * Names matching COMPONENT_PATTERN or starting with either code prefix become system
	 * constants; other names are read from the result set column of the same name. Without data
	 * only the result set is used, and unresolved entries keep null.
	 */
	public void addValuesFromResultSet( ResultSet resultSet, HttpServletRequest request) 
	throws Exception
	{
		String CODE_BEGIN	   = a.a("");
		String CODE_BEGIN_SQ	   = a.a("");
		for (int i=0; i<params.size(); i++)
		{
			String parmName = params.get(i);
			if (data!=null)
			{
                Matcher matcher = COMPONENT_PATTERN.matcher(parmName); 
                if (matcher.find())
                {
                	String compName = getComponentName(matcher);
                	Object sysConst = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("")+compName, request);
                	values.set(i,sysConst);
                }
                else if (parmName.startsWith(CODE_BEGIN)
                ||      parmName.startsWith(CODE_BEGIN_SQ))
                {
                    // Strips both prefix markers and turns each underscore into a colon before the
                    // constant lookup.
                    parmName =parmName.replace(a.a(""), ""); 
                    parmName =parmName.replace(a.a(""), "");
                    parmName =parmName.replace('_', ':');
                    
                    Object sysConst = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), parmName, request);
                    values.set(i,sysConst);
                }
				else if (resultSet!=null )
				{
					// When data reports no data for the result set, the value is set to null
					// rather than read.
					if (data.hasData(resultSet))
					{
						values.set(i,resultSet.getObject(params.get(i)));
					}
					else
					{
						values.set(i,null);
					}
				}
			}
			else if (resultSet!=null )
			{
				values.set(i,resultSet.getObject(params.get(i)));
			}
		}

	}
	/**
	 * Resolves constants the same way, but every other parameter takes the form's cached value,
	 * using the data argument rather than the field.
	 */
	public void addValuesFromCache( WFRData data, WFRForm aForm, HttpServletRequest request) 
	throws Exception
	{
		String CODE_BEGIN	   = a.a("");
		String CODE_BEGIN_SQ	   = a.a("");
		for (int i=0; i<params.size(); i++)
		{
			String parmName = params.get(i);
            Matcher matcher = COMPONENT_PATTERN.matcher(parmName); 
            if (matcher.find())
            {
            	String compName = getComponentName(matcher);
            	Object sysConst = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("")+compName, request);
            	values.set(i,sysConst);
            }
            else if (parmName.startsWith(CODE_BEGIN)
            ||      parmName.startsWith(CODE_BEGIN_SQ))
            {
                parmName =parmName.replace(a.a(""), ""); 
                parmName =parmName.replace(a.a(""), "");
                parmName =parmName.replace('_', ':');
                Object sysConst = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), parmName, request);
                values.set(i, sysConst);
            }
			else
			{
				values.set(i,data.getCachedValue(aForm, params.get(i)));
			}
		}

	}
	/**
	 * @return Returns the sQL.
	 */
	public String getSQL() {
		return SQL;
	}
	
	/**
	 * @return Returns the values.
	 */
	public List<Object> getValues() {
		// Returns the live list, so a caller's changes affect this object.
		return values;
	}
	}
