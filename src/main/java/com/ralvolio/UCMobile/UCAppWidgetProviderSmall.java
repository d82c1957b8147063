package com.ralvolio.UCMobile;

/** Contact widget, 2 x 1 cells (res/xml/widget_small.xml); BroadcastReceiverWidget draws it. */
public class UCAppWidgetProviderSmall extends UCAppWidgetProvider
{
}
