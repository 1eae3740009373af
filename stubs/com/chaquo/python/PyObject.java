/*
 * Stand-in for Chaquopy's com.chaquo.python.PyObject: a Jython object, with only the members the
 * app calls.
 */
package com.chaquo.python;

import org.python.core.Py;

public class PyObject {
    private final org.python.core.PyObject object;

    PyObject(org.python.core.PyObject object) {
        this.object = object;
    }

    public static PyObject fromJava(Object value) {
        return new PyObject(Py.java2py(value));
    }

    /** Calls the attribute with the arguments converted to Python; a PyObject goes as it is. */
    public PyObject callAttr(String name, Object... args) {
        org.python.core.PyObject[] pyArgs = new org.python.core.PyObject[args.length];
        for (int i = 0; i < args.length; i++) {
            pyArgs[i] = args[i] instanceof PyObject ? ((PyObject) args[i]).object : Py.java2py(args[i]);
        }
        return new PyObject(object.__getattr__(name).__call__(pyArgs));
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
