/*
 * A link button that opens its stored address in the platform URL displayer when activated, and
 * shows that address in the status bar while the mouse is over it.
 */
package org.taldavik.modules.taldavik.helpcenter;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import org.openide.awt.HtmlBrowser;
import org.openide.awt.StatusDisplayer;

class WebLink extends LinkButton {
    private String url;

    public WebLink(String text, String url, boolean useExternalBrowser) {
        super(text, useExternalBrowser);
        this.url = url;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The text is passed through getURLFromString, so an address without a scheme still opens
        // as http.
        HtmlBrowser.URLDisplayer.getDefault().showURL(getURLFromString(url));
    }

    @Override
    protected void onMouseExited(MouseEvent e) {
        StatusDisplayer.getDefault().setStatusText("");
    }

    @Override
    protected void onMouseEntered(MouseEvent e) {
        StatusDisplayer.getDefault().setStatusText(url);
    }

    public static URL getURLFromString(String urlString) {
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            try {
                return new URL("http://"+urlString);
            } catch (MalformedURLException ex) {
                return null;
            }
        }
    }
}
