// Stand-in for the Baidu Map SDK (not served as a jar that runs here): base of search results with their error state.
package com.baidu.mapapi.search.core;

public class SearchResult {
	public enum ERRORNO {
		NO_ERROR
	}

	/**
	 * In this stub this is never changed, while the Baidu SDK sets other ERRORNO values when a
	 * search fails.
	 */
	public ERRORNO error = ERRORNO.NO_ERROR;
}
