package com.telnetro.getsoundcloud;

/**
 * Defines the MVP interfaces to be used across our programm.
 */
public interface Search {

    /**
     * Public enumeration to state the appearance of the progressBar
     */
    int LOADING = 1;
    int NEW_SEARCH = 2;
    int UPDATE_SEARCH = 3;
    int END_LOADING = 4;

    /**
     * Required View in the MVP pattern
     */
    interface RequiredViewOps {

        /**
         * sets the progress DialogBox layout state
         *
         * @param state values that correspond to the layouts: loading, newSearch, update and
         *              end-loading
         */
        void loadingLayout(int state);

        /**
         * pushes the resulted tracks onto RecyclerView list-items
         *
         * @param responseList Track(s) got on searching (or getting searching result)
         */
        void showResult(boolean UpdateSearch, Track... responseList);

        /**
         * handles and shows user the errors occurred
         *
         * @param message error message. Those messages have been customized and fixed, thus cannot
         *                be big changed.
         */
        void errorToasting(String message);

        /**
         * makes the search icon to show/hide if possible
         */
        void notifySearchIcon(boolean show);
    }

    /**
     * Required Presenter in the MVP pattern
     */
    interface RequiredPresenterOps {

        /**
         * it posts the search results from the SearchModel to the SearchPresenter.
         * The SearchPresenter, then, forwards it to the view
         *
         * @param searchResultTracks {@link ResponseList} includes Track(s) got as searching result
         * @param success            flag that may be true (searching succeeded) but result is null
         *                           (search not available) or false (unreachable network)
         */
        void setResult(ResponseList searchResultTracks, boolean success);

    }

    /**
     * Provided Presenter in the MVP pattern
     */
    interface ProvidedPresenterOps {

        /**
         * This event tries to search song title that was given. The title is verified in the
         * presenter and tasks are pushed to the Model via the {@link ProvidedModelOps}
         *
         * @param title song title to search for; null keeps the last one
         */
        void searchTrack(String title, boolean onScrolling);

        /**
         * this runs when the app is terminating. better wiping reference,
         * free up memory and avoid memory leaks
         */
        void onDestroy();
    }

    /**
     * Provided Model in the MVP pattern
     */
    interface ProvidedModelOps {

        /**
         * This event gets the result from the API which in turn sends it to the
         * RequiredPresenterOps
         *
         * @param title  {@link String} title of the song to be searched
         * @param offset number of record skipped
         */
        void getResult(String title, int offset);

        /**
         * this is when the user tries to search for another song that needs cancelling this search
         */
        void cancelGettingResult();

        /**
         * this runs when the app is terminating. better wiping reference (i.e to the Presenter),
         * free up memory and avoid memory leaks
         */
        void onDestroy();
    }

}
