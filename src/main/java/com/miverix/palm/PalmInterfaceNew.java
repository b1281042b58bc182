/*
 * Holds an unset PyTorch Module field and an empty private init method.
 */
package com.miverix.palm;

import org.pytorch.Module;

public class PalmInterfaceNew {

    private static final String TAG = "ZTPalmInterfaceNew";
    Module module;

    private void libraryInit(){

    }
}
