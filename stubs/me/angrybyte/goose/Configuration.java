// Stand-in for the goose article extractor's Configuration (me.angrybyte.goose is not served): where it may keep files, and how long a page may take.
package me.angrybyte.goose;

public class Configuration {
    private final String mCacheDirectory;
    private int mTimeoutMillis = 10000;

    public Configuration(String cacheDirectory) {
        mCacheDirectory = cacheDirectory;
    }

    public String getLocalStoragePath() {
        return mCacheDirectory;
    }

    public int getConnectionTimeout() {
        return mTimeoutMillis;
    }

    public void setConnectionTimeout(int timeoutMillis) {
        mTimeoutMillis = timeoutMillis;
    }
}
