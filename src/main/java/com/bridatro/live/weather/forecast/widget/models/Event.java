/*
 * Event kinds; its only value signals a weather news status change.
 */
package com.bridatro.live.weather.forecast.widget.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
