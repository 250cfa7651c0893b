/*
 * Tells whether this build has a predefined city and gives that city's native-script name, both
 * decided by the CITY constant.
 */
package com.fendenex.aqicn.airwidget.Asia;

/**
 * CityDefaultSelections is the configuration which city is provide by specials version of the application.
 */
public class CityDefaultSelections {
    private static final String CITY = "Asia";

    public static boolean isCityPredefined() {
        return CITY.equals("Beijing") || CITY.equals("Shanghai") || CITY.equals("Chengdu") ||
                CITY.equals("Shenzhen") || CITY.equals("HongKong") || CITY.equals("Guangzhou");
    }

    /**
     * Returns "" for any CITY outside the listed ones. With CITY set to "Asia", isCityPredefined
     * is false and this returns an empty name.
     */
    public static String cityNativeName() {
        String na = "";
        if (CITY.equals("Beijing")) na = "北京";
        if (CITY.equals("Shanghai")) na = "上海";
        if (CITY.equals("Chengdu")) na = "成都";
        if (CITY.equals("Guangzhou")) na = "广州";
        if (CITY.equals("Shenzhen")) na = "深圳";
        if (CITY.equals("HongKong")) na = "香港";
        if (CITY.equals("Guangzhou")) na = "广州";
        return na;
    }
}
