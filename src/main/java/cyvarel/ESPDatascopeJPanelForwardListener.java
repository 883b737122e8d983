package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Forward button events to the panel; a null adaptee fails only on click.
 */
class ESPDatascopeJPanelForwardListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelForwardListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonForward_actionPerformed (e);
    }
}
