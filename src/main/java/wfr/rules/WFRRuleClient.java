package wfr.rules;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleStopException;
import wfr.sys.HTMLInterface.HTMLForm;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.JS;

public class WFRRuleClient
{

   private WFRData data;
   private WFRSystem sys;
   private PrintWriter out;
   private HttpServletRequest request;

   /**
    * Inclui um arquivo Javascript na página.
    * 
    * @param file
    *           O nome do arquivo Javascript.
    */
   public void includeJS(String file)
   {
      if (out != null && !(out instanceof InnerPrintWriter))
         out.println( a.a("") + JS.getPath( file ) + a.a("") );
   }

   public void setNormalMode()
   {
      increaseBuffer();
      command( parent() + a.a("") );
      out.flush();
   }

   /**
    * Define o PrintWriter onde serão executados comandos no cliente.
    * 
    * @param writer
    *           O PrintWriter onde serão escritos os comandos.
    */
   public void setPrintWriter(PrintWriter writer)
   {
      out = writer;
      if( out == null )
         out = new PrintWriter( new StringWriter() );
      includeJS( a.a("") );
      includeJS( a.a("") );
   }
   
   /**
    * Define o valor de um atributo na session.
    * 
    * @param name
    *           O nome do atributo a ser definido.
    * @param value
    *           O valor do atributo a ser definido.
    */
   public void setAttribute(String name, Object value)
   {
	  getRequest().getSession().setAttribute( name, value );
   }
   
   /**
    * Remove um atributo da session.
    * 
    * @param name
    *           O nome do atributo a ser removido.
    */
   public void removeAttribute(String name)
   {
	  getRequest().getSession().removeAttribute( name );
   }

