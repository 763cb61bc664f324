package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * PrintWriter de uma resposta interna (AJAX): quem escreve nele omite os
 * invólucros de script da página.
 */
public class InnerPrintWriter extends PrintWriter
{
	public InnerPrintWriter(Writer out)
	 {
		super(out, false);
	 }
}
