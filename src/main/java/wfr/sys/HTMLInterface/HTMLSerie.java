/*
 * Builds one chart series from a component's properties: designSerie creates the series class
 * chosen by the chart-type property, and the matching fillChart overload first applies appearance
 * settings (setSeriesProperties) and then loads the points (plotChart). Points come either from
 * the component's SQL, run through getResultset, or from a server rule, whose Map or List result
 * getSeriesResultSet wraps into an in-memory row set. Every step reads the shared component, data,
 * request and current row set inherited from HTMLElement. innerHTML draws the owning chart at most
 * once per request, and processEvents registers the plot-series handlers.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.DateTime;
import com.steema.teechart.TChart;
import com.steema.teechart.drawing.ChartPen;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.drawing.DashStyle;
import com.steema.teechart.styles.Area;
import com.steema.teechart.styles.Bar;
import com.steema.teechart.styles.FastLine;
import com.steema.teechart.styles.Gantt;
import com.steema.teechart.styles.HorizArea;
import com.steema.teechart.styles.HorizBar;
import com.steema.teechart.styles.HorizLine;
import com.steema.teechart.styles.Line;
import com.steema.teechart.styles.MarksStyle;
import com.steema.teechart.styles.MultiBars;
import com.steema.teechart.styles.Pie;
import com.steema.teechart.styles.PointerStyle;
import com.steema.teechart.styles.Series;
import com.steema.teechart.styles.SeriesPointer;
import com.steema.teechart.styles.ValueList;
import wfr.database.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;

/**
 *	<code>HTMLSerie</code> Série de um componente gráfico: configura e preenche
 * as séries do TeeChart a partir de SQL ou de uma regra.
 */
public class HTMLSerie extends HTMLElement {
    
    /**
     * Codes for the marks-content property, 1 to 10, mapped one to one onto a MarksStyle by
     * setMarks. Other groups below reuse the same small numbers for different properties, so
     * LABEL, PEN, SIDEALL and RESULTSET all equal 1 and are never compared against each other.
     */
    public static final int LABELVALUE = 4;
    
    public static final int LABELPERCENTTOTAL = 3;
    
    /**
     * Handler names for the plot-series event, created empty in the constructor and handed to both
     * the server and the JS event registration in processEvents.
     */
    protected List<String> onPlotSerie;
    
    public static final int FLOW = 2;
    
    public static final int PERCENT = 6;
    
    /**
     * Values of the plot-type property; setSeriesProperties(Line) draws a plain pen only when the
     * value equals PEN, and any other value uses pointers.
     */
    public static final int DOTS = 2;
    
    public static final int PEN = 1;
    
    public static final int XY = 10;
    
    /**
     * Layout values of the disposition property, mapped onto a MultiBars mode in
     * setSeriesProperties(Bar); in plotChart(Series) the value 1 also means "plot only the Y
     * column".
     */
    public static final int STACKED = 2;
    
    public static final int LABELPERCENT = 2;
    
    public static final int SIDEALL = 1;
    
    public static final int SIDE = 4;
    
    public static final int PERCENTTOTAL = 7;
    
    private static final long serialVersionUID = 2748977133443478746L;
    
    public static final int XVALUE = 9;
    
    public static final int VALUE = 8;
    
    public static final int LABEL = 1;
    
    /**
     * Passed as type to getResultSetFromMap to move the cursor to the first row before returning.
     */
    public static final int RESULTSET = 1; 
    
    public static final int SELFSTACK = 3;
    
    public static final int LEGEND = 5;
    
    /**
     * Chart that owns this series; plotChart(Series) reads its description or name for error
     * messages, so it must be set through setHtmlChart before plotting.
     */
    public HTMLChart htmlChart = null;
    
