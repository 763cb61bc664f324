/*
 * Holds named criteria values under a join type, parsed from a link string and optionally resolved
 * against a result set, a form's request parameters or form metadata. parseLink strips a leading
 * join prefix, splits the rest on ';' into key/value tokens, and uses a trailing marker on each
 * value to choose its parsed type. The parseValues overloads then replace string values that name
 * columns or components with live values. toString rebuilds a text form, which equals and
 * compareTo both use. Under the ignore-null join type, keys whose value is null are left out of
 * iteration, size and the text form.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.util.Functions;

public class Criteria
implements Comparable<Criteria>, Serializable {
    private static final long serialVersionUID = -6519269293656705280L;
    /**
     * Maps each key to its item; being a HashMap, iteration and therefore the text form follow
     * hash order, not insertion order.
     */
    private HashMap<String, CriteriaItem> criteria;
    /**
     * Holds one of the JOIN_TYPE constants; it starts as AND and only extractJoinType changes it,
     * while a link is parsed.
     */
    private int joinType;
    /**
     * Shared instance made by the no-argument constructor, so it starts with no items and the AND
     * join type.
     */
    public static final Criteria BLANK_CRITERIA = new Criteria();
    public static final int JOIN_TYPE_OR = 2;
    public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""));
    /**
     * Only the accessors read or write this flag after construction; nothing else here sets it.
     */
    private boolean emptyData;
    public static final int JOIN_TYPE_AND = 1;
    public static final int JOIN_TYPE_IGNORE_NULL = 3;
    
    
    /**
     * Gives the flag text that toString puts first for non-AND join types; each guarded return
     * ends its case, so no case falls through.
     */
    public String getJoinTypeFlag()
    {
        switch (joinType)
        {
            case JOIN_TYPE_AND:if (1==1) return a.a("");
            case JOIN_TYPE_OR:if (1==1) return a.a("");
            case JOIN_TYPE_IGNORE_NULL:
            	if (1==1) return a.a("");
        }
        return a.a("");
    }


	public Iterator<String> getKeys()
	{
		// Ignore-null mode iterates a freshly built list of keys with non-null values; other modes
		// iterate the map's live key set.
		if (joinType == JOIN_TYPE_IGNORE_NULL)
		{
			return getKeyList().iterator();
		}
		return criteria.keySet().iterator();
	}


	public boolean isEmptyData()
	{
		return emptyData;
	}


	/**
	 * Overloads rather than overrides Object.equals, comparing text forms, so same keys and values
	 * in the same iteration order are equal; a call with an Object-typed argument uses
	 * Object.equals instead, and a null argument throws NullPointerException.
	 */
	public boolean equals(Criteria aco)
    {
    	return toString().equals(aco.toString());
    }
    
    /**
     * The link must be parsed first, since parseValues only resolves items that parseLink created.
     */
    public Criteria(String s, ResultSet resultset, WFRData data, HttpServletRequest httpservletrequest, boolean checkEmpty)
    throws
    Exception
    {
        criteria = new HashMap<String, CriteriaItem>();
        joinType = JOIN_TYPE_AND;
        emptyData = false;
        parseLink(s);
        parseValues(resultset, data, httpservletrequest, checkEmpty);
    }
    
    public Criteria()
    {
        criteria = new HashMap<String, CriteriaItem>();
        joinType = JOIN_TYPE_AND;
        emptyData = false;
    }

    public void addItem(String name, Object obj)
    {
        // Items added this way get type code 15.
        criteria.put(name, new CriteriaItem(obj, 15));
    }

/**
 * Non-static inner class, so each item belongs to an enclosing Criteria instance.
 */
public class CriteriaItem implements Serializable
{
	public Object value;
	public int type;

	public CriteriaItem(Object obj, int i)
	{
		value = obj;
		type = i;
	}
	public boolean isNull()
	{
		return value==null;
	}
	
