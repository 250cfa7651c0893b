/*
 * Receives widget broadcasts and routes each by its action. A click opens ClickActivity for the
 * widget's saved city settings, reload and refresh actions pass the widget ID to WidgetDisp, and
 * system update requests trigger a minimal reload for every widget. The widget ID doubles as the
 * city ID throughout. sendRefreshEvent is the sending side: it either starts UpdateService
 * directly or broadcasts an action that onReceive reads back through the "widgetID" extra.
 */
package com.fendenex.aqicn.airwidget.Asia;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.fendenex.aqicn.airwidget.common.XLog;
import com.fendenex.aqicn.airwidget.model.AqiSettings;
import com.fendenex.aqicn.airwidget.services.UpdateService;
import com.fendenex.aqicn.airwidget.views.widget.WidgetDisp;

/**
 * CityAirWidget is the app widget provider handling click, reload and refresh actions.
 */
public class CityAirWidget extends AppWidgetProvider {
    public static final String RELOAD = "com.fendenex.aqicn.airwidget.intent.action.RELOAD";
    public final static String USER_CLICK_INTENT = "com.fendenex.aqicn.airwidget.intent.action.CLICK";
    public final static String REFRESH = "com.fendenex.aqicn.airwidget.intent.action.REFRESH";
    public static final String RELOADSILENT = "com.fendenex.aqicn.airwidget.intent.action.RELOADSILENT";

    public CityAirWidget() {
        super();
    }

    static public void sendRefreshEvent(Context ctx, int widgetID, String mode) {
        // The silent mode skips the broadcast round trip and starts UpdateService, passing the ID
        // under "cityID". Other modes are broadcast as an action carrying "widgetID".
        if (mode == RELOADSILENT) {
            Intent myIntent = new Intent(ctx, UpdateService.class);
            myIntent.putExtra("cityID", widgetID);
            ctx.startService(myIntent);
        } else {
            XLog.nope();
            Intent i = new Intent();
            i.setAction(mode);
            i.putExtra("widgetID", widgetID);
            ctx.sendBroadcast(i);
        }
    }

    public void onReceive(Context context, Intent intent) {
        // The flag is a local constant false, so each guarded XLog call below is skipped.
        boolean debug = false;
        if (debug) XLog.nope();
        if (intent.getAction() != null) {
            if (debug) XLog.nope();
            // -1 marks an intent with no widget ID. Such intents trigger none of the actions below
            // and only reach super.onReceive.
            int cityID = intent.getIntExtra("widgetID", -1);

            if (cityID == -1) {
                if (debug) XLog.nope();
            } else {
                if (debug) XLog.nope();
                if (intent.getAction().equals(USER_CLICK_INTENT)) {
                    // Settings may be null for an unknown ID, and then the click is ignored.
                    AqiSettings s = AqiSettings.create(context, cityID);

                    if (s != null) {
                        if (debug) XLog.nope();
                        if (debug) XLog.nope();
                        Intent i = new Intent(context, ClickActivity.class);
                        i.putExtra("cityID", cityID);
                        i.putExtra("cityURL", s.getCityID());
                        // NEW_TASK is needed because a receiver context is not an activity.
                        // CLEAR_TOP brings an existing ClickActivity in that task forward rather
                        // than stacking another one.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        i.setAction(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        if (debug) XLog.nope();
                        context.startActivity(i);
                    }
                } else if (intent.getAction().equals(RELOAD)) {
                    if (debug) XLog.nope();
                    WidgetDisp.reloadAqi(context, cityID, WidgetDisp.reloadMode.tForeground);
                } else if (intent.getAction().equals(RELOADSILENT)) {
                    if (debug) XLog.nope();
                    WidgetDisp.reloadAqi(context, cityID, WidgetDisp.reloadMode.tSilent);
                } else if (intent.getAction().equals(REFRESH)) {
                    if (debug) XLog.nope();
                    WidgetDisp.refreshAqi(context, cityID);
                }
            }

            // Passing the intent on lets AppWidgetProvider dispatch the standard widget actions,
            // such as the update that reaches onUpdate. Intents with a null action never get here.
            super.onReceive(context, intent);
        }

        if (debug) XLog.nope();
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        XLog.nope();
        XLog.nope();
        // Each widget ID is used as its city ID, and a minimal foreground reload is requested for
        // it.
        for (int j = 0; j < appWidgetIds.length; j++) {
            int cityID = appWidgetIds[j];
            XLog.nope();
            WidgetDisp.reloadMinimumAqi(context, cityID, WidgetDisp.reloadMode.tForeground);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        XLog.nope();
    }
}
