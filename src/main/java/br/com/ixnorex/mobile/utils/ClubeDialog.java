/*
 * Creates a material SimpleDialog for a given context and holds a public Dialog field for callers.
 */
package br.com.ixnorex.mobile.utils;

import android.content.Context;

import com.rey.material.app.Dialog;
import com.rey.material.app.SimpleDialog;

public class ClubeDialog {

    public Dialog openDialog;

    public SimpleDialog showSimpleDialog(Context _context){

        return new SimpleDialog(_context);

    }

}
