/*
 * Callback telling the host to switch the search icon's state.
 */
package com.telnetro.getsoundcloud;

public interface OnSearchResultsListener {
    void notifySearchIcon(boolean isSearch);
}
