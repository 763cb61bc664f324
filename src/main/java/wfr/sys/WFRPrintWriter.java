package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

public class WFRPrintWriter extends PrintWriter
{
	protected StringBuffer saida = new StringBuffer();
	
	public WFRPrintWriter(Writer out)
	 {
		super(out, false);
	 }
        
        private boolean modifyScripts = true;
        
	public void println()
   {
    if (!modifyScripts)
      saida.append("\n");
   }
	
        /**
         * Define o tipo de preparativo a ser executado nas strings de saída
         * @param modify TRUE notifica que a resposta deve ser compatível com browser em modo Inline (Default: true)
         */
	public WFRPrintWriter(Writer out, boolean modify)
	 {
		super(out, false);
                this.modifyScripts = modify;
	 }

	public void setSaida(String saida) 
	 {
		this.saida = new StringBuffer();
		this.saida.append(saida);
	 }

	public String getSaida() 
	 {
		return this.saida.toString().trim();
	 }
	
	public void write(String text)
   {
    String t = text;
    if (modifyScripts && !t.trim().startsWith(a.a("")) && !t.trim().startsWith(a.a("")) && !t.trim().startsWith(a.a("")))
     { /*converter saídas de scripts*/
      t = t.replaceAll(a.a(""), a.a(""));
      t = t.replaceAll(a.a(""), a.a(""));
      t = t.replaceAll(a.a(""), a.a(""));
    }       
    saida.append(t);
   }
}