	/**
	 * Null renders as an empty string, which parseLink reads back as null; other values get a
	 * suffix chosen by runtime class, tested in the order Long, Double, Boolean, Timestamp, Date.
	 */
	public String toString()
	{
		   if (value==null)
	        {
	        	return "";
	        }
	        else if (Functions.isLong(value))
	    	{
	        	return value.toString()+a.a("");
	    	}
	        else if (Functions.isDouble(value))
	    	{
	        	return  value.toString()+a.a("");
	    	}    
	        else if (Functions.isBoolean(value))
	    	{
	        	return value.toString()+a.a("");
	    	}     
	    	else if (isTimestamp(value))
		    {
	        	SimpleDateFormat simpledateformat = new SimpleDateFormat("");
	        	return simpledateformat.format(value)+a.a("");
		     }      
	        else if (isDate(value))
		    {
	        	SimpleDateFormat simpledateformat = new SimpleDateFormat("");
	        	return simpledateformat.format(value)+a.a("");
		     }    
	        else 
	        {
	        	return  value.toString();
	        }     

	}
}

    /**
     * Each entry is the key immediately followed by its item's text, entries separated by ';' with
     * none after the last.
     */
    public String toString()
    {
        Iterator<String> iterator = getKeys();
        StringBuffer stringbuffer = new StringBuffer();
        // The buffer is still empty here, so inserting at 0 just starts the text with the join
        // flag.
        if (joinType != JOIN_TYPE_AND)
        {
            stringbuffer.insert(0, getJoinTypeFlag() + a.a(""));
        }
        while (iterator.hasNext())
        {
            String s = iterator.next();
            stringbuffer.append(s + "" + criteria.get(s));
            if (iterator.hasNext())
            {
                stringbuffer.append(';');
            }
        }
        return stringbuffer.toString();
    }

    /**
     * In ignore-null mode the count is of non-null items only, rebuilt on each call.
     */
    public int size()
    {
    	if (joinType == JOIN_TYPE_IGNORE_NULL)
    	{
    		return getKeyList().size();
    	}
    	return criteria.size();
    }

    /**
     * Scans every item regardless of join type and returns true on the first value equal to obj;
     * null is never found.
     */
    public boolean hasValue(Object obj)
    throws Exception
    {
    	if (obj==null)
    	{
    		return false;
    	}
        for (Iterator<String> iterator = criteria.keySet().iterator(); iterator.hasNext();)
        {
            String s = iterator.next();
            CriteriaItem tmp;
            if ((tmp=getItem(s)).value!=null  && tmp.value.equals(obj))
            {
                return true;
            }
        }

        return false;
    }

    public void addItem(String name, Object obj, int type)
    {
        criteria.put(name, new CriteriaItem(obj, type));
    }
    
    /*
     * Replaces each column name held as a value with that column's value
     * from the result set; on failure the column name is kept.
     */
    public void parseValues(ResultSet resultset)
    throws
    Exception
    {
        // Items are changed in place and no keys are added or removed, so iterating the key set
        // while updating is allowed.
        for (Iterator<String> iterator = criteria.keySet().iterator(); iterator.hasNext();)
        {
            String s = iterator.next();
            CriteriaItem tmp;
            if ((tmp=getItem(s)).value!=null && tmp.value instanceof String)
            {
            String name = tmp.value.toString();
            try
            {
            	tmp.value= resultset.getObject(name);
                // A null from an auto-increment column becomes an AutoincValue, so the value can
                // be read later from the same result set.
                if (tmp.value==null)
                {
                    ResultSetMetaData resultsetmetadata = resultset.getMetaData();
                    if (resultsetmetadata.isAutoIncrement(resultset.findColumn(name)))
                    {
                    	tmp.value = new AutoincValue(name, resultset);
                    }
                } 
            }
            catch (Exception exception)
            {
            	// Any lookup failure, such as an unknown column, restores the original column
            	// name.
            	tmp.value = name;
            }
            }
        }
    }
    
    /**
     * @param resultset
     * @param data
     * @param request
     * @param checkEmpty if false, components missing from the request keep a component reference as value
     * @throws Exception
     */
    public void parseValues(ResultSet resultset, WFRData data, HttpServletRequest request, boolean checkEmpty)
    throws
    Exception
    {
        // A string value matching COMPONENT_PATTERN, with data and request given, is resolved
        // through the form named by a request parameter; any other string value is read as a
        // result set column.
        for (Iterator<String> iterator = criteria.keySet().iterator(); iterator.hasNext();)
        {

            String s = iterator.next();
            CriteriaItem tmp;
        	// Null and non-string values are skipped; the whole try block is the body of this if.
        	if ((tmp=getItem(s)).value!=null && tmp.value instanceof String)
        	try	{
	            String name = tmp.value.toString();
	            Matcher matcher = COMPONENT_PATTERN.matcher(name); 
	            if (matcher.find()
	            &&	data!=null
	            &&	request!=null
	            )
	            {
                    String compId = matcher.group(1);
                    // The form is looked up again for each matching item.
                    WFRForm form = data.getSystem().getForm(request.getParameter(a.a("")), data.connection()); 
                    if (form!=null)
                    {
	                	WFRComponent component = form.getComponentByName(compId);
	                	if (component!=null)
	                	{
	                		// With checkEmpty the request value is taken even when the parameter
	                		// is absent, giving null; without it, an absent parameter leaves a
	                		// reference string built from the component name and form GUID.
	                		if (checkEmpty || request.getParameterMap().containsKey(a.a("")+component.getCode()))
	                		{
	                			tmp.value = request.getParameter(a.a("")+component.getCode());	                    	
	                		}
	                		else
	                		{
		                		tmp.value = a.a("")+component.getName()+a.a("")+form.getGuid()+a.a("");
	                		}
	                		// An empty request value counts as null.
	                		if (tmp.value!=null && tmp.value.toString().length()==0)
	                		{
	                			tmp.value=null;
	                		}
	                	}
                    }
	            }
	            else
	            {
	            	tmp.value = resultset.getObject(name);
	            }
	            // Reached by both branches; if resultset is null or the name is not a column, the
	            // exception handler below leaves the value null.
	            if (tmp.value==null)
	            {
	            	ResultSetMetaData resultsetmetadata = resultset.getMetaData();
	            	if (resultsetmetadata.isAutoIncrement(resultset.findColumn(name)))
	            	{
	            		tmp.value = new AutoincValue(name, resultset);
	            	}
	            }
	            
        	}catch (Exception exception)
        	{
                // Unlike the one-argument overload, a failure clears the value rather than
                // restoring the name.
                tmp.value = null;
        	}
        }
    }


	/**
	 * Records the join type for a recognised prefix and drops it; 4, 5 and 13 are the lengths
	 * skipped for OR, AND and ignore-null. Without a known prefix the string comes back unchanged
	 * and joinType keeps its value.
	 */
	private String extractJoinType(String s)
    { 
        if (s.startsWith(a.a(""), 0))
        {
            joinType = JOIN_TYPE_OR;
            return s.substring(4);
        }
        if (s.startsWith(a.a(""), 0))
        {
            joinType = JOIN_TYPE_AND;
            return s.substring(5);
        }
        if (s.startsWith(a.a(""), 0))
        {
            joinType = JOIN_TYPE_IGNORE_NULL;
            return s.substring(13);
        } else
        {
            return s;
        }
    }

    /**
     * Ignore-null also joins with AND; it differs only in skipping null items in getKeys, size and
     * toString.
     */
    public String getJoinType()
    {
        switch (joinType)
        {
            case JOIN_TYPE_AND: if (1==1) return  "AND";
            case JOIN_TYPE_OR:  if (1==1) return  a.a("");
            case JOIN_TYPE_IGNORE_NULL : if (1==1) return "AND";
        }
        return "AND";
    }

    
    /*
     * Applies the data type of the matching form component to each criteria value.
     */
    public void updateFieldsType(WFRForm form) 
    throws
    Exception
    {
    	// Keys come from getKeys, so null items are skipped in ignore-null mode; only keys
    	// containing the separator are handled, using the text after its last occurrence as the
    	// field name.
    	Iterator<String> keys = getKeys();
    	int index = -1;
    	while (keys.hasNext())
    	{
    		String key = keys.next();
    		if ((index=key.lastIndexOf(a.a(""))) > -1)
    		{
    			String field = key.substring(index+1);
    			List<WFRComponent> comps = form.getComponentsByField(field);
	    		WFRComponent comp = null;
	    		WFRMetaData metaData = null;
	    		String dTypeName=null;
	    		CriteriaItem item = null;
	    		// Proceeds only when the field's first component has a first metadata entry with a
	    		// non-empty data type name and the item holds a string; otherwise the item is left
	    		// unchanged.
	    		if (!comps.isEmpty() && (comp=comps.get(0))!=null 
	    		&& comp.getMetaDatas()!=null && comp.getMetaDatas().length>0
	    		&& (metaData=comp.getMetaDatas()[0])!=null 
	    		&& (dTypeName=metaData.getDataTypeAsString()).length()>0
	    		&& (item = getItem(key)).value!=null && item.value instanceof String
	    		)
    			{
	                Matcher matcher = COMPONENT_PATTERN.matcher(item.value.toString()); 
	                if (matcher.find())
	                {
	                	// A component reference gets the data type name inserted by text
	                	// replacement; any other string is converted by the field's data type.
	                	item.value = item.value.toString().replace(a.a(""), a.a("")+dTypeName+a.a(""));
	                }
	                else if (metaData.getDataField()!=null && metaData.getDataField().getDataType()!=null )
	                {
	                	item.value = metaData.getDataField().getDataType().getUpdateObjectValue(item.value.toString());
	                }
					// The type code comes from the field's data type whenever one exists,
					// whichever branch ran above.
					if (metaData.getDataField()!=null && metaData.getDataField().getDataType()!=null )
					{
						item.type = metaData.getDataField().getDataType().getCode();
					}
					
    			}
    		}
    	}
    }
    
    /**
     * Builds AND criteria from the result set's current row, one item per metadata entry.
     */
    public Criteria(List<WFRMetaData> metas, ResultSet values)
	throws Exception
    {
        this.criteria = new HashMap<String, CriteriaItem>();
        this.joinType = JOIN_TYPE_AND;
        this.emptyData = false;
		for (Iterator<WFRMetaData> iterator =  metas.iterator(); iterator.hasNext();)
		{
			WFRMetaData metaData = iterator.next();
			// The key is the real field name but the value is read by the field name, with type
			// code 1; a repeated real field keeps the last value.
			this.criteria.put(metaData.getRealField(), new CriteriaItem(values.getObject(metaData.getField()),1));
		}
    }
    
    /**
     * Returns null for an unknown key; the callers here dereference the result, so they pass only
     * keys taken from the map.
     */
    public CriteriaItem getItem(String key)
    {
        return criteria.get(key);
    }

  
    public Criteria(String s)
	throws Exception
    {
        criteria = new HashMap<String, CriteriaItem>();
        joinType = JOIN_TYPE_AND;
        emptyData = false;
        parseLink(s);
    }
    
    /**
     * Split on ';', changed to newlines for Functions.stringToList; each token divides at the
     * first delimiter into key and value, and a token without it becomes a key with an empty
     * value.
     */
    private void parseLink(String s)
	throws Exception
    {
    	s = extractJoinType(s);
        int p = -1;
        
        s = s.replace(';', '\n');
        List tokens = Functions.stringToList(s,"\n");
        String delimiter = "";
        String token = "";
        for (int i = 0; i < tokens.size(); i++) {
            token = (String) tokens.get(i);
            String key = "";
            String value = "";
            if (-1 != (p = token.indexOf(delimiter))) {
                key = token.substring(0, p);
                value = token.substring(p + 1);
            } else {
                key = token;
            }
            // Tokens with an empty key are dropped.
            if (key.length() > 0) {
            	Object val = value;
                // An empty value means null; otherwise a trailing marker picks Long, Double,
                // Boolean, Date or Timestamp, every occurrence of the marker is removed, and the
                // rest is parsed. Unmarked values stay strings.
                if (value.equals("")) {
                    val = null;
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    // Malformed numbers throw NumberFormatException, which propagates out of the
                    // constructor.
                    val = Long.valueOf(value);
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = Double.valueOf(value);
                } else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = Boolean.valueOf(value);
                }else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = new Date(Functions.toDate(value).getTime());
                }else if (value.endsWith(a.a(""))) {
                    value = value.replaceAll(a.a(""), "");
                    val = new Timestamp(Functions.toDate(value).getTime());
                }
                
                // Every parsed item gets type code 5; a repeated key overwrites the earlier one.
                criteria.put(key, new CriteriaItem(val, 5));
            }
        }
    }
    
    /**
     * Parses the link, then resolves each string value as a result set column.
     */
    public Criteria(String s, ResultSet resultset)
	throws Exception
    {
        criteria = new HashMap<String, CriteriaItem>();
        joinType = JOIN_TYPE_AND;
        emptyData = false;
        parseLink(s);
        parseValues(resultset);
    }



	public void setEmptyData(boolean emptyData)
	{
		this.emptyData = emptyData;
	}



	/**
	 * Same as the five-argument constructor with checkEmpty true.
	 */
	public Criteria(String s, ResultSet resultset, WFRData data, HttpServletRequest request)
    throws
    Exception
    {
    	this( s, resultset, data, request, true); 
    }


	/**
	 * Keeps the column name and result set so getObject can read the value later.
	 */
	public class AutoincValue {
		private String field;
		private ResultSet rs;

		public AutoincValue(String s, ResultSet resultset)
		{
			field = s;
			rs = resultset;
		}
		public String toString()
		{
			return a.a("")+field+""+rs;
		}
		public Object getObject()
		throws
		SQLException
		{
			// Reads from whatever row the result set is on when called, not when this object was
			// made.
			return rs.getObject(field);
		}
	}

	/**
	 * Orders by text form, matching equals(Criteria).
	 */
	public int compareTo(Criteria aco)
    {
    	return toString().compareTo(aco.toString());
    }
	private boolean isTimestamp(Object date)
    {
        if (date instanceof Timestamp){
            return true;
        }
        return false;
    }

    private boolean isDate(Object date)
    {
        if (date instanceof Date || date instanceof java.util.Date)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Collects keys of non-null items in map iteration order.
     */
    private List<String> getKeyList()
	{
		List<String> keys = new ArrayList<String>();
		Iterator<?> iterator =  criteria.keySet().iterator();
		while (iterator.hasNext())
		{
			Object key = iterator.next();
			CriteriaItem value = criteria.get(key);
			if (!value.isNull())
			{
				keys.add(key.toString());
			}
		}
		return keys; 
	}


	/**
	 * Same as the four-argument overload with checkEmpty true.
	 */
	public void parseValues(ResultSet resultset, WFRData data,
			HttpServletRequest request) 
	throws Exception {
		parseValues(resultset, data, request, true);
	}
}
