/*
 * Serializable contract for a purchase item that exposes its product id.
 */
package com.melnovio.common.pay;

import java.io.Serializable;

public interface IPurchase extends Serializable {

    String getProductId();

}
