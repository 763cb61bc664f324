/*
 * Runs a named rule of the system held in the system field from Java code. The arguments are
 * wrapped as Variants, and the name must appear in the system's external rule list. The rule then
 * starts inside a transaction that commits on success and rolls back on any exception, and the
 * data object is closed in every case.
 */
package wfr.rules;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFR;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.util.Resources;

public class WFRExternalRule
{
   protected String user = "master";
   protected String system = "STR";
   protected String password = "1";

   protected Variant callRule(String nameRule, Object ... args)
	  throws Exception
   {
	  Variant variants[] = new Variant[ args.length];

	  for(int i = 0; i < args.length; i++)
		 variants[i] = new Variant(args[i]);

	  Resources rs = Resources.getThreadResources();
	  
      Variant ret = Variant.VARIANT_NULL;
      WFRData wfData = null;

	  try
	  {
		 WFR loader = WFRLoader.getWFR( system );
		 WFRSystem wfrSystem = loader.getSystem();

		 // Names outside the list stop the call before any connection or client is created.
		 if( !wfrSystem.getExternalRules().contains( nameRule ) )
		    throw new Exception( rs.getString(ExceptionMessage.ERROR_RULE_EXTERNAL_ACCESS_FORBIDDEN, nameRule) );
		 
         // Client commands go to an in-memory writer that is never read, so output the rule sends
         // to the browser is dropped.
         PrintWriter out = new PrintWriter( new CharArrayWriter() );
		 wfData = new WFRData( wfrSystem );
         WFRRuleClient client = new WFRRuleClient( wfrSystem, wfData, out, (HTMLInterface.CURRENT_REQUEST).get() );

		 WFRRuleManager ruleManager = wfrSystem.getRuleManager();

		 WFRRule rule = ruleManager.getRuleClass( nameRule, client, wfData.connection(), new WFRFormData(), false );

		 try
		 {
			wfData.connection().startTransactionIfNecessary();
			ret = rule.start( variants );
			wfData.connection().commitTransaction();
		 }
		 catch(Exception e)
		 {
			wfData.connection().rollbackTransaction();
			throw e;
		 }
	  }
	  finally
	  {
		 // wfData is still null if the lookup or the access check failed, so there is nothing to
		 // close.
		 if( wfData != null ) wfData.close();
	  }
      
      return ret;
   }

   protected String regraExterna(String teste1, int param1) throws Exception
   {
	  return callRule( a.a(""), teste1, param1 ).getString();
   }
}
