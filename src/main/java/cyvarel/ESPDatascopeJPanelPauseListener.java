/*
 * Relays each ActionEvent, unchanged, to ESPDatascopeJPanel.jButtonPause_actionPerformed.
 */
package cyvarel;

import java.awt.event.ActionEvent;

class ESPDatascopeJPanelPauseListener
        implements java.awt.event.ActionListener
{
    /**
     * Set once; a null panel fails only when an event arrives, not at construction.
     */
    private final ESPDatascopeJPanel adaptee;

    ESPDatascopeJPanelPauseListener (ESPDatascopeJPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        adaptee.jButtonPause_actionPerformed (e);
    }
}