    /**
     * Runs the server rule named by the flow-name property and returns its raw result, or null
     * when no rule name is set. The rule receives three arguments: the requested type, then the
     * value and SQL type of only the first criteria item, or two nulls when the criteria are null
     * or empty. For example, type 1 with criteria {id=5 as INTEGER} passes (1, 5, INTEGER's code).
     */
    private Object executeGetDataListRule(int type, Criteria c) throws Exception {
        String nomeFluxo = component.getProperty(ComponentProperty.NOME_FLUXO);
        Object resultado = null;
        if(nomeFluxo != null && nomeFluxo.length() > 0){
            // A rule name registered as a JS rule cannot run here, so it is rejected with an
            // exception instead of silently returning null.
            if(sys.getJSManager().isJSRule(nomeFluxo)){
                throw new Exception(a.a(""));
            }
            else{
                WFRRule rule = null;
                Variant[] parametros = new Variant[3];
                parametros[0] = VariantPool.get(Long.valueOf(type));
                if(c == null || c.size() == 0){
                    parametros[1] = Variant.VARIANT_NULL;
                    parametros[2] = Variant.VARIANT_NULL;
                }
                else{
                    String firstKey = c.getKeys().next();
                    Criteria.CriteriaItem item = c.getItem(firstKey);
                    parametros[1] = VariantPool.get(item.value);
                    parametros[2] = VariantPool.get(Integer.valueOf(item.type));
                }
                try{
                	WFRRuleClient cliente_regra = new  WFRRuleClient(sys, data, null, request);
                	// Gives the rule a form context filled from the current row, so the rule can
                	// read the record the chart is shown for.
                	WFRFormData formData=new WFRFormData((WFRResultSet)rs, request, component.getForm(), data, out);
					formData.fill((WFRResultSet)rs);
                    rule = sys.getRuleManager().getRuleClass(nomeFluxo, cliente_regra, data.connection(), formData, htmli.isDevelopmentMode());
                    // The execution sits between starting a transaction when none is open and
                    // committing it, so writes made by the rule are persisted before the data is
                    // read by the caller.
                    data.connection().startTransactionIfNecessary();
                    resultado = rule.execute(parametros).getObject();
                    data.connection().commitTransaction();
                }catch (Exception ex){
                    logger.error("SYSTEM", sys.getCode(), a.a("") + nomeFluxo + a.a(""), ex);
                    // Rollback is attempted on any failure; an error during the rollback is only
                    // logged so that the original exception is the one rethrown.
                    try{
                        if(data != null){
                            data.connection().rollbackTransaction();
                        }
                    }catch(Exception e1){
                         logger.error("SYSTEM", sys.getCode(), a.a("") + nomeFluxo + a.a(""), e1);
                    }
                    throw ex;
                }                
            }
        }
        return resultado;
    }
    
    /**
     * Properties are applied before plotting, so the marks visibility chosen by setMarks during
     * plotting overrides the one set in setSeriesProperties.
     */
    public void fillChart(FastLine series) throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    /**
     * Loads Gantt bars from the SQL result: each row with both dates becomes a bar whose Y
     * position is a running index, and task links are resolved afterwards. Rows with a null start
     * or end date are skipped without consuming an index.
     */
    public void plotChart(Gantt series) throws Exception {
        ResultSet rsGrafico = getResultset();
		String nomeCampoEtiqueta=component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
		String nomeCampoDataInicio=component.getProperty(ComponentProperty.CAMPO_DATA_INICIO);
		String nomeCampoDataFim=component.getProperty(ComponentProperty.CAMPO_DATA_FIM);
		String nomeCampoProxima=component.getProperty(ComponentProperty.CAMPO_PROXIMA_TAREFA);
		String nomeCampoTarefa = component.getProperty(ComponentProperty.CAMPO_TAREFA);
		setMarks(series);
		int tarefa = 0;
		// Holds, per added bar and in the same order, the task code of the task that follows it;
		// mapeadorTarefas maps each task code to the bar index it received.
		ArrayList proximaTarefa = new ArrayList();
		HashMap mapeadorTarefas = new HashMap();
		
		while(rsGrafico.next())
		{			
            Date dataInicio = rsGrafico.getDate(nomeCampoDataInicio);
            Date dataFim = rsGrafico.getDate(nomeCampoDataFim);
            if (dataInicio == null || dataFim == null) continue;
			DateTime teeDataInicio = new DateTime(dataInicio.getTime());
			DateTime teeDataFim = new DateTime(dataFim.getTime());
		    series.add(teeDataInicio,teeDataFim,tarefa,rsGrafico.getString(nomeCampoEtiqueta));
			// JDBC getInt returns 0 for a SQL NULL, so a missing task or next-task code is stored
			// as 0.
			mapeadorTarefas.put(rsGrafico.getInt(nomeCampoTarefa),tarefa);
			proximaTarefa.add(rsGrafico.getInt(nomeCampoProxima));
			tarefa++;
		}
		
	   	ValueList valueList =  series.getNextTasks();

		Object objetoRetorno = 0;
		
		// Second pass, needed because a next task may appear after the row that points to it.
		// Example: rows with task 10 (next 20) and task 20 (next 0) give indices 0 and 1, so the
		// next-task values become 1 and -1.
		for(int i =0;i<proximaTarefa.size();i++)
		{
			if ((objetoRetorno = mapeadorTarefas.get(proximaTarefa.get(i))) != null)
			{
				Integer inte = (Integer) objetoRetorno;
				valueList.setValue(i,inte.intValue());
			}
			else 
			{
				// -1 marks a bar with no matching successor in the loaded rows.
				valueList.setValue(i,-1.0);
			}
	   	}
	   	
	   	// Connector lines between linked tasks are drawn with the same pen settings as the bar
	   	// outlines.
	   	series.getConnectingPen().setVisible(true);
        series.getConnectingPen().assign(series.getLinePen());
        series.getConnectingPen().setUsesVisible(true);		
    }
    
