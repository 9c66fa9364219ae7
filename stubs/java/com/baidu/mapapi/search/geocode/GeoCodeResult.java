// Stand-in for the Baidu Map SDK (not served as a jar that runs here): result of address-to-point search (never requested by the app).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
