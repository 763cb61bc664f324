/*
 * Builds a chart component as an image. setChartProperties copies the component's header, axes,
 * legend, colour and 3D settings onto one TChart. handleComponentsSeries looks up each named
 * series component on the form and lets it draw onto that same chart. exportImageChart then saves
 * the chart as a JPEG in the reports directory. generateChart runs these three steps in that
 * order, so the series land on an already configured chart. designJsObject and innerHTML both call
 * generateChart and print the returned image reference with the component code.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.TChart;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {
	/** the component this element was built for */
	private final WFRComponent com = component;

	/**
	 * Created once in the constructor and shared by every step, so each call to generateChart
	 * works on this same instance.
	 */
	private TChart myChart = null;
	/**
	 * Codes compared with integer component properties in setChartProperties. LEFT to BOTTOM are
	 * legend positions, AUTO to VALUES are legend styles and LEFTPERCENT to XVALUE are legend text
	 * styles. Values overlap between groups, so a number means something only inside its own
	 * switch: 4 is BOTTOM for DISPOSICAO_LEGENDA, SERIES for ESTILO_LEGENDA and PLAIN for
	 * ESTILO_TEXTO_LEGENDA.
	 */
	public static final int PIE_CHART        = 3;
	public static final int GANTT_CHART      = 8; 
	public static final int HORIZONTAL_LINE  = 5;
	public static final int FAST_LINE_CHART  = 9;
	public static final int RIGHT            = 2;
	public static final int XANDVALUE        = 9;
	public static final int RIGHTVALUE       = 6;
	public static final int SERIES           = 4;
	public static final int TOP              = 3;
	public static final int BOTTOM           = 4;
	public static final int HORIZONTAL_BAR   = 6;
	public static final int AREA_CHART       = 4;
	public static final int AUTO             = 1;
	public static final int LINE_CHART       = 1;
	public static final int XANDPERCENT      = 8;
	public static final int XVALUE           = 10;
	public static final int LEFTPERCENT      = 1;
	public static final int PALETTE          = 3;
	public static final int VALUES           = 5;
	public static final int HORIZONTAL_AREA  = 7;
	public static final int VALUE            = 7;
	public static final int RIGHTPERCENT     = 5;
	public static final int PLAIN            = 4;
	public static final int BAR_CHART        = 2;
	public static final int LASTVALUES       = 2;
	public static final int PERCENT          = 3;
	public static final int LEFT             = 1;
	public static final int LEFTVALUE        = 2;

	private static final long serialVersionUID = 2748977133443478746L;

	@Override
	public void designJsObject() throws Exception {
		// The base output is printed first, then the chart line. If generateChart throws, for
		// example because no series are defined, nothing after the base output is printed.
		super.designJsObject();
		String src = generateChart();
		out.println(a.a("")+com.getCode()+a.a("")+src+a.a(""));
		// The title line is added only for PERMISSION access and only when the title is not blank
		// after trimming.
		if (htmli.getAccess()==AccessType.PERMISSION && com.getProperty(ComponentProperty.TITULO).trim().length()>0)
			out.println(a.a("")+com.getCode()+a.a("")+Functions.stringToJs(com.getProperty(ComponentProperty.TITULO).trim())+a.a(""));
	}

	@Override
	public void innerHTML(WFRPrintWriter writer,String fieldName)
			throws Exception {
		// Regenerates the whole chart and prints the same line as designJsObject, but without the
		// title line.
		String src = generateChart();
		out.println(a.a("")+com.getCode()+a.a("")+src+a.a(""));
	}

	/**
	 * Exporta o grfico definido neste componente para arquivo no formato imagem
	 * Retorna o arquivo de imagem
	 */
	public String exportImageChart(){
		// A fresh GUID as the file name keeps concurrent exports in the same directory from
		// overwriting each other.
		String image = RandomGUID.newGUID();
		//Salva a imagem temporar
		new java.io.File(WFRConfig.reportsGeneratedDir()).mkdirs();
		File f = new File(WFRConfig.reportsGeneratedDir()+File.separatorChar+image+a.a(""));
		String fileName = f.getAbsolutePath();
		try {			
			ImageExport imgExport = myChart.getExport().getImage();
			// Image width comes from TAMANHO and height from ALTURA. A non-numeric value makes
			// Integer.parseInt throw NumberFormatException, which is not caught here.
			imgExport.image(Integer.parseInt(com.getProperty(ComponentProperty.TAMANHO)),Integer.parseInt(com.getProperty(ComponentProperty.ALTURA)));				
			imgExport.getJPEG().save(fileName);				
		} catch (IOException ex) {
			// Only IOException is caught and logged, and the reference below is still returned in
			// that case.
			logger.error(htmli.getUser(), sys.getCode(), ex);			
		}	
		// The caller gets the GUID wrapped in pieces from a.a, not the absolute path held in
		// fileName.
		image = a.a("")+image+a.a("");
		return image;
	}


	/**
	 * The order matters: properties first, then series drawn onto the configured chart, and the
	 * export last so it captures both.
	 */
	public String generateChart() throws Exception{
		setChartProperties();
		handleComponentsSeries();
		//Gera o arquivo para disponibilizao no cliente
		return exportImageChart();
	}


	/**
	 * Para cada srie cadastrada, monta o acesso da mesma ao banco (Pode ser esttica) e realiza filtros (Condies, variveis)
	 * quando necessria
	 */
	public void handleComponentsSeries() throws Exception{
		// SERIES names series components, split into single names below. An empty value throws
		// before any series is drawn, although the chart properties have already been set by then.
		String serie = com.getProperty(ComponentProperty.SERIES).trim();
		if (serie.length()==0)
			throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE);
		String series[] = serie.split(a.a(""));
		//Recupera o formulrio atual
		WFRForm form = sys.getFormByGuid(com.getForm().getGuid());
		//Roda toda a lista de sries para montar seu acesso ao banco e suas condies caso necessrio
		for (int i=0; i<series.length; i++){
			//Recupera o componente (Existente ou no!)
			WFRComponent cmpSerie = form.getComponentByName(series[i]);			
			// The element built by the factory is cast to HTMLSerie, so each listed name must
			// resolve to a series component. Otherwise a ClassCastException ends the loop.
			HTMLSerie s = ((HTMLSerie)HTMLElementFactory.getInstance(htmli, data, cmpSerie, sys, rs, out));			
			// Chart, request and permission are set before designSerie because designSerie draws
			// onto myChart.
			s.setHtmlChart(this);
			s.setHttpServletRequest(request);
			s.setPermission(perm);
			s.designSerie(myChart);
		}
	}
	

	
	public HTMLChart(HTMLInterface htmlInterface, WFRData data,
			WFRSystem system, WFRComponent component, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmlInterface, data, system, component, rs, out);
		//Cria a classe de manipulao do grfico
		this.myChart = new TChart();
	}
	
	/**
	 * Define as propriedades do grfico conforme definidas no componente
	 */
	public void setChartProperties(){
		// Each switch below falls back to a default for codes it does not know: legend on the
		// right, AUTO style and PLAIN text.
		myChart.getHeader().setVisible(true);
		//Define se os eixos aparecero ou no na tela
		myChart.getAxes().setVisible(com.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));
		//Caso o grfico tenha ttulo, define o texto do grfico
		myChart.setText(com.getProperty(ComponentProperty.TITULO));

		//Propriedades da Legenda - Parte I
		myChart.getLegend().setVisible(com.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));		
		switch(com.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA)){
		case HTMLChart.LEFT:
			myChart.getLegend().setAlignment(LegendAlignment.LEFT);
			break;
		case HTMLChart.RIGHT:
			myChart.getLegend().setAlignment(LegendAlignment.RIGHT);
			break;
		case HTMLChart.TOP:
			myChart.getLegend().setAlignment(LegendAlignment.TOP);
			break;
		case HTMLChart.BOTTOM:
			myChart.getLegend().setAlignment(LegendAlignment.BOTTOM);
			break;
		default:
			myChart.getLegend().setAlignment(LegendAlignment.RIGHT);
		}

		switch(com.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA)){
		case HTMLChart.AUTO:
			myChart.getLegend().setLegendStyle(LegendStyle.AUTO);
			break;
		case HTMLChart.LASTVALUES:
			myChart.getLegend().setLegendStyle(LegendStyle.LASTVALUES);
			break;
		case HTMLChart.PALETTE:
			myChart.getLegend().setLegendStyle(LegendStyle.PALETTE);
			break;
		case HTMLChart.SERIES:
			myChart.getLegend().setLegendStyle(LegendStyle.SERIES);
			break;
		case HTMLChart.VALUES:
			myChart.getLegend().setLegendStyle(LegendStyle.VALUES);
			break;
		default:
			myChart.getLegend().setLegendStyle(LegendStyle.AUTO);
		}

		//Propriedades da Legenda - Parte II
		switch(com.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA)){
		case HTMLChart.LEFTPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT);
			break;
		case HTMLChart.LEFTVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE);
			break;
		case HTMLChart.PERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.PERCENT);
			break;
		case HTMLChart.RIGHTPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT);
			break;
		case HTMLChart.RIGHTVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE);
			break;
		case HTMLChart.VALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.VALUE);
			break;
		case HTMLChart.XANDPERCENT:
			myChart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT);
			break;
		case HTMLChart.XANDVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE);
			break;
		case HTMLChart.XVALUE:
			myChart.getLegend().setTextStyle(LegendTextStyle.XVALUE);
			break;
		// PLAIN shares its branch with the default, so any unlisted text-style code also gives
		// PLAIN.
		case HTMLChart.PLAIN:
		default:
			myChart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
		}
		// Each colour is applied only when WFRAppearance.getColor yields a value. That value is
		// then converted with Color.fromCode.
		if (WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_LEGENDA))!=null && WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_LEGENDA))!="")
		myChart.getLegend().setColor(Color.fromCode(WFRAppearance.getColor(com.getProperty(ComponentProperty.COR_LEGENDA))));
		if (WFRAppearance.getColor(com.getProperty(ComponentProperty.COR))!=null && WFRAppearance.getColor(com.getProperty(ComponentProperty.COR))!="")
		myChart.setBackColor(Color.fromCode(WFRAppearance.getColor(com.getProperty(ComponentProperty.COR))));
		//Propriedades do Grfico - Parte I
		myChart.getAspect().setView3D(com.getProperty(ComponentProperty.MOSTRAR_3D)!=null?Boolean.parseBoolean(com.getProperty(ComponentProperty.MOSTRAR_3D)):false);
		// Perspective and rotation are fixed here rather than read from the component. View3D
		// above stays false when MOSTRAR_3D is null and is true only when that property parses as
		// true.
		myChart.getAspect().setPerspective(0);
		myChart.getAspect().setOrthogonal(com.getPropertyAsBool(ComponentProperty.ORTOGONAL));
		myChart.getAspect().setOrthoAngle(com.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
		myChart.getAspect().setRotation(360);

		//Propriedades do Grfico - Parte II
		myChart.getAspect().setChart3DPercent(com.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
		// The 3D depth percentage and the elevation come straight from integer properties, without
		// range checks in this class.
		myChart.getAspect().setElevation(com.getPropertyAsInt(ComponentProperty.ELEVACAO));

		//Mais opes
		myChart.getAspect().setSmoothingMode(true);
	}
}