    /**
     * Fills a pie with value/label pairs. A data-source value of 1 reads the component's SQL and 2
     * runs the rule through getSeriesResultSet; any other value adds no slices.
     */
    public void plotChart(Pie series) throws Exception {
        ResultSet rsGrafico;
        String nomeCampoEtiqueta;
        String nomeCampoValor;
        switch(component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)){
            case 1:
                rsGrafico = getResultset();
                nomeCampoEtiqueta = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
                nomeCampoValor = component.getProperty(ComponentProperty.CAMPO_VALOR);
                setMarks(series);
                while(rsGrafico.next())
                    series.add(rsGrafico.getDouble(nomeCampoValor),rsGrafico.getString(nomeCampoEtiqueta) != null ? rsGrafico.getString(nomeCampoEtiqueta) : a.a(""));
                break;
            case 2:
                // Fetched before the field names are read because getSeriesResultSet may write
                // default value and label field names into the component.
                rsGrafico = getSeriesResultSet(1, null);
                nomeCampoEtiqueta = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
                nomeCampoValor = component.getProperty(ComponentProperty.CAMPO_VALOR);
                setMarks(series);
                while(rsGrafico.next())
                    series.add(rsGrafico.getDouble(nomeCampoValor),rsGrafico.getString(nomeCampoEtiqueta));
                break;
        }
    }
    
    /**
     * True only for CHAR, VARCHAR and LONGVARCHAR columns. It returns false when the row set is
     * null or the column name is empty; findColumn throws SQLException when the name is not in the
     * result.
     */
    private boolean isString(ResultSet rs, String column) throws SQLException {
        boolean tipoValido = false;
        if(rs != null && !column.equals("") && column != null){
            int position = rs.findColumn(column);
            switch(rs.getMetaData().getColumnType(position)){
                case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.LONGVARCHAR:
                    tipoValido = true;
                    break;
                default:
                    tipoValido = false;
            }
        }
        return tipoValido;
    }

    /**
     * The explode distance applies to the largest slice only, and circled forces a round pie
     * regardless of the chart's aspect ratio.
     */
    public void setSeriesProperties(Pie series){
        series.setExplodeBiggest(component.getPropertyAsInt(ComponentProperty.DISTANCIA_MAIOR_FATIA));
        series.setCircled(component.getPropertyAsBool(ComponentProperty.CIRCULAR));
        setSeriesProperties((Series)series);
    }
    
    public HTMLChart getHtmlChart() {
		return htmlChart;
	}
    
    /**
     * Pie points are plotted before the properties are applied, so here the marks visibility from
     * the VISIVEL property overrides the one setMarks set during plotting.
     */
    public void fillChart(Pie series) throws Exception {
        plotChart(series);
        setSeriesProperties(series);
    }
    
    /**
     * The SQL property is expanded with parameters taken from the current row set and the request
     * before it is run on the system connection.
     */
    public ResultSet getResultset() throws Exception{
        PreparedSQL psql = data.parseParams(component.getProperty(ComponentProperty.SQL),rs, request);
        return data.connection().getResultSet(psql);
    }
    
    /**
     * Converts a date, time or timestamp column to a chart DateTime through its milliseconds;
     * other column types are parsed from their text form. Returns null when the row set is null or
     * the column name is empty.
     */
    private DateTime getTemporalDateTime(ResultSet rs, String column) throws SQLException {
        DateTime dataHora = null;
        if(rs != null && !column.equals("") && column != null){
            int position = rs.findColumn(column);
            switch(rs.getMetaData().getColumnType(position)){
                case java.sql.Types.DATE:
                    dataHora = new DateTime(rs.getDate(column).getTime());
                    break;
                case java.sql.Types.TIME:
                    dataHora = new DateTime(rs.getTime(column).getTime());
                    break;
                case java.sql.Types.TIMESTAMP:
                    dataHora = new DateTime(rs.getTimestamp(column).getTime());
                    break;
                default:
                    dataHora = new DateTime(Date.parse(rs.getObject(column).toString()));
            }
        }
        return dataHora;
    }
        
    /**
     * The inherited events are registered first, then the plot-series handlers as both server and
     * JS events.
     */
    public void processEvents() throws Exception {
        super.processEvents();
        processEvents(a.a(""), onPlotSerie);
        doJsEvent(a.a(""), onPlotSerie);
    }

    /**
     * Visibility comes from the show-marks property. An unknown content code falls back to VALUE,
     * so 0 or 11 behaves like 8, while 3 gives LABELPERCENTTOTAL.
     */
    public void setMarks(Series series){
        series.getMarks().setVisible(component.getPropertyAsBool(ComponentProperty.MOSTRAR_MARCAS));
        switch(component.getPropertyAsInt(ComponentProperty.CONTEUDO_MARCAS)){
            case LABEL : series.getMarks().setStyle(MarksStyle.LABEL);
                break;
            case LABELPERCENT : series.getMarks().setStyle(MarksStyle.LABELPERCENT);
                break;
            case LABELPERCENTTOTAL : series.getMarks().setStyle(MarksStyle.LABELPERCENTTOTAL);
                break;
            case LABELVALUE : series.getMarks().setStyle(MarksStyle.LABELVALUE);
                break;
            case LEGEND : series.getMarks().setStyle(MarksStyle.LEGEND);
                break;
            case PERCENT : series.getMarks().setStyle(MarksStyle.PERCENT);
                break;
            case PERCENTTOTAL : series.getMarks().setStyle(MarksStyle.PERCENTTOTAL);
                break;
            case VALUE : series.getMarks().setStyle(MarksStyle.VALUE);
                break;
            case XVALUE : series.getMarks().setStyle(MarksStyle.XVALUE);
                break;
            case XY : series.getMarks().setStyle(MarksStyle.XY);
                break;
            default: series.getMarks().setStyle(MarksStyle.VALUE);
                     break;
        }
    }
    
    /**
     * Stairs draws the area as steps between points instead of sloped segments.
     */
    public void setSeriesProperties(Area series){
        series.setStairs(component.getPropertyAsBool(ComponentProperty.DEGRAU));
        setSeriesProperties((Series)series);
    }
    
    /**
     * Loads points for line, bar, area and other XY series. With SQL as the source, each row's X
     * and Y column types decide which add overload is used. Unsupported type pairs stop plotting
     * with a WFRException that names the series and the chart. With a rule as the source, rows are
     * always added as value/label pairs.
     */
    public void plotChart(Series series) throws Exception {
        ResultSet rsGrafico = null;
        String nomeCampoEtiqueta;
        String nomeCampoValor;
        String nomeCampoValorY;
        switch(component.getPropertyAsInt(ComponentProperty.ORIGEM_DADOS)){
            case 1 :
                    rsGrafico = getResultset();
                    // Field names are trimmed, so a property holding only spaces counts as no
                    // label field.
                    nomeCampoEtiqueta = component.getProperty(ComponentProperty.CAMPO_ETIQUETA).trim();
                    nomeCampoValor = component.getProperty(ComponentProperty.CAMPO_VALOR).trim();
                    nomeCampoValorY = component.getProperty(ComponentProperty.CAMPO_VALOR_Y).trim();
                    boolean hasLabel = nomeCampoEtiqueta.length() > 0;
                    boolean isXDate;
                    boolean isXNumeric;
                    boolean isYDate;
                    boolean isYNumeric;
                    boolean isYString;
                    String labelValue;
                    setMarks(series);
                    while(rsGrafico.next()){
                        // Column types are inspected again for every row although they cannot
                        // change inside one result.
                        isXDate = isDate(rsGrafico, nomeCampoValor);
                        isXNumeric = isNumeric(rsGrafico, nomeCampoValor);
                        isYDate = isDate(rsGrafico, nomeCampoValorY);
                        isYNumeric = isNumeric(rsGrafico, nomeCampoValorY);
                        isYString = isString(rsGrafico, nomeCampoValorY);
                    	// The error messages name the chart by its description, or by its name
                    	// when the description is blank.
                    	String description = htmlChart.getDescription();
                    	if(description == null || description.trim().length() == 0){
                    		description = htmlChart.getName();
                    	}
                        labelValue = (hasLabel && rsGrafico.getString(nomeCampoEtiqueta) != null ? rsGrafico.getString(nomeCampoEtiqueta) : "");
                        // Disposition 1 ignores the X column and adds only Y values, positioned by
                        // insertion order, with the label when a label field is set.
                        if(component.getPropertyAsInt(ComponentProperty.DISPOSICAO) == 1){
                            if(hasLabel)
                                series.add(rsGrafico.getDouble(nomeCampoValorY), labelValue);
                            else
                                series.add(rsGrafico.getDouble(nomeCampoValorY));
                        }
                        else if(isXDate){
                            //Eixo X sendo DATA
                            if(isYDate)
                                series.add(new DateTime(rsGrafico.getTimestamp(nomeCampoValor).getTime()), new DateTime(rsGrafico.getTimestamp(nomeCampoValorY).getTime()));
                            else if(isYNumeric){
                                // Date on X with a numeric Y: X comes from the timestamp value and
                                // Y from the number, with an optional label.
                                if(hasLabel)
                                    series.add(new DateTime(rsGrafico.getTimestamp(nomeCampoValor).getTime()), rsGrafico.getDouble(nomeCampoValorY), labelValue);
                                else
                                    series.add(new DateTime(rsGrafico.getTimestamp(nomeCampoValor).getTime()), rsGrafico.getDouble(nomeCampoValorY));
                            }
                            else{
                                // A date X with a text Y is refused.
                                String errorMessage =  getResources().getString(ExceptionMessage.ERROR_TEXT_X_Y_AXIS);
                                throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), description, errorMessage);
                            }
                        }
                        else if(isXNumeric){
                            // A numeric X with a text Y adds the X value as the point value and
                            // uses the Y text as its label.
                            if(isYString)
                                series.add(rsGrafico.getDouble(nomeCampoValor), rsGrafico.getString(nomeCampoValorY));
                            else if(isYNumeric){
                                // Both columns numeric give a true XY point, with an optional
                                // label.
                                if(hasLabel)
                                    series.add(rsGrafico.getDouble(nomeCampoValor), rsGrafico.getDouble(nomeCampoValorY), labelValue);
                                else series.add(rsGrafico.getDouble(nomeCampoValor), rsGrafico.getDouble(nomeCampoValorY));
                            }
                            else{
                                // A numeric X with a date Y is refused.
                                String errorMessage =  getResources().getString(ExceptionMessage.ERROR_DATE_TIME_Y_AXIS);
                                throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), description, errorMessage);
                            }
                        }
                        else{
                            // An X column that is neither date nor numeric is refused, whatever
                            // the Y type.
                            String errorMessage =  getResources().getString(ExceptionMessage.ERROR_TEXT_X_AXIS_EXIST_Y_AXIS);
                            throw new WFRException(ExceptionMessage.ERROR_CHART_ERROR_MESSAGE, series.getDescription(), description, errorMessage);
                        }
                    }
                    break;
            case 2:
                    // Read before the field names for the same reason as in the pie: default field
                    // names may be written into the component by getSeriesResultSet.
                    rsGrafico = getSeriesResultSet(1, null);
                    nomeCampoEtiqueta = component.getProperty(ComponentProperty.CAMPO_ETIQUETA);
                    nomeCampoValor = component.getProperty(ComponentProperty.CAMPO_VALOR);
                    nomeCampoValorY = component.getProperty(ComponentProperty.CAMPO_VALOR_Y);
                    setMarks(series);
                    while(rsGrafico.next()){                                        
                        series.add(rsGrafico.getDouble(nomeCampoValor),rsGrafico.getString(nomeCampoEtiqueta));
                    }
                    break;
        }
    }
    
    /**
     * Shared settings for every series type. Boolean.parseBoolean yields true only for the text
     * "true" in any letter case, so an empty visibility or color-each property means false.
     */
    public void setSeriesProperties(Series series){
        series.getMarks().setVisible(Boolean.parseBoolean(component.getProperty(ComponentProperty.VISIVEL)));
        series.setShowInLegend(component.getPropertyAsBool(ComponentProperty.APARECER_EM_LEGENDA));
        // Without a configured color the series keeps the color the chart assigns to it.
        if (component.getProperty(ComponentProperty.COR) != null && !component.getProperty(ComponentProperty.COR).equals(""))
            series.setColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
        series.setTitle(component.getProperty(ComponentProperty.TITULO));
        series.setColorEach(Boolean.parseBoolean(component.getProperty(ComponentProperty.COR_PARA_CADA)));
    }
    
    /**
     * The setSeriesProperties overload is chosen from the declared type Gantt at compile time.
     */
    public void fillChart(Gantt series)  throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    /**
     * The event list is created here so processEvents can run even when no plot handler is
     * configured.
     */
    public HTMLSerie(HTMLInterface iface, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
        super(iface, data, sys, component, rs, out);
        onPlotSerie = new ArrayList<String>();
    }
    
    /**
     * Runs the data rule and turns its result into a row set: a Map becomes rows of [key, value]
     * pairs, and a List is used as the rows directly. Returns null when the rule returns a fixed
     * marker string, or any result that is neither a Map nor a List.
     */
    protected ResultSet getSeriesResultSet(int type,Criteria c) throws Exception {
        ResultSet resultSet = null;
        Object objetoRetorno = null;
        objetoRetorno = executeGetDataListRule(type,c);
        if (!(objetoRetorno instanceof String && objetoRetorno.toString().equalsIgnoreCase(a.a(""))))
        {
            // When either field name is missing, both are overwritten with default names that
            // match the columns of the generated row set. The component keeps them, so later reads
            // in the same request see the defaults.
            if (component.getProperty(ComponentProperty.CAMPO_VALOR).equals("") || component.getProperty(ComponentProperty.CAMPO_ETIQUETA).equals("")){
                component.setProperty(ComponentProperty.CAMPO_VALOR, a.a(""));
                component.setProperty(ComponentProperty.CAMPO_ETIQUETA, "DESCRIPTION");
            }
            if (objetoRetorno instanceof Map){
                List result;
                Map dataMapList = Map.class.cast(objetoRetorno);
                if(dataMapList.size() == 0){
                    result = Collections.emptyList();
                }
                else{
                    result = new ArrayList(dataMapList.size());
                    // Rows follow the map's own iteration order, so slice and point order depends
                    // on the kind of Map the rule returned.
                    for(Iterator iter = dataMapList.keySet().iterator(); iter.hasNext();){
                        Object key = iter.next();
                        List list = new ArrayList(2);
                        list.add(key);
                        list.add(dataMapList.get(key));
                        result.add(list);
                    }
                    // The map returned by the rule is emptied after copying, so the rule's result
                    // cannot be read a second time.
                    dataMapList.clear();
                }
                objetoRetorno = result;
            }
            if (objetoRetorno instanceof List){
                resultSet = new CachedRowSetImpl2();
                ((CachedRowSetImpl2)resultSet).populate2((List)objetoRetorno, component.getProperty(ComponentProperty.CAMPO_VALOR), component.getProperty(ComponentProperty.CAMPO_ETIQUETA));
                // The cursor is placed before the first row so that the callers' while(next())
                // loops read every row, including the first.
                resultSet.beforeFirst();
            }
        }
        return resultSet;
    }
    
    public void fillChart(Bar series)  throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    public void setHtmlChart(HTMLChart htmlChart) {
		this.htmlChart = htmlChart;
    }
    
    /**
     * Disposition 1, 2 and 3 choose side-all, stacked and self-stacked bars; every other value,
     * including SIDE (4), gives side-by-side bars.
     */
    public void setSeriesProperties(Bar series){
    	switch(component.getPropertyAsInt(ComponentProperty.DISPOSICAO)){
    		case HTMLSerie.SIDEALL :
                    series.setMultiBar(MultiBars.SIDEALL);
                    break;
    		case HTMLSerie.STACKED :
                    series.setMultiBar(MultiBars.STACKED);
                    break;
    		case HTMLSerie.SELFSTACK :
                    series.setMultiBar(MultiBars.SELFSTACK);
                    break;
                default:
                    series.setMultiBar(MultiBars.SIDE);
                    break;
    	}
        setSeriesProperties((Series)series);
    }
    
    /**
     * Plot type PEN draws a dash-dot line whose width comes from the thickness property, plus a
     * black outline 1 pixel wide. Any other plot type shows rectangle pointers at each point and
     * widens the axis margins so the pointers at the edges are not clipped.
     */
    public void setSeriesProperties(Line series){
        if(component.getPropertyAsInt(ComponentProperty.TIPO_PLOTAGEM) == PEN){
            ChartPen pen = series.getLinePen();
            pen.setWidth(component.getPropertyAsInt(ComponentProperty.LINHA_ESPESSURA));
            pen.setStyle(DashStyle.DASHDOT);
            pen = series.getOutLine();
            pen.setWidth(1);
            pen.setColor(Color.BLACK);
            pen.setVisible(true);
        }else{
            SeriesPointer pointer = series.getPointer();
            pointer.setInflateMargins(true);
            pointer.setStyle(PointerStyle.RECTANGLE);
            pointer.setVisible(true);
            pointer.setInflateMargins(true);
        }
        setSeriesProperties((Series)series);
    }
    
    /**
     * Same Map-to-rows conversion as getSeriesResultSet, but the columns are named by the
     * key-field and list-field properties. Any non-Map input returns null.
     */
    protected ResultSet getResultSetFromMap(Object result, int type) throws SQLException{
        ResultSet rs = null;       
        Map dataMapList = null;
        if (result instanceof Map){
            List resultList;
            dataMapList = Map.class.cast(result);
            if(dataMapList.size() == 0){
                    resultList = Collections.emptyList();
            }
            else{
                resultList = new ArrayList(dataMapList.size());
                for(Iterator iter = dataMapList.keySet().iterator(); iter.hasNext();){
                    Object key = iter.next();
                    List list = new ArrayList(2);
                    list.add(key);
                    list.add(dataMapList.get(key));
                    resultList.add(list);
                }
                dataMapList.clear();
            }

            rs = new CachedRowSetImpl2();
            ((CachedRowSetImpl2)rs).populate2(resultList, component.getProperty(ComponentProperty.CAMPO_CHAVE), component.getProperty(ComponentProperty.CAMPO_LISTA));
            // Only the RESULTSET type leaves the cursor on the first row; other types return it as
            // populate2 left it.
            if (type == RESULTSET)
                rs.first();
        }
        return rs;
    }
    
    public void setPermission(WFRAccessPermission perm) {
        this.perm = perm;
    }
    
    public void innerHTML(WFRPrintWriter out, String port) throws Exception {
        // O gráfico que contém esta série é renderizado uma única vez por requisição
        if(port.length() == 0 && !("true".equals(request.getAttribute(a.a(""))))){
            // The owning chart is the first chart component on the form whose series property
            // contains this component's name as text.
            List lista = component.getForm().getAllComponents();
            WFRComponent c = null;
            for(Iterator i = lista.iterator(); i.hasNext();){
                WFRComponent atual = (WFRComponent)i.next();
                if(atual.getType() == CHART && atual.getProperty(ComponentProperty.SERIES).contains(component.getName())){
                    c = atual;
                    break;
                }
            }
            if(c != null){
                HTMLChart chart = new HTMLChart(htmli, data, sys, c, rs, this.out);
                chart.innerHTML(out, port);
                // The flag is set only after a successful render, so a series with no owning chart
                // leaves it unset.
                request.setAttribute(a.a(""), "true");
            }
        }
    }

    public void fillChart(Area series)  throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    public void setSeriesProperties(FastLine series){
        // Points are not all drawn when several fall on the same pixel, which keeps large series
        // fast to render.
        series.setDrawAllPoints(false);
        setSeriesProperties((Series)series);
    }
    
    /**
     * Creates the series class selected by the chart-type property, attached to the given chart,
     * and fills it. The fillChart overload is picked from the declared variable type, so classes
     * without their own overload use the closest supertype one. A non-numeric type raises
     * NumberFormatException, and an unknown code adds no series.
     */
    public void designSerie(TChart grafico) throws Exception {            
        switch (Integer.parseInt(component.getProperty(ComponentProperty.TIPO_GRAFICO))){
            case HTMLChart.LINE_CHART :
                Line lineChart = new Line(grafico.getChart());
                fillChart(lineChart);
                break;
            case HTMLChart.BAR_CHART :
                Bar barChart = new Bar(grafico.getChart());
                fillChart(barChart);
                break;
            case HTMLChart.PIE_CHART :
                Pie pieChart = new Pie(grafico.getChart());
                fillChart(pieChart);
                break;
            case HTMLChart.AREA_CHART :
                Area areaChart = new Area(grafico.getChart());
                fillChart(areaChart);
                break;
            case HTMLChart.HORIZONTAL_LINE :
                HorizLine horizontalLineChart = new HorizLine(grafico.getChart());
                fillChart(horizontalLineChart);
                break;
            case HTMLChart.HORIZONTAL_BAR :
                HorizBar horizontalBarChart = new HorizBar(grafico.getChart());
                fillChart(horizontalBarChart);
                break;
            case HTMLChart.HORIZONTAL_AREA :
                HorizArea horizontalAreaChart = new HorizArea(grafico.getChart());
                fillChart(horizontalAreaChart);
                break;
            case HTMLChart.GANTT_CHART :
                Gantt gantt = new Gantt(grafico.getChart());
                fillChart(gantt);
                break;
            case HTMLChart.FAST_LINE_CHART :
                FastLine fastLine = new FastLine(grafico.getChart());
                fillChart(fastLine);
                break;
        }
    }
        
    /**
     * Este método verifica se a coluna passada é do tipo DATE, TIME ou TIMESTAMP.
     * @param rs ResultSet que contém a coluna.
     * @param column Nome da coluna que terá o tipo testado.
     * @return Verdadeiro caso a coluna seja do tipo DATE, TIME ou TIMESTAMP, sendo falso caso não seja.
     * @throws java.sql.SQLException Exceção de SQL que pode ser gerada ao chamar o método.
     */
    private boolean isDate(ResultSet rs, String column) throws SQLException {
        boolean tipoValido = false;
        if(rs != null && !column.equals("") && column != null){
            // findColumn throws SQLException when the column name is not part of the result.
            int position = rs.findColumn(column);
            switch(rs.getMetaData().getColumnType(position)){
                case java.sql.Types.DATE:
                case java.sql.Types.TIME:
                case java.sql.Types.TIMESTAMP:
                    tipoValido = true;
                    break;
                default:
                    tipoValido = false;
            }
        }
        return tipoValido;
    }
    
    /**
     * Generic path: shared properties first, then points, so the marks visibility from setMarks is
     * the one that stays.
     */
    public void fillChart(Series series)  throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    /**
     * Line-specific pen or pointer settings are applied before the shared ones, and then the
     * points are loaded.
     */
    public void fillChart(Line series)  throws Exception {
            setSeriesProperties(series);
            plotChart(series);
    }
    
    /**
     * Este método verifica se a coluna passada é do tipo <code>java.sql.Types</code> BIGINT, INTEGER, FLOAT, DECIMAL, DOUBLE, REAL, BIT, NUMERIC, SMALLINT ou TINYINT.
     * @param rs ResultSet que contém a coluna.
     * @param column Nome da coluna que terá o tipo testado.
     * @return Verdadeiro caso a coluna seja de algum dos tipos aceitos, sendo falso caso não seja.
     * @throws java.sql.SQLException Exceção de SQL que pode ser gerada ao chamar o método.
     */
    private boolean isNumeric(ResultSet rs, String column) throws SQLException {
        boolean tipoValido = false;
        if(rs != null && !column.equals("") && column != null){
            // BIT counts as numeric here, so a boolean-like column is plotted as 0 or 1 through
            // getDouble.
            int position = rs.findColumn(column);
            switch(rs.getMetaData().getColumnType(position)){
                case java.sql.Types.BIGINT:
                case java.sql.Types.INTEGER:
                case java.sql.Types.FLOAT:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.DOUBLE:
                case java.sql.Types.REAL:
                case java.sql.Types.BIT:
                case java.sql.Types.NUMERIC:
                case java.sql.Types.SMALLINT:
                case java.sql.Types.TINYINT:
                    tipoValido = true;
                    break;
                default:
                    tipoValido = false;
            }
        }
        return tipoValido;
    }

    /**
     * Adds nothing to the inherited JS object; the series is drawn only through its owning chart.
     */
    public void designJsObject() throws Exception {
    	super.designJsObject();
    }
}
