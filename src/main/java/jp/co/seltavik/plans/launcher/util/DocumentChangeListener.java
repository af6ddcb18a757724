/*
 * Routes insert, remove and attribute-change notifications into one abstract documentChanged, so a
 * subclass handles any edit of a Swing document in a single method and cannot miss one of the
 * three callbacks.
 */
package jp.co.seltavik.plans.launcher.util;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Sends every kind of document change to documentChanged.
 */
public abstract class DocumentChangeListener implements DocumentListener{

    public abstract void documentChanged(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e){
        documentChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e){
        documentChanged(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e){
        documentChanged(e);
    }
}
