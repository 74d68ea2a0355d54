/*
 * Keeps HTTP cookies in memory, indexed by host and then by cookie name, and mirrors each add and
 * removal into a private preferences file so the constructor can rebuild the map on the next
 * start. Each cookie is Java-serialized through SerializableHttpCookie and Base64-encoded by
 * encode, and decode reverses this. Entries that can't be read, or have expired, are skipped at
 * load. The public CookieStore methods are synchronized on the store. The preferences writes use
 * apply, so they reach disk asynchronously after the in-memory change.
 */
package com.zentetor.api.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in the shared preferences, so cookies outlive the process. Cookies are
 * grouped by host; each is stored as a serialized SerializableHttpCookie in Base64 under the key
 * "host|name".
 */
public class PersistentCookieStore implements CookieStore {

    private static final String PREF_NAME = "CookiePrefs";

    private final SharedPreferences prefs;
    /**
     * Maps host to a map of cookie name to cookie. A second cookie with the same host and name
     * replaces the first, so each pair keeps at most one cookie.
     */
    private final Map<String, Map<String, HttpCookie>> cookies = new HashMap<>();

    public PersistentCookieStore(Context context) {
        // Runs before the object is shared, so it needs no lock. The host is the part of each key
        // before the first '|', so "a.example.com|SID" gives "a.example.com".
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            HttpCookie cookie = decode((String) entry.getValue());
            if (cookie != null && !cookie.hasExpired()) {
                String host = entry.getKey().substring(0, entry.getKey().indexOf('|'));
                hostCookies(host).put(cookie.getName(), cookie);
            }
        }
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        String host = uri.getHost();
        String key = host + "|" + cookie.getName();
        // A cookie that arrives already expired, such as one with Max-Age 0, acts as a deletion of
        // the stored cookie with that host and name.
        if (cookie.hasExpired()) {
            hostCookies(host).remove(cookie.getName());
            prefs.edit().remove(key).apply();
        } else {
            hostCookies(host).put(cookie.getName(), cookie);
            prefs.edit().putString(key, encode(cookie)).apply();
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, HttpCookie>> entry : cookies.entrySet()) {
            for (HttpCookie cookie : entry.getValue().values()) {
                // A cookie with a Domain attribute matches by domain rules, so one set for
                // ".example.com" also goes to b.example.com. A cookie without one goes only to the
                // exact host it was added under, compared case-insensitively.
                boolean match = cookie.getDomain() != null ? HttpCookie.domainMatches(cookie.getDomain(), uri.getHost()) : entry.getKey().equalsIgnoreCase(uri.getHost());
                // Expired cookies are filtered out of the result here, but they stay in the map
                // and the preferences.
                if (match && !cookie.hasExpired()) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<>();
        for (Map<String, HttpCookie> hostCookies : cookies.values()) {
            result.addAll(hostCookies.values());
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<>();
        for (String host : cookies.keySet()) {
            // Hosts are turned back into https URIs because only the host was kept.
            result.add(URI.create("https://" + host));
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        prefs.edit().remove(uri.getHost() + "|" + cookie.getName()).apply();
        // The preferences entry is removed even when the map had no such cookie. The result
        // reports only the in-memory removal.
        return hostCookies(uri.getHost()).remove(cookie.getName()) != null;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean had = !cookies.isEmpty();
        cookies.clear();
        prefs.edit().clear().apply();
        return had;
    }

    private Map<String, HttpCookie> hostCookies(String host) {
        Map<String, HttpCookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new HashMap<>();
            cookies.put(host, hostCookies);
        }
        return hostCookies;
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(new SerializableHttpCookie(cookie));
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // An empty string is stored when serialization fails. At the next load decode fails on
            // it and returns null, so that cookie is dropped.
            return "";
        }
    }

    private static HttpCookie decode(String value) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return ((SerializableHttpCookie) in.readObject()).getCookie();
        } catch (Exception e) {
            // Any failure, from bad Base64 to an object that is not a SerializableHttpCookie,
            // yields null, which the constructor skips.
            return null;
        }
    }
}
