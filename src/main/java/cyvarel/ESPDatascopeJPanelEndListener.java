/*
 * Relays each ActionEvent, unchanged, to ESPDatascopeJPanel.jButtonEnd_actionPerformed.
 */
package cyvarel;

import java.awt.event.ActionEvent;

class ESPDatascopeJPanelEndListener
        implements java.awt.event.ActionListener
{
    /**
     * Set once; a null panel fails only when an event arrives, not at construction.
     */
    private final ESPDatascopeJPanel adaptee;

    ESPDatascopeJPanelEndListener (ESPDatascopeJPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        adaptee.jButtonEnd_actionPerformed (e);
    }
}
