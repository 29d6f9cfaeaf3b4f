// Stand-in for the surrounding server's custom views: the data read for a view, as a table model.
package com.adventnet.customview;

public class ViewData {
    private final Object model;

    public ViewData(Object model) {
        this.model = model;
    }

    public Object getModel() {
        return model;
    }
}
