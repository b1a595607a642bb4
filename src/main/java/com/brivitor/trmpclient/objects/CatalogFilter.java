/*
 * Collects optional catalog filter values as strings and turns the non-empty ones into a map of
 * request parameters.
 */
package com.brivitor.trmpclient.objects;

import java.util.HashMap;
import java.util.Map;

public class CatalogFilter {
    public String mGenre = "";
    public String mStatus = "";
    public String mYear = "";
    public String mPage = "";
    public String showType = "";

    /**
     * Empty fields are left out, so a filter with all default values gives an empty map.
     */
    public Map<String, String> getFilterData(){
        Map<String, String> result = new HashMap<>(3);
        if (!mGenre.isEmpty())
            result.put("genre", mGenre);
        if (!mStatus.isEmpty())
            result.put("status", mStatus);
        // One year fills both bounds, e.g. mYear "2010" gives years_min=2010 and years_max=2010,
        // so the range is one year wide.
        if (!mYear.isEmpty()){
            result.put("years_max", mYear);
            result.put("years_min", mYear);
        }
        if (!mPage.isEmpty())
            result.put("cpage", mPage);
        return result;
    }

}
