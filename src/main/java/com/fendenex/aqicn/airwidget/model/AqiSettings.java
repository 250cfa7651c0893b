/*
 * Keeps the settings of one widget, plus the last air-quality JSON fetched for it, as a single
 * JSON string in a private SharedPreferences file under the key PREFIX followed by the widget id.
 * Callers get an instance from create(), which loads and returns null when nothing is stored, or
 * use the static setters, which load, change one field and save straight back. Each instance
 * setter calls save(), so the stored string follows the in-memory fields. The query methods read
 * keys out of the cached mAQI object. When a key or mAQI is missing, each one catches the
 * exception and returns null, false or a default.
 */
package com.fendenex.aqicn.airwidget.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendenex.aqicn.airwidget.Asia.CityDefaultSelections;
import com.fendenex.aqicn.airwidget.common.Util;
import com.fendenex.aqicn.airwidget.common.Wind;
import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.services.TimeoutableLocationListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AqiSettings
{
     /**
      * Returns a constant false, so every branch guarded by dbg() in this class is skipped.
      */
     private static boolean dbg() { return false;}
     /**
      * Start of the preferences key; widget id 7 is stored under "xwgt17".
      */
     private static final String PREFIX = "xwgt1";
     
     /**
      * Default city id and English name that load() uses when CityDefaultSelections reports a
      * predefined city.
      */
     public static final String CITY = "Asia";
     /**
      * Error string id from the last location attempt, where 0 means no error. setCity,
      * setNearestCity and a valid or error-free result in setGeoInfo reset it to 0.
      */
     private int mAutolocateErrorStringID = 0;
     private Context mCtx;
     private String  mCityID;
     private String  mCityNameEn;
     private String  mCityNameNa;
     private String  mCityKey = null;
     private String  mWebWidgetUrl = null;
     /**
      * Cached server JSON for the current city. It is null until setAQI runs or load() parses a
      * stored "AQI" string, and all the has and get queries below read from it.
      */
     private JSONObject mAQI;

     private int     mTransparency;
     /**
      * Wall-clock milliseconds of the last setAQI call; 0 means none since the defaults were
      * applied.
      */
     private long    mUpdateDateInfo;
     private boolean mUsePinyin;
     private boolean mUseAutolocate;
     private boolean mUseNotification;
     private int mNotificationThreshold;
     private int     mWidgetStyle;
     private boolean mUseCelcius;
     /**
      * Index of the wind unit, advanced by toogleWindUnit and wrapped at Wind.Unit.MAX.
      */
     private int     mWindUnit;
     
     public String getCityID()        { return mCityID;       }
     public String getCityKey()       { return mCityKey;      }
     public JSONObject getAQI()       { return mAQI;          }
     public int    getWidgetStyle()   { return mWidgetStyle;  }
     public long   getUpdateTime()    { return mUpdateDateInfo;  }
     public boolean useAutolocate()   { return mUseAutolocate;   }
     public boolean usePinyin()       { return mUsePinyin;       }
     public int     transparency()    { return mTransparency;    }
     public int     notificationThreshold(){ return mNotificationThreshold;    }
     public boolean useNotification(){ return mUseNotification;    }

     public void setTransparency(int val) { mTransparency = val; save(); }
     
     public Wind.Unit windUnit() { return new Wind.Unit(mWindUnit); }
     /**
      * Steps the index up by one and wraps it back to Wind.Unit.MS once it reaches Wind.Unit.MAX,
      * so repeated calls cycle through the units.
      */
     public void toogleWindUnit() { mWindUnit++; if (mWindUnit >= Wind.Unit.MAX) mWindUnit = Wind.Unit.MS; save();} 

     public boolean useCelcius()     { return mUseCelcius;     }
     public void toogleTemperatureUnit() { mUseCelcius = !mUseCelcius; save(); }     

     public void tooglePinyinUsage() { mUsePinyin = !mUsePinyin; save(); }     
     public void setNotificationThreshold(int v) { mNotificationThreshold = v; save(); }     
     public void setNotification(boolean v) { mUseNotification = v; save(); }     
     public void setAutolocate(boolean b) 
     { 
         mUseAutolocate = b; 
         // Turning autolocate on sets the error id to 3 until setGeoInfo records a result; turning
         // it off leaves the id unchanged.
         if (b) mAutolocateErrorStringID = 3;
         save();
     }     
          
     public JSONObject getWeatherForecast()
     {
         JSONObject res = null;
         try
         {
             res = mAQI.getJSONObject("forecast");
         }
         catch (Exception ex) {}
         return res;
     }     
     /**
      * Uses the first element of forecast.u when present. If any step fails, including a null
      * mAQI, it builds a forecast page address from mCityID instead.
      */
     public String getWeatherForecastURL()  
     { 
         String res = null;
         try
         {
             res= mAQI.getJSONObject("forecast").getJSONArray("u").getString(0);
         }
         catch (Exception ex) 
         {
             res = "http://aqicn.org/forecast/#from:android!city:" + mCityID;
         }
         return res;
     }     

     /**
      * Display name for the forecast link, taken from the second element of forecast.u, with a
      * fixed site path kept when that lookup fails.
      */
     public String getWeatherForecastURLName()  
     { 
         String res = "aqicn.org/forecast/";
         try
         {
             res= mAQI.getJSONObject("forecast").getJSONArray("u").getString(1);
         }
         catch (Exception ex) {}
         
         return res;
     }     
     public boolean hasWeatherForecast() 
     { 
         boolean res = false;
         try 
         { 
             res = mAQI.has("forecast");
         } 
         catch (Exception e) {} 
         return res; 
     }
     
     public boolean hasNearestStations()
     {
         boolean res = false;
         try 
         { 
             res = mAQI.has("nearest");
         } 
         catch (Exception e) {} 
         return res;  
     }

     public boolean hasDataAvailable()
     {
         boolean res = false;
         try 
         { 
             // The only query that tests mAQI itself. The others return false on a null mAQI
             // because the resulting exception is caught.
             res = (mAQI != null);
         } 
         catch (Exception e) {} 
         return res;  
     }

     public boolean hasAds()
     {
         boolean res = false;
         try 
         { 
             res = mAQI.has("ad");
         } 
         catch (Exception e) {} 
         return res;  
     }
     public boolean hasMapAds()
     {
         boolean res = false;
         try 
         { 
             res = mAQI.has("mad");
         } 
         catch (Exception e) {} 
         return res;  
     }
     public boolean hasForecastAds()
     {
         boolean res = false;
         try 
         { 
             res = mAQI.has("fad");
         } 
         catch (Exception e) {} 
         return res;  
     }
     
     /**
      * True only when "cityinfo" exists and can be read as a string.
      */
     public boolean hasCityExtraInfo()
     {
         return (getCityExtraInfo() != null);
     }
     public String getCityExtraInfo()
     {
         String res = null;
         try
         {
             res = mAQI.getString("cityinfo");
         }
         catch (Exception ex) {}
         return res;
     }
     /**
      * Returns null when "attr" is absent, when mAQI is null or when the value is not an array.
      */
     public JSONArray getCityAttributions()
     {
         try
         {
             if (mAQI.has("attr")) 
             {
                 return mAQI.getJSONArray("attr");
             }
         }
         catch (Exception ex) {}
         return null;
     }
     
     
     /**
      * The city's identifiers live in the "ids" sub-object; a missing sub-object or field yields
      * null.
      */
     public String getCityUrlName()
     {
         String res = null;
         try
         {
             res = mAQI.getJSONObject("ids").getString("url");
         }
         catch (Exception ex) {}
         return res;
     }
     
     public String getCityCanonicalName()
     {
         String res = null;
         try
         {
             res = mAQI.getJSONObject("ids").getString("path");
         }
         catch (Exception ex) {}
         return res; 
     }
     public String getCityCanonicalURL()
     {
         String res = null;
         try
         {
             res = mAQI.getJSONObject("ids").getString("curl");
         }
         catch (Exception ex) {}
         return res; 
     }     
     
     public String getWebWidgetURL() { 

        String res = null;
        try
        {
            res = mAQI.getString("wgt");
        }
        catch (Exception ex) {}
        return res; 
    } 
     
     /**
      * A native name counts only when the "namena" key is present and its value is non-empty.
      */
     public boolean hasNativeName()
     {
         boolean res = false;
         try 
         { 
             res = mAQI.has("namena") && mAQI.getString("namena").length() != 0;
         } 
         catch (Exception e) {} 
         return res;             
     }
     
     /**
      * Picks "nameen" or "namena" from mAQI, and the pinyin flag works in opposite directions per
      * language. With an English UI the native name is shown only when mUsePinyin is false. With
      * any other UI it is shown only when mUsePinyin is true. For example, an English UI with
      * pinyin on shows nameen. An empty native name always leaves nameen.
      */
     public String getCityName()
     {
         String res = null;
         try
         {
            res = mAQI.getString("nameen");
            
            String nn = "";
            if (mAQI.has("namena")) nn = mAQI.getString("namena");
            if (nn.length() != 0 )
            {
                if (Util.useEnglish()) 
                { 
                    if (!mUsePinyin) res = nn; 
                }
                else 
                {   
                    if (mUsePinyin) 
                        res = nn;
                }
            }
         }
         catch (Exception ex)
         {
             // fall back to the names stored with the settings
             XLog.nope();
             
             // Applies the same language and pinyin rule to the names saved with the settings,
             // used when mAQI is null or lacks "nameen". An empty stored native name always gives
             // the English one.
             if (mCityNameNa.length() == 0)   
             {
                 res = mCityNameEn;
             }
             else
             {
                 if (Util.useEnglish()) 
                 { 
                     res = mUsePinyin ? mCityNameEn : mCityNameNa; 
                 }
                 else 
                 {   
                     res = mUsePinyin ? mCityNameNa : mCityNameEn;
                 }
             }
         }
         return res;
     }
     
     /**
      * Switches the stored widget to autolocation. It replaces the city id and both names with "-"
      * and clears the city key and the error id.
      */
     public static void setNearestCity(Context ctx, int widetID)
     {
         if (dbg()) XLog.nope();
         // The result of load() is ignored. When no record exists, the defaults load() applies
         // first are saved, which creates the record.
         AqiSettings res = new AqiSettings(ctx, widetID);
         res.load();
         res.mCityID      = "-";
         res.mCityNameEn  = "-"; 
         res.mCityNameNa  = "-";
         res.mCityKey     = null;
         res.mUseAutolocate = true;
         res.mAutolocateErrorStringID = 0;
         res.save();
         if (dbg()) XLog.nope();         
     }

     /**
      * Selects a fixed city, turns autolocation off and clears the key. The cached mAQI loaded
      * from storage is kept and saved unchanged until the next setAQI.
      */
     public static void setCity(Context ctx, int widetID, String cityID, String cityNameEn, String cityNameNa)
     {
         if (dbg()) XLog.nope();
         AqiSettings res = new AqiSettings(ctx, widetID);
         res.load();
         res.mCityID      = cityID;
         res.mCityNameEn  = cityNameEn; 
         res.mCityNameNa  = cityNameNa;
         res.mCityKey     = null;
         res.mUseAutolocate = false;
         res.mAutolocateErrorStringID = 0;
         res.save();
         if (dbg()) XLog.nope();
     }

     /**
      * Replaces only the city key, leaving every other stored field as loaded.
      */
     public static void setCityKey(Context ctx, int widetID, String key)
     {
         if (dbg()) XLog.nope();
         AqiSettings res = new AqiSettings(ctx, widetID);
         
         res.load();
         res.mCityKey = key;
         res.save();
         if (dbg()) XLog.nope();
     }
     
     /**
      * Merges a compact update into the cached mAQI. "a" becomes aqi, "u" becomes time, and "t"
      * becomes ctemp, or "-" when "t" is absent. "n" is either an [english, native] array or a
      * single English name that empties the native one. The first merge copies the old "time" into
      * "xtime", and later merges leave xtime alone. With a null mAQI nothing is merged but save()
      * still runs. An exception part way keeps the earlier puts.
      */
     public void setMinAQI(JSONObject newVal)
     {
         try
         {
             if (mAQI != null)
             {
                 mAQI.put("aqi", newVal.getString("a"));

                 if (!mAQI.has("xtime"))
                    mAQI.put("xtime", mAQI.getLong("time"));
                 mAQI.put("time", newVal.getLong("u"));
                 
                 if (newVal.has("t"))
                    mAQI.put("ctemp", newVal.getString("t"));
                 else
                    mAQI.put("ctemp", "-");
                 
                 JSONArray no = newVal.optJSONArray("n");
                 if (no != null)
                 {
                     mAQI.put("nameen", no.getString(0));
                     mAQI.put("namena", no.getString(1));                     
                 }
                 else
                 if (newVal.has("n"))
                 {
                     mAQI.put("nameen", newVal.getString("n"));
                     mAQI.put("namena", "");
                 }
                 
             }
         }
         catch (Exception ex) 
         {
             XLog.nope();
             ex.printStackTrace();
         }
         save();
     }
     /**
      * Replaces the cache wholesale and stamps the current time. The city key is taken from
      * ids.key and the city id from "cityID" when present; otherwise the previous values remain.
      * Passing null stores an empty AQI string.
      */
     public void setAQI(JSONObject aqi)
     {
         mUpdateDateInfo =  Calendar.getInstance().getTime().getTime();
         if (dbg()) XLog.nope();
         
         mAQI = aqi;
         
         try
         {
             mCityKey = mAQI.getJSONObject("ids").getString("key");
             XLog.nope();
         }
         catch (Exception ex)
         {
             XLog.nope();
         }
         
         try
         {
             if (mAQI != null && mAQI.has("cityID"))
             {
                 mCityID = mAQI.getString("cityID");
                 XLog.nope();
             }
         }
         catch (Exception ex) 
         { 
         }
         
         if (dbg()) XLog.nope();
         save();
         dump();
         if (dbg()) XLog.nope();
     }
     
     public void setGeoInfo(TimeoutableLocationListener.GeoLocInfo geo)
     { 
         // Records an error only for a non-null, invalid result carrying a non-zero id; every
         // other result clears the stored id to 0.
         if (geo == null || geo.isValid() || geo.getErrorStringID() == 0)
         {
             mAutolocateErrorStringID = 0;
         }
         else
         {
             XLog.nope();
             mAutolocateErrorStringID = geo.getErrorStringID();
         }
         save();
     } 
     
     public int getGeoInfoErrorStringID()
     { 
         return mAutolocateErrorStringID;
     }
     
     /**
      * Loads the stored record, replaces only the widget style and writes it back.
      */
     public static void setWidgetStyle(Context ctx, int widetId, int ws)
     {
         AqiSettings res = new AqiSettings(ctx, widetId);
         res.load();
         res.mWidgetStyle = ws;
         res.save();
     }

     /**
      * The context is kept for the SharedPreferences access in json() and save().
      */
     private AqiSettings(Context ctx, int widetId)
     {
         mWidetID = widetId;
         mCtx = ctx;
     }
     
     /**
      * Returns null when no record is stored for this widget id, or when the stored string is not
      * valid JSON.
      */
     public static AqiSettings create(Context ctx, int widetId)
     {
         AqiSettings res = new AqiSettings(ctx, widetId);
         if (!res.load())
         {
             res = null;
         }
         return res;   
     }
     
     /**
      * Applies defaults first, then overlays the stored values. The five keys read without has()
      * checks must exist. If one is missing, the exception skips every later key, including AQI
      * and cityKey, but load still returns true. Keys tested with has() keep their defaults when
      * absent.
      */
     private boolean load()
     {
         boolean res = true;

         if (dbg()) XLog.nope();
         
         mWidgetStyle = 0;
         mTransparency = 100;
         mUsePinyin = true;
         mUseCelcius = true;
         mWindUnit = 0;
         mUseAutolocate = false;
         mUseNotification = false;
         mNotificationThreshold = 150;
         mAutolocateErrorStringID = 0;

         
         // The default city depends on whether CityDefaultSelections has a predefined city.
         if (!CityDefaultSelections.isCityPredefined())
         {
             mCityID = "Beijing";
             mCityNameEn = "Beijing";
             mCityNameNa = "北京";
         }
         else
         {
             mCityID = CITY;
             mCityNameEn = CITY;
             mCityNameNa = CityDefaultSelections.cityNativeName();
         }

         mUpdateDateInfo =  0;
         mCityKey = null;  
         mWebWidgetUrl = null;
         
         JSONObject value = json();
         if (value == null && dbg()) XLog.nope();
         if (value != null)
         {
             try
             {
                mTransparency    = value.getInt("transparency");
                
                mCityID          = value.getString("cityID");
                mCityNameEn      = value.getString("cityNameEn");
                mCityNameNa      = value.getString("cityNameNa");
                mWidgetStyle     = value.getInt("widgetStyle");
                
                if (value.has("mUpdateDateInfo")) mUpdateDateInfo = value.getLong("mUpdateDateInfo");
                
                if (value.has("usePinyin2"))          
                    mUsePinyin    = value.getBoolean("usePinyin2");
                if (value.has("mUseAutolocate"))       
                    mUseAutolocate = value.getBoolean("mUseAutolocate");
                if (value.has("mUseNotification"))       
                    mUseNotification = value.getBoolean("mUseNotification");
                if (value.has("mNotificationThreshold"))       
                    mNotificationThreshold = value.getInt("mNotificationThreshold");
                
                if (value.has("mAutolocateErrorStringID"))
                    mAutolocateErrorStringID = value.getInt("mAutolocateErrorStringID");

                if (value.has("mUseCelcius"))         
                    mUseCelcius    = value.getBoolean("mUseCelcius");
                
                if (value.has("mWindUnit"))         
                    mWindUnit    = value.getInt("mWindUnit");                            
                
                // The server JSON is stored as a string. An empty string, which save() writes for
                // a null mAQI, or a string that fails to parse, leaves mAQI as it was: null for a
                // fresh instance.
                if (value.has("AQI"))     
                {
                    String aqis = value.getString("AQI");
                    if (aqis != null && aqis.length() > 0)
                    {
                        try 
                        { 
                            mAQI = new JSONObject(aqis);
                            
                            if (dbg()) XLog.nope();
                        }
                        catch (Exception ex2) 
                        { 
                            if (dbg()) XLog.nope();
                        }
                    }
                    else
                    {
                        if (dbg()) XLog.nope();
                    }
                }
                
                if (value.has("cityKey")) 
                { 
                    mCityKey = value.getString("cityKey");
                    
                    if (dbg()) XLog.nope();
                }

             }
             catch (Exception ex) 
             {
                 if (dbg()) XLog.nope();
             }
             
             dump();
             // Writes the record back straight away, so the stored JSON holds every key save()
             // writes, with defaults for any that were absent. Widget id -1 is never written.
             if (mWidetID != -1) 
             {
                 save();
             }
             else if (dbg()) XLog.nope();
             
             if (dbg()) XLog.nope();
         }
         else 
         {
             if (dbg()) XLog.nope();
             if (dbg()) XLog.nope();
             res = false;
         }
         return res;
     }
     
     private void dump()
     {
         if (dbg()) 
         {
            XLog.nope();
            XLog.nope();
            XLog.nope();
            XLog.nope();
            XLog.nope();
            XLog.nope();
            XLog.nope();
         }
     }
     
     private String sh(JSONObject o)
     {
         String s = "null";
         if (o != null)
         {
             s = o.toString();
             if (s.length() > 50) s = s.substring(0, 50) + "..."; 
         }
         return s;
     }
     
     private int     mWidetID;
     /**
      * Returns null when the key has no stored string or the string is not valid JSON.
      */
     private JSONObject json()
     {
         JSONObject res = null;
         try
         {
             SharedPreferences settings = mCtx.getSharedPreferences("aqin.info", Context.MODE_PRIVATE);
             
             if (dbg()) XLog.nope();
             
             String val = settings.getString(PREFIX + mWidetID, "");
             if (val.length() == 0) 
             {
                 if (dbg()) XLog.nope();
             }
             else
             {                 
                res = new JSONObject(val);
             }
         }
         catch (Exception ex) 
         {
             if (dbg()) XLog.nope();
         }
         return res;
     }

     public void save()
     {
         // Widget id -1 and an empty city id both suppress writing.
         if (mWidetID == -1)
         {
             if (dbg()) XLog.nope();
             return;
         }
         
         if ("".equals(mCityID)) { if (dbg()) XLog.nope(); return; }
         
         if (dbg()) XLog.nope();
         if (dbg()) XLog.nope();
         SharedPreferences settings = mCtx.getSharedPreferences("aqin.info", Context.MODE_PRIVATE);
         SharedPreferences.Editor prefEdit = settings.edit();
        
         
         try
        {
            JSONObject jo = new JSONObject();
            jo.put("transparency",    mTransparency);
            jo.put("usePinyin2",      mUsePinyin);
            
            jo.put("cityID",          mCityID);
            jo.put("cityNameEn",      mCityNameEn);
            jo.put("cityNameNa",      mCityNameNa);            
            jo.put("widgetStyle",     mWidgetStyle);
            jo.put("mUpdateDateInfo", mUpdateDateInfo);
            
            jo.put("mUseAutolocate", mUseAutolocate);
            jo.put("mUseNotification", mUseNotification);
            jo.put("mNotificationThreshold", mNotificationThreshold);
            jo.put("mAutolocateErrorStringID", mAutolocateErrorStringID);
            jo.put("mUseCelcius", mUseCelcius);
            jo.put("mWindUnit", mWindUnit);
            // A null cache is stored as "" and a null key as "". Reloading therefore gives an
            // empty mAQI but a city key of "" rather than null.
            jo.put("AQI", (mAQI != null ? mAQI.toString() : ""));
            jo.put("cityKey", mCityKey != null ? mCityKey: "");
            
            prefEdit.putString(PREFIX + mWidetID, jo.toString());
            if (dbg()) XLog.nope();
            
         }
         catch (Exception ex) 
         {
             if (dbg()) XLog.nope();
         }
         // The commit runs even if building the JSON threw. The new string is then never put, so
         // the stored value stays unchanged.
         prefEdit.commit();
         if (dbg()) XLog.nope();
     }
}
