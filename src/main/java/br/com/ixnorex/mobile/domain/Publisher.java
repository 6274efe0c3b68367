package br.com.ixnorex.mobile.domain;

/**
 * A place that runs hotspots and shows ads; its data lives in the "publishers" cache entry.
 */
public class Publisher {
}
