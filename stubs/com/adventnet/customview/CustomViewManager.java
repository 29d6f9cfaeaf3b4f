// Stand-in for the surrounding server's custom views: reads the data of a view request.
package com.adventnet.customview;

public interface CustomViewManager {
    ViewData getData(CustomViewRequest request) throws Exception;
}
