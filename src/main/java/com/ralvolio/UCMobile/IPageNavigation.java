package com.ralvolio.UCMobile;

// Receives the page chosen in a DialogNavigator.
public interface IPageNavigation {
	public void pageNavigationSelected(int pageNo);
}
