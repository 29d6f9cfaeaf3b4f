// Stand-in for the surrounding server's network-management core (AlertAPI).
package com.adventnet.nms.alertdb;


public class AlertAPI {

    public Alert checkOutIfAvailable(String entity) {
        return null;
    }

    public void deleteAlert(Alert alert, boolean arg1) {}
}
