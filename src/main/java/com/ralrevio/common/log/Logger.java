/*
 * Sends log lines to android.util.Log under a per-instance tag and optional prefix, filtered by
 * one level threshold shared by every Logger. Each level method checks the global switch and the
 * threshold, builds the message with buildMsg, writes it to Android's log and then hands it to
 * cache. Caching stays off until startCaching sets a size limit; stopCaching turns it off and
 * empties it, and getCache returns a copy. The static setters and the cache methods are
 * synchronized on the class.
 */
package com.ralrevio.common.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Logger {
    
    /**
     * An entry is emitted only when its level constant is at least this value; Android's levels
     * rise from VERBOSE to ERROR, so by default only e and w pass.
     */
    private static int sLogLevel = android.util.Log.WARN;
    
    private static boolean sShowThreadId = true;
    
    /**
     * Switch to turn logging off completely
     */
    private static boolean Open = true;

    private static List<CacheEntry> sCache = new ArrayList<CacheEntry>();
    /**
     * Zero means caching is off; a positive value is the size beyond which cache purges old
     * entries.
     */
    private static int sCacheLength = 0;

    public static synchronized int getLogLevel() {
        return sLogLevel;
    }

    public static synchronized void setLogLevel(final int logLevel) {
        sLogLevel = logLevel;
    }
    
    public static synchronized void showThreadId(boolean showThreadId) {
    	sShowThreadId = showThreadId;
    }

    private final String mTag;
    private String mPrefix;

    @Deprecated
    public Logger(Class<?> clazz) {
    	mTag = clazz.getSimpleName();
    }
    
    public Logger(String tag) {
    	// The regex matches single spaces, so "Gps Connector" becomes the tag "Gps-Connector".
    	mTag = tag.replaceAll(" ", "-"); // No spaces in tags
    }

    public String getTag() {
        return mTag;
    }

    /**
     * Used to prefix all log entries
     */
    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public static synchronized void startCaching(final int approxSize) {
        android.util.Log.i(Logger.class.getSimpleName(), "START CACHING " + approxSize);
        // Adds 20% headroom and truncates, so an approxSize of 100 gives a limit of 120.
        sCacheLength = (int) (approxSize * 1.2);
    }

    public static synchronized void stopCaching() {
        android.util.Log.i(Logger.class.getSimpleName(), "STOP CACHING");
        sCacheLength = 0;
        sCache.clear();
    }

    public static synchronized List<CacheEntry> getCache() {
        // A copy is returned so the caller can iterate it while further logging replaces or grows
        // sCache.
        List<CacheEntry> safeList = new ArrayList<CacheEntry>(sCache);
        return safeList;
    }

    private static String buildMsg(final String prefix, final Object... objs) {
    	StringBuilder sb = new StringBuilder();
    	// With thread 12, prefix "UI" and objects ("a", null, 3) the result is "[12] [UI] a null
    	// 3"; trim drops the trailing space, and with no objects it is just "[12]".
    	if (sShowThreadId) sb.append("[").append(Thread.currentThread().getId()).append("] ");
    	if (prefix != null) sb.append("[").append(prefix).append("] ");
    	for (final Object obj : objs) {
    		sb.append(String.valueOf(obj)).append(" ");
    	}
    	return sb.toString().trim();
    }

    public void e(final Object... objs) {
        if (Open) {
            // The message is built only after the threshold check passes, so filtered calls skip
            // string building and caching.
            if (android.util.Log.ERROR >= sLogLevel) {
        	final String msg = buildMsg(mPrefix, objs);
        	android.util.Log.e(mTag, msg);
        	cache(android.util.Log.ERROR, mTag, msg);
            }
        }
    }

    public void w(final Object... objs) {
        if (Open) {
            if (android.util.Log.WARN >= sLogLevel) {
                final String msg = buildMsg(mPrefix, objs);
                android.util.Log.w(mTag, msg);
                cache(android.util.Log.WARN, mTag, msg);
            }
        }
    }

    public void i(final Object... objs) {
        if (Open) {
            if (android.util.Log.INFO >= sLogLevel) {
                final String msg = buildMsg(mPrefix, objs);
                android.util.Log.i(mTag, msg);
                cache(android.util.Log.INFO, mTag, msg);
            }
        }
    }

    /**
     * Info level, like i.
     */
    public void iff(final Object... objs) {
        // The array is passed on as the varargs array itself, so the output matches a direct call
        // to i.
        i(objs);
    }

    public void d(final Object... objs) {
        if (Open) {
            if (android.util.Log.DEBUG >= sLogLevel) {
                final String msg = buildMsg(mPrefix, objs);
                android.util.Log.d(mTag, msg);
                cache(android.util.Log.DEBUG, mTag, msg);
            }
        }
    }

    public void v(final Object... objs) {
        if (Open) {
            if (android.util.Log.VERBOSE >= sLogLevel) {
                final String msg = buildMsg(mPrefix, objs);
                android.util.Log.v(mTag, msg);
                cache(android.util.Log.VERBOSE, mTag, msg);
            }
        }
    }

    public void ve(boolean condition, final Object... objs) {
        if (condition) {
            v(objs);
        } else {
            // A false condition sends the same message at ERROR, which passes the default WARN
            // threshold even when the true branch is filtered out.
            e(objs);
        }
    }
    
    public void de(boolean condition, final Object... objs) {
        if (condition) {
            d(objs);
        } else {
            e(objs);
        }
    }
    
    public void ie(boolean condition, final Object... objs) {
        if (condition) {
            i(objs);
        } else {
            e(objs);
        }
    }
    
    private static synchronized void cache(int level, String tag, String msg) {
        if (sCacheLength > 0) {
            // Purging happens only once the size exceeds the limit, so the cache can briefly hold
            // limit + 1 entries.
            if (sCache.size() > sCacheLength) {
                // Drops the oldest 20%: with a limit of 120, a cache of 121 loses 24, keeps 97 and
                // grows to 98 after the add below.
                final int purgeAmt = (int) (sCache.size() * 0.2);
                // subList is only a view of the old list, so it is copied into a new ArrayList
                // that replaces sCache.
                sCache = new ArrayList<CacheEntry>(sCache.subList(purgeAmt, sCache.size()));
                android.util.Log.i(Logger.class.getSimpleName(), "PURGING CACHE " + purgeAmt + " " + sCache.size());
            }
            sCache.add(new CacheEntry(level, tag, msg));
        }
    }

    public static class CacheEntry {

        private static final SimpleDateFormat sFormatter = new SimpleDateFormat("HH:mm:ss:SSS", Locale.getDefault());

        private final long mTime;
        private final int mLevel;
        private final String mTag;
        private final String mMsg;

        public CacheEntry(int level, String tag, String msg) {
            super();
            mLevel = level;
            // The timestamp is taken when cache creates the entry, just after the line was written
            // to Android's log.
            mTime = System.currentTimeMillis();
            mTag = tag;
            mMsg = msg;
        }

        public int getLevel() {
            return mLevel;
        }

        public long getTime() {
            return mTime;
        }

        public String getTag() {
            return mTag;
        }

        public String getMsg() {
            return mMsg;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            // Produces one line of four quoted, comma-separated fields (time as HH:mm:ss:SSS, the
            // numeric level, tag, message), ending in a newline.
            sb.append("\"").append(sFormatter.format(new Date(mTime))).append("\",");
            sb.append("\"").append(mLevel).append("\",");
            sb.append("\"").append(mTag).append("\",");
            sb.append("\"").append(mMsg).append("\"\n");
            return sb.toString();
        }

    }
    
}
