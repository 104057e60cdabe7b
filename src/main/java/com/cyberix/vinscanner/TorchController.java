/*
 * Queries and sets a torch's state. Every method declares the checked exceptions of Java
 * reflection, so callers must catch or declare them.
 */
package com.cyberix.vinscanner;

import java.lang.reflect.InvocationTargetException;

interface TorchController {
	
	boolean isSupported() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

	boolean isOn() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

	void setOn(boolean on) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;
}
