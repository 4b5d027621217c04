/*
 * A product entry with no Gson annotations, where a new instance has num 1, price and product_id
 * 0, and empty strings.
 */
package com.baidu.idl.main.facesdk.net.model;

/**
 * 商品模型
 */
public class DishModel {

    public String product_name="";
    public double price=0;
    public String uid="";
    public int num=1 ;
    public int product_id=0;
}
