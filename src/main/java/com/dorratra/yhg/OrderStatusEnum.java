/*
 * Lists order status codes with their display labels; getName turns a numeric code into its label.
 */
package com.dorratra.yhg;

public enum OrderStatusEnum {
    ORDERED_WAIT_CONFIRM(10, "已下单"), 
    CONFIRMED_WAIT_SIGN(20, "已确认"), 
    SIGNED_WAIT_PAY(30, "已签收"), 
    TRADE_SUCCESS(40, "已完成"), 
    
    INVALID(50, "已失效"),
    CANCELED(60, "已取消"),     
    OTHER(0, "其它");
    
    public final int key;
    
    public final String value;
    
    private OrderStatusEnum(int key, String value) {
        this.key = key;
        this.value = value;
    }
    
    /**
     * Checks every constant in turn; a key that matches none, such as 70, returns null, while 0
     * returns the label of OTHER.
     */
    public static String getName(int key){
    	for(OrderStatusEnum en:values()){
    		if(en.getKey()==key){
    			return en.getValue();
    		}
    	}
    	return null;
    }
    
    public int getKey() {
        return key;
    }
    
    public String getValue() {
        return value;
    }
}
