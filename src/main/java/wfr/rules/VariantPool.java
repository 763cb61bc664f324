/*
 * Hands out Variant wrappers for rule values. Double, Long and Date values are cached in three
 * static Hashtables so that equal values share one Variant. Float is widened and shares the Double
 * cache, Boolean maps to the shared TRUE and FALSE constants, and every other type gets a new
 * Variant on each call. A null argument of any type yields VARIANT_NULL. Once a cache passes
 * MAX_POOL_SIZE, new values are still wrapped but no longer stored.
 */
package wfr.rules;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class VariantPool
{

   public final static int      INITIAL_POOL_SIZE = 1000;
   /**
    * The cap is checked with size() <= MAX_POOL_SIZE before each insert, so an insert still
    * happens at 10000 entries and a cache can reach 10001 before inserts stop.
    */
   public final static int      MAX_POOL_SIZE     = 10000;
   public final static boolean  ENABLED           = true;
   public final static int      MAX_SIZE_STRING   = 100;

   /**
    * Keys follow equals: two Date objects holding the same millisecond are one entry, and for
    * Double, 0.0 and -0.0 are separate entries while NaN matches NaN.
    */
   static final private Map<Date, Variant>   datePool   = new Hashtable<Date, Variant>( VariantPool.INITIAL_POOL_SIZE );
   static final private Map<Double, Variant> doublePool = new Hashtable<Double, Variant>( VariantPool.INITIAL_POOL_SIZE );
   static final private Map<Long, Variant> longPool     = new Hashtable<Long, Variant>( VariantPool.INITIAL_POOL_SIZE );

   /**
    * Verifica se já existe no pool um Variant. Caso não exista o cria, insere-o no Pool
    * e retorna.
    * 
    */
   public final static Variant get(Double value)
   {
      if( value == null ) return Variant.VARIANT_NULL;
      Variant ret = null;

      // A hit returns the shared instance; a miss builds a new one, which is stored only while the
      // cache size is at most the cap.
      if( ( ret = VariantPool.doublePool.get( value ) ) == null )
      {
         ret = new Variant( value );
         if( VariantPool.doublePool.size() <= VariantPool.MAX_POOL_SIZE )
            VariantPool.doublePool.put( value, ret );
      }

      return ret;
   }

   /**
    * Overloads are picked by static type, so a Double passed as Object lands here and gets an
    * uncached Variant; a Variant argument is returned unchanged.
    */
   public final static Variant get(Object value)
   {
      if( value == null ) return Variant.VARIANT_NULL;
      if( value instanceof Variant ) return (Variant) value;
      return new Variant( value );
   }

   public final static Variant get(ResultSet value)
   {
      if( value == null )
         return Variant.VARIANT_NULL;
      else
         return new Variant( value );
   }

   public final static Variant get(StringBuilder value)
   {
      if( value == null )
         return Variant.VARIANT_NULL;
      else
         return new Variant( value );
   }

   /**
    * The buffer's text is copied into a StringBuilder, so the Variant holds the same kind of value
    * as one built by the StringBuilder overload.
    */
   public final static Variant get(StringBuffer value)
   {
      if( value == null )
         return Variant.VARIANT_NULL;
      else
         return new Variant( new StringBuilder( value ) );
   }

   public final static Variant get(Boolean value)
   {
      if( value == null ) return Variant.VARIANT_NULL;
      return value ? Variant.VARIANT_TRUE : Variant.VARIANT_FALSE;
   }

   /**
    * Verifica se já existe no pool um Variant. Caso não exista o cria, insere-o no Pool
    * e retorna.
    * 
    */
   public final static Variant get(Long value)
   {
      if( value == null ) return Variant.VARIANT_NULL;

      Variant result;
      if( ( result = VariantPool.longPool.get( value ) ) == null )
      {
         result = new Variant( value );
         if( VariantPool.longPool.size() <= VariantPool.MAX_POOL_SIZE )
            VariantPool.longPool.put( value, result );
      }
      return result;
   }

   public final static void remove(Double value)
   {
      if( VariantPool.doublePool != null ) VariantPool.doublePool.remove( value );
   }

   /**
    * Verifica se já existe no pool um Variant. Caso não exista o cria, insere-o no Pool
    * e retorna.
    * 
    */
   public final static Variant get(Date value)
   {
      if( value == null ) return Variant.VARIANT_NULL;

      Variant ret = null;

      if( ( ret = VariantPool.datePool.get( value ) ) == null )
      {
         ret = new Variant( value );
         if( VariantPool.datePool.size() <= VariantPool.MAX_POOL_SIZE )
            VariantPool.datePool.put( value, ret );
      }

      return ret;
   }

   public final static void remove(Date date)
   {
      if( VariantPool.datePool != null ) VariantPool.datePool.remove( date );
   }

   /**
    * Retorna o próprio Variant, ou VARIANT_NULL caso seja nulo.
    * 
    */
   public final static Variant get(Variant value)
   {
      if( value == null ) return Variant.VARIANT_NULL;

      return value;
   }

   /**
    * Widening keeps the float's binary value, so 1.1f is looked up as 1.100000023841858 and does
    * not share an entry with the Double 1.1.
    */
   public final static Variant get(Float value)
   {
      if( value == null )
         return Variant.VARIANT_NULL;
      else
         return VariantPool.get( Double.valueOf( value.doubleValue() ) );
   }

   public final static Variant get(String value)
   {
      if( value == null ) return Variant.VARIANT_NULL;

      return new Variant( value );
   }

   public final static void remove(String string)
   {}

   public final static void remove(Long value)
   {
      if( VariantPool.longPool != null ) VariantPool.longPool.remove( value );
   }
}
