package com.ralvolio.UCMobile;

/** Contact widget, 4 x 2 cells (res/xml/widget_large.xml); BroadcastReceiverWidget draws it. */
public class UCAppWidgetProviderLarge extends UCAppWidgetProvider
{
}
