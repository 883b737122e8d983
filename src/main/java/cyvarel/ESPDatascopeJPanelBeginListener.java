/*
 * Relays each ActionEvent, unchanged, to ESPDatascopeJPanel.jButtonBegin_actionPerformed.
 */
package cyvarel;

import java.awt.event.ActionEvent;

class ESPDatascopeJPanelBeginListener
        implements java.awt.event.ActionListener
{
    /**
     * Set once; a null panel fails only when an event arrives, not at construction.
     */
    private final ESPDatascopeJPanel adaptee;

    ESPDatascopeJPanelBeginListener (ESPDatascopeJPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        adaptee.jButtonBegin_actionPerformed (e);
    }
}
