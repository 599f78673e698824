/*
 * Serializable wrapper for an array of entries that each hold one product id.
 */
package it.evvaria.model;

import java.io.Serializable;

public class PrototypeSmartBee implements Serializable {

    private Data[] data;

    public Data[] getData() {
        return data;
    }

    /**
     * An inner class, so each Data instance belongs to an enclosing PrototypeSmartBee.
     */
    public class Data implements Serializable {

        private int productID;

        public int getProductID() {
            return productID;
        }

        public void setProductID(int productID) {
            this.productID = productID;
        }
    }
}
