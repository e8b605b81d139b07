package com.bridatro.live.weather.forecast.widget.widgets;

import android.appwidget.AppWidgetProvider;

/**
 * A widget kind that the drawer asks AppWidgetManager about; it has none of its own here.
 */
public class KWidgetProvider extends AppWidgetProvider {
}
