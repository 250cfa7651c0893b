/*
 * Inherits all behavior from AppViewActivity unchanged, under its own activity name.
 */
package com.fendenex.aqicn.airwidget.Asia;

import com.fendenex.aqicn.airwidget.views.AppViewActivity;

public class ClickActivity extends AppViewActivity
{
}
