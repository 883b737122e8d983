/*
 * Relays each ActionEvent, unchanged, to ESPDatascopeJPanel.jButtonRewind_actionPerformed.
 */
package cyvarel;

import java.awt.event.ActionEvent;

class ESPDatascopeJPanelRewindListener
        implements java.awt.event.ActionListener
{
    /**
     * Set once; a null panel fails only when an event arrives, not at construction.
     */
    private final ESPDatascopeJPanel adaptee;

    ESPDatascopeJPanelRewindListener (ESPDatascopeJPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        adaptee.jButtonRewind_actionPerformed (e);
    }
}
