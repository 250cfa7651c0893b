package com.fendenex.aqicn.airwidget;

import org.robolectric.annotation.Implements;

/**
 * Host fix: Robolectric's own shadow skips ZoomButtonsController's real constructor, which leaves
 * osmdroid's MapView without its controls. This empty shadow lets the real class run.
 */
@Implements(android.widget.ZoomButtonsController.class)
public class ShadowZoomButtonsController {
}
