/*
 * Declares a single callback for closing the navigation.
 */
package com.torbedor.iReader.cartoon.ui;

public interface NavigationListener {

    void closeNavigation();

}
