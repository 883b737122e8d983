package cyvarel;

import java.awt.event.ActionEvent;

/**
 * Sends Run button events to the panel; a null adaptee fails only on click.
 */
class ESPDatascopeJPanelRunListener
        implements java.awt.event.ActionListener
{
    private final ESPDatascopeJPanel df;

    ESPDatascopeJPanelRunListener (ESPDatascopeJPanel adaptee)
    {
        this.df = adaptee;
    }

    @Override
    public void actionPerformed (ActionEvent e)
    {
        df.jButtonRun_actionPerformed (e);
    }
}
