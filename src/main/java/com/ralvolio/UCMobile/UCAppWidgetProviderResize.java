package com.ralvolio.UCMobile;

/** Contact widget, resizable (res/xml/widget_resize.xml); BroadcastReceiverWidget draws it. */
public class UCAppWidgetProviderResize extends UCAppWidgetProvider
{
}
