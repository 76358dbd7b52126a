package jxbrowser.api;

/**
 * Decides which URLs a browser may load.
 */
public interface NavigationUrlAcceptor {

    /**
     * @return false to block the load of url
     */
    boolean acceptURL(String url);
}