   /**
    * Cria um novo WFRRuleClient.
    * 
    * @param sys
    *           O sistema WFR do qual o WFRRuleClient pertence.
    * @param data
    *           O banco de dados sendo usado.
    * @param out
    *           O PrintWriter onde serão executados os comandos no cliente.
    * @param request
    *           A requisição atual.
    */
   public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out, HttpServletRequest request)
   {
      this.sys = sys;
      this.data = data;
      this.request = request;
      setPrintWriter( out );
   }

   /**
    * Cria um novo WFRRuleClient.
    * 
    * @param sys
    *           O sistema WFR do qual o WFRRuleClient pertence.
    * @param data
    *           O banco de dados sendo usado.
    * @param out
    *           O PrintWriter onde serão executados os comandos no cliente.
    */
   public WFRRuleClient(WFRSystem sys, WFRData data, PrintWriter out)
   {
      this.sys = sys;
      this.data = data;
      setPrintWriter( out );
   }

   /**
    * Retorna o banco de dados usado pela regra.
    * 
    * @return O banco de dados usado pela regra.
    */
   public WFRData getData()
   {
      return data;
   }
   
   public void setWidth(String formName, Long width)
   {
      increaseBuffer();
      command( parent() + a.a("") + formName + a.a("") + width + a.a(""));
      out.flush();
   }
   
   public void setHeight(String formName, Long height)
   {
      increaseBuffer();
      command( parent() + a.a("") + formName + a.a("") + height + a.a(""));
      out.flush();
   }
   
   public void setPosition(String formName, Long top, Long left)
   {
      increaseBuffer();
      command( a.a("") + parent() + a.a("") + formName + a.a(""));
      command( a.a("") + top + a.a(""));
      command( a.a("") + left + a.a(""));
      out.flush();
   }

   /**
    * Coloca um form em modo desenho.
    */
   public void setDesignMode()
   {
      increaseBuffer();
      command( parent() + a.a("") );
      out.flush();
   }

   /**
    * Coloca um form em modo edição.
    */
   public void setEditMode()
   {
      increaseBuffer();
      command( parent() + a.a("") );
      out.flush();
   }

   /**
    * Coloca um form em modo inserção.
    */
   public void setInsertMode()
   {
      increaseBuffer();
      command( parent() + a.a("") );
      out.flush();
   }

   /**
    * Abre um formulário.
    * 
    * @param form
    *           O formulário que será aberto.
    */
   public void openForm(WFRForm form)
   {
      openForm( form, 0 );
   }

   /**
    * Abre um formulário.
    * 
    * @param form
    *           O formulário que será aberto.
    * @param page
    *           A página do formulário que será aberta.
    */
   public void openForm(WFRForm form, int page)
   {
      openFilteredForm( form, "", page );
   }

   public void openFilteredForm(WFRForm form, String formInputFilter,
      int indexTab)
   {
      increaseBuffer();
      command( parent() + HTMLForm.getFormOpenCommand( form, formInputFilter.toString(), indexTab ) );
      out.flush();
   }

   public void openFilteredForm(WFRForm form, String formFilter)
   {
      openFilteredForm( form, formFilter, -1 );
   }

   /**
    * Define a cor de fundo de uma componente da página.
    * 
    * @param component
    *           O identificador do componente.
    * @param color
    *           A cor de fundo do componente.
    */
   public void setBGColor(String component, String color)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") + color + a.a("") );
      out.flush();
   }

   /**
    * Atualiza um componente.
    * 
    * @param component
    *           O identificador do componente.
    */
   public void refreshComponent(String component)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") );
      out.flush();
   }

   /**
    * Define a cor da fonte de uma componente da página.
    * 
    * @param component
    *           O identificador do componente.
    * @param color
    *           A cor da fonte do componente.
    */
   public void setColor(String component, String color)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") + color + a.a("") );
      out.flush();
   }

   public void alertMessage(String mensagem)
   {
      increaseBuffer();
      command( a.a("") + Functions.stringToJs( mensagem ) + a.a("") );
      out.flush();
   }

   /**
    * Envia para o cliente uma mensagem de erro de interação.
    * 
    * @param error
    *           A mensagem de erro a ser enviada para o cliente.
    */
   public void showError(String error)
   {
      increaseBuffer();
      command( parent() + Functions.getInteractionErrorMessage( error ) );
      out.flush();
   }

   /**
    * Envia para o cliente uma mensagem de alerta de interação.
    * 
    * @param warning
    *           A mensagem de warning a ser enviada para o cliente.
    */
   public void showWarning(String warning)
   {
      increaseBuffer();
      command( parent() + a.a("") + Functions.stringToJs( warning ) + a.a("") );
      out.flush();
   }

   public void showTab(String tab, boolean visivel)
   {
      increaseBuffer();
      command( parent() + a.a("") + tab + a.a("") + visivel + a.a("") );
      out.flush();
   }

   public void setEnabled(String component, boolean enabled)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") + enabled + a.a("") );
      out.flush();
   }

   public void setVisible(String component, boolean visivel)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") + visivel + a.a("") );
      out.flush();
   }

   public void setFocus(String component)
   {
      increaseBuffer();
      command( parent() + a.a("") + component + a.a("") );
      out.flush();
   }

   public PrintWriter getPrintWriter()
   {
      return out;
   }

   public void executeJavascript(String code, WFRRule rule)
   {
      if (!(out instanceof InnerPrintWriter))
         out.println( "" );
      increaseBuffer();
      out.println( a.a("") );
      out.println( a.a("") );
      for (int i = 0; i < rule.getVariableNames().length; i++)
      {
         if (code.contains( a.a("") + rule.getVariableNames()[i]
            + a.a("") ) || code.contains( a.a("") + rule.getVariableNames()[i]
            + a.a("") ))
            out.println( a.a("") + rule.getVariableNames()[i]
               + a.a("") + rule.getCurrentVariables()[i].toJS() + a.a("") );
      }
      for (int i = 0; i < rule.getInputNames().length; i++)
      {
         if (code.contains( a.a("") + rule.getInputNames()[i]
            + a.a("") ) || code.contains( a.a("") + rule.getInputNames()[i]
            + a.a("") ))
            out.println( a.a("") + rule.getInputNames()[i]
               + a.a("") + rule.getCurrentInputs()[i].toJS() + a.a("") );
      }
      out.println( a.a("") + Functions.stringToJs( code ) + a.a("") ); 
      if (!(out instanceof InnerPrintWriter))
        out.println( "" );
   }

   public void executeJavascript(String code)
   {
      increaseBuffer();
      command( code );
   }
   
   public void command(String command){
	  if (!(out instanceof InnerPrintWriter))
		  out.println( "" );

	  out.println( a.a("") + command + a.a("") );

	if (!(out instanceof InnerPrintWriter))
		   out.println( "" );
   }

   public void setTextProgressBar(String text)
   {
      increaseBuffer();
      command( parent() + a.a("") + Functions.stringToJs( text ) + a.a("") );
      out.flush();
   }

   public void incProgressBar(double increment)
   {
      increaseBuffer();
      command( parent() + a.a("") + Math.round( increment ) + a.a("") );
      out.flush();
   }

   public void showProgressBar(String text)
   {
      increaseBuffer();
      Random random = new Random();
      command( parent() + a.a("")
         + parent() + a.a("") + sys.getCode() + a.a("")
         + random.nextInt( 100000 ) + a.a("") + Functions.stringToJs( text ) + a.a(""));
      command( parent() + a.a("")
         + parent() + a.a(""));
      out.flush();
   }

   public void closeProgressBar()
   {
      increaseBuffer();
      command( parent() + a.a("") );
      command( parent() + a.a("") );
      out.flush();
   }

   public void stopRuleExecution(String message) throws WFRRuleStopException 
   {
	  throw new WFRRuleStopException( ExceptionMessage.ERROR_RULE_EXECUTION_FAILED, message );
   }

   public String parent()
   {
      if (out instanceof InnerPrintWriter)
         return "";
      return a.a("");
   }

   /**
    * Retorna o WFRSystem sendo usado.
    * 
    * @return o WFRSystem sendo usado.
    */
   public WFRSystem getSystem()
   {
      return sys;
   }

   private void increaseBuffer()
   {
      if (!(out instanceof InnerPrintWriter))
      {
         out.print( a.a("") );
         for (int i = 0; i < 500; i++)
            out.print( a.a("") );
         out.println( a.a("") );
      }
   }

   public void openTab(String componenteName)
   {
      increaseBuffer();
      command( parent() + a.a("") + componenteName + a.a("") );
      out.flush();
   }

   public void setRequest(HttpServletRequest request)
   {
      this.request = request;
   }

   public HttpServletRequest getRequest()
   {
	  if( request != null )
	     return request;
	  else
		 return HTMLInterface.CURRENT_REQUEST.get();
   }

   public Object getRequestAttribute(String param)
   {
      return getRequest().getAttribute( param );
   }

   public Object getAttribute(String atributo)
   {
      return getRequest().getSession().getAttribute( atributo );
   }

   public void callJSRule(String ruleName, WFRFormData formData, List<Variant> variants)
   {
      Variant array[] = new Variant[variants.size()];

      callJSRule( ruleName, formData, variants.toArray( array ) );
   }

   public void callJSRule(String ruleName, WFRFormData formData, Variant ... variants)
   {
      StringBuilder b = new StringBuilder();
      b.append( parent() + a.a("") + ruleName + a.a("") );
      b.append( sys.getCode() + a.a("") );
      if( formData != null && formData.getForm() != null )
          b.append( formData.getForm().getCode() );
      else
         b.append(a.a(""));
      if( variants != null && variants.length > 0 )
      {
         b.append(a.a(""));
         int i = 0;
         for(Variant var: variants)
         {
            if( i > 0 ) b.append(a.a("")); 
            b.append( var.toJS() );
            i++;
         }
         b.append(a.a(""));
      }
      else
         b.append(a.a(""));
      b.append(a.a(""));
      increaseBuffer();
      command( b.toString() );
      out.flush();
   }

}
