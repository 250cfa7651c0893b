/*
 * Represents one row of a city or station list: an optional JSON object, English and native
 * display names, a pollutant string and an entryType that says what kind of row it is. Each
 * factory method fixes the type. The constructor reads the key from the object's "key" field, and
 * the key stays "" when there is no object or field. The AQI value and timestamp start empty and
 * are filled by setAQI or update.
 */
package com.fendenex.aqicn.airwidget.model;

import java.util.ArrayList;

import org.json.JSONObject;

public class CityRecord
{
     public enum entryType { tSeparator, tCity, tStation, tAutolocate, tInfo, tLoading }

     private JSONObject  mobj;
     private String      men;
     private String      mcn;
     private String      mKey = "";
     
     
     private String      maqi = "";
     private String      mts = "";
     private String      mpol;
     
     public  entryType   mType;

     public String   en() { return men; }
     public String   cn() { return mcn; }
     public String pol() { return mpol; }
     
     public JSONObject json() { return mobj; }
     public entryType  getType() { return mType; }
     
     public String key() { return mKey; }
     public String aqi() { return maqi; }
     public String ts() { return mts; }
     
     
     /**
      * The key lookup fails quietly for a null object, so separators, info, autolocate and loading
      * rows keep an empty key.
      */
     private CityRecord(JSONObject obj, String en, String cn, String pol, entryType type)
     {
         mType = type;
         mobj = obj;
         men = en;
         mcn = cn;
         mpol = pol;
         
         try 
         { 
             mKey = obj.getString("key");
         }
         catch (Exception ex) { }
     }

     static public CityRecord createSeparator(String en, String cn){
         return new CityRecord(null, en, cn, "", entryType.tSeparator);
     }

     static public CityRecord createInfo(String en, String cn){
         return new CityRecord(null, en, cn, "", entryType.tInfo);
     }

     static public CityRecord createCity(JSONObject obj, String en, String cn)
     {
         return new CityRecord(obj, en, cn, "", entryType.tCity);
     }
     
     static public CityRecord createStation(JSONObject obj, String en, String cn, String pol)
     {
         return new CityRecord(obj, en, cn, pol, entryType.tStation);
     }

     /**
      * The English name fills both name slots, and the second argument is stored as the pollutant
      * string, so pol() returns it.
      */
     static public CityRecord createAutolocate(String en, String cn)
     {
         return new CityRecord(null, en, en, cn, entryType.tAutolocate);
     }
     
     static public CityRecord createWaitLoading(String en)
     {
         // The given text fills both name slots, so cn() returns the same text as en().
         return new CityRecord(null, en, en, "", entryType.tLoading);
     }
     
     public void setAQI(String aqi, String ts)
     {
         maqi = aqi;
         mts = ts;
     }
     
     /**
      * Replaces the object, then copies "v" and "t" into the AQI and timestamp. If either key is
      * missing, both previous values stay. The key is not re-read from the new object.
      */
     public void update(JSONObject obj)
     {
         mobj = obj;
         try
         {
            setAQI(obj.getString("v"), obj.getString("t"));
         }
         catch (Exception ex) { }
     }
     
     /**
      * Returns one "english native" string per record, in list order; an empty list gives an empty
      * array.
      */
     public static String[] toStringArray(ArrayList<CityRecord> cities) {
         String [] sa = new String[cities.size()];

         int i = 0;
         for(CityRecord cr: cities)
         {
             sa[i] = cr.en() + " " + cr.cn();
             ++i;
         }
         return sa;
     }

}
