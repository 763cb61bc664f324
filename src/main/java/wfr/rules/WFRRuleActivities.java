/*
 * Static rule activities that share one call signature. Each passes its first argument to the
 * matching WFRRuleClient method, which writes a browser command, and then returns VARIANT_NULL;
 * the error activity throws instead.
 */
package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

public class WFRRuleActivities
{
   public WFRRuleActivities()
   {}

   /**
    * variants[0] must be present; a call with no arguments fails with
    * ArrayIndexOutOfBoundsException.
    */
   public static Variant ActShowProgressBar(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData, Variant ... variants) throws Exception
   {
      client.showProgressBar( variants[0].getString() );
      return Variant.VARIANT_NULL;
   }

   public static Variant ActIncProgressBar(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData, Variant ... variants) throws Exception
   {
      // The client rounds the increment with Math.round, so 2.5 advances the bar by 3 and 0.4 by
      // 0.
      client.incProgressBar( variants[0].getDouble() );
      return Variant.VARIANT_NULL;
   }

   public static Variant ActSetTextProgressBar(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData, Variant ... variants) throws Exception
   {
      client.setTextProgressBar( variants[0].getString() );
      return Variant.VARIANT_NULL;
   }

   public static Variant ActCloseProgressBar(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData) throws Exception
   {
      client.closeProgressBar();
      return Variant.VARIANT_NULL;
   }

   public static Variant ActWarningMessage(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData, Variant ... variants) throws Exception
   {
      client.showWarning( variants[0].getString() );
      return Variant.VARIANT_NULL;
   }

   public static Variant ActErrorMessage(WFRRuleManager ruleManager, DBConnection con,
      WFRRuleClient client, WFRFormData formData, Variant ... variants) throws Exception
   {
      // The message becomes the exception text; nothing is sent to the client, and no value is
      // returned.
      throw new WFRRuleException( variants[0].getString() );

   }
}
