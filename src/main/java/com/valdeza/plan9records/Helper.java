package com.valdeza.plan9records;

import com.parse.ParseConfig;

public class Helper {
    /**
     * Starts at 0, so the first call in each process always fetches.
     */
    private static long lastFetchedTime;
    //the number of milliseconds at which we refetch the ParseConfig - 12 hours
    private static final long configRefreshInterval = 1000 * 60 * 60 * 12;

    public static void refreshConfig(){
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastFetchedTime > configRefreshInterval){
            // Stamped when the fetch starts, so the next fetch waits the full interval whatever
            // the outcome.
            lastFetchedTime = currentTime;
            ParseConfig.getInBackground();
        }
    }
}
