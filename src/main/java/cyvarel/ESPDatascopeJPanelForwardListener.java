/*
 * Relays each ActionEvent, unchanged, to ESPDatascopeJPanel.jButtonForward_actionPerformed.
 */
package cyvarel;

import java.awt.event.ActionEvent;

class ESPDatascopeJPanelForwardListener
        implements java.awt.event.ActionListener
{
    /**
     * Set once; a null panel fails only when an event arrives, not at construction.
     */
    private final ESPDatascopeJPanel adaptee;

    ESPDatascopeJPanelForwardListener (ESPDatascopeJPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        adaptee.jButtonForward_actionPerformed (e);
    }
}
