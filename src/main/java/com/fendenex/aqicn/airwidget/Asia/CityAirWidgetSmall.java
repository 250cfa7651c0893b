package com.fendenex.aqicn.airwidget.Asia;

/**
 * CityAirWidgetSmall is the provider for the small widget.
 */
public class CityAirWidgetSmall extends CityAirWidget {


}
