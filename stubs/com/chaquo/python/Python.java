/*
 * Stand-in for Chaquopy's com.chaquo.python.Python, whose runtime holds Android-only native code.
 * Only the members the app calls; it hands on to Jython 2.7, which runs the app's Python module
 * from src/main/python (on the class path) through __pyclasspath__/.
 */
package com.chaquo.python;

import com.chaquo.python.android.AndroidPlatform;

import org.python.core.Py;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

public class Python {
    private static Python instance;

    private Python() {
        PythonInterpreter.initialize(System.getProperties(), null, new String[0]);
        Py.getSystemState().dont_write_bytecode = true;
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(AndroidPlatform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return new PyObject(imp.importName(name, true));
    }
}
