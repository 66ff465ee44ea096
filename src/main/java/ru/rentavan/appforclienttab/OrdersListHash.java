/*
 * A string map whose constructor fills it with three values: Vlogo is stored under LogoUrl, Vname
 * under CompanyName and Vtype under TypeOfFood.
 */
package ru.rentavan.appforclienttab;

import java.util.HashMap;

public class OrdersListHash extends HashMap<String, String> {
    public static final String CompanyName = "ViewOrderId";
    public static final String LogoUrl = "ViewTarif";
    public static final String TypeOfFood = "ViewAdr";

    public OrdersListHash(String Vlogo, String Vname, String Vtype) {
        super.put(LogoUrl, Vlogo);
        super.put(CompanyName, Vname);
        super.put(TypeOfFood, Vtype);
    }
}
